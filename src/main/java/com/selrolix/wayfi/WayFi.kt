package com.selrolix.wayfi

import com.selrolix.wayfi.private_.ActivationClient
import com.selrolix.wayfi.private_.storeActivation as applyActivation
import com.selrolix.wayfi.private_.checkActivation
import com.selrolix.wayfi.private_.getActivationTime
import com.selrolix.wayfi.private_.nativeAuthenticationKey as getAuthenticationKey
import com.selrolix.wayfi.private_.initNative as initialize
import com.selrolix.wayfi.private_.shutdown as shutdownLib
import com.selrolix.wayfi.private_.workDir
import kotlin.io.encoding.Base64
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

/**
 * Library class.
 */
object WayFi
{
    const val ROOT_DIR = "gipsmdk"

    private val json = Json { ignoreUnknownKeys = true }

    private var lastActivationTime: Long = 0
    private var settings = Settings()

    /**
     * Get the name of the library.
     * @return The library name.
     */
    val libName: String = "SelroLix Way-Fi"

    /**
     * Get the version of the library.
     * @return The library version.
     */
    val libVersion: String = "1.6.0"

    /**
     * Retrieves the activation time for the library.
     */
    val activationTime: Long
        get() = getActivationTime()

    /**
     * Indicates whether the wayFi library has been successfully initialized.
     *
     * This property reflects the private `initialized` state managed internally
     * during the initialization and shutdown processes.
     */
    val isInitialized: Boolean
        get() = initialized

    /**
     * Sets the initialization state of the Way-Fi library.
     *
     * @param value `true` to mark the library as initialized, or `false` to reset its state.
     */
    internal fun setInitialized(value: Boolean)
    {
        initialized = value
    }

    private var initialized: Boolean = false

    /**
     * Initializes the wayFi library.
     *
     * @param devKey The developer activation key.
     * @param context The context to use.
     * @return True if an activation occurred, false otherwise.
     * @throws WayFiException.ActivationDenied If this version of the library has been denied by the service.
     */
    suspend fun init(devKey: String, context: Any? = null): Boolean
    {
        initialize(context)

        try
        {
            val renewed = renewActivation(devKey)

            // This is set only after renewal or the check succeeded; on failure it stays false.
            initialized = true

            return renewed
        }
        catch (e: Exception)
        {
            // Any failure undoes the native setup from initialize before the exception propagates.
            shutdownLib()
            throw e
        }
    }

    /**
     * Renews the activation of the library based on the provided developer key. Ensures the activation is executed only
     * if the renewal interval has elapsed or if this is the first activation attempt. If the activation process
     * succeeds, it updates the activation settings, stores them in a configuration file and applies the received
     * activation data.
     *
     * @param devKey The developer key used to authenticate and activate the library.
     * @return `true` if the activation was successfully renewed, `false` otherwise.
     * @throws WayFiException.ActivationDenied If activation has been denied by the service.
     */
    private suspend fun renewActivation(devKey: String): Boolean
    {
        val cfg = "$workDir/wayfi.cfg".toPath()

        val fileSystem = FileSystem.SYSTEM

        if (fileSystem.exists(cfg))
        {
            fileSystem.source(cfg).buffer().use { source ->
                val valid = source.readUtf8Line()
                // Only a file whose first line is "1" is read; otherwise the time stays 0 and
                // settings keep their defaults, so renewal runs at once.
                if (valid == "1")
                {
                    val lActivationTime = source.readUtf8Line()
                    // The revoked marker written by kill() makes every later init fail here,
                    // before any renewal request, for as long as the file keeps it.
                    if (lActivationTime == "_R3V0K3D_")
                        throw WayFiException.ActivationDenied()
                    // A missing second line counts as 0, forcing renewal; a non-numeric one
                    // throws, and init then shuts the library down.
                    lastActivationTime = lActivationTime?.toLong() ?: 0

                    val sb = source.readUtf8()

                    settings =
                        json.decodeFromString<Settings>(sb)
                }
            }
        }

        val timeElapsed =
            Clock.System.now().epochSeconds - lastActivationTime

        var renewed = false

        // With the default 432,000-second interval, a last activation 100,000 seconds ago skips
        // the request and only the stored activation is checked.
        if (timeElapsed >= settings.renew)
        {
            val authKey = getAuthenticationKey()
            val sentKey = Base64.encode(authKey)

            val activations = ActivationClient()
                .activate(devKey, sentKey)

            // A null result leaves renewed false, so the existing activation is checked below
            // instead.
            if (activations != null)
            {
                renewed = true

                lastActivationTime = Clock.System.now().epochSeconds

                // A response without settings resets the interval to the 5-day default.
                settings = activations.settings?.let { json.decodeFromString<Settings>(it) }
                    ?: Settings()

                // The file is written under a temporary name and then moved over the real one, so
                // a reader sees either the old file or the complete new one.
                val tmpCfg = "$workDir/tmp_wayfi.cfg".toPath()
                val settingsText = json.encodeToString(settings)

                fileSystem.sink(tmpCfg).buffer().use { sink ->
                    sink.writeUtf8("1\n")
                    sink.writeUtf8("$lastActivationTime\n")
                    sink.writeUtf8(settingsText)
                }

                FileSystem.SYSTEM.atomicMove(tmpCfg, cfg)

                // This runs only after the new timestamp is saved.
                applyActivation(Base64.decode(activations.activationKey))
            }
        }

        // A fresh activation has already been applied; otherwise check the existing one
        if (!renewed)
            checkActivation()

        return renewed
    }

    /**
     * Releases all resources associated with the native wayFi library.
     */
    fun releaseAll()
    {
        // Each instance is released before the list is emptied, so none is dropped unreleased.
        WayFiNative.getList().forEach { it.release() }
        WayFiNative.getList().clear()
    }

    /**
     * Shuts down the wayFi library, releasing all associated resources and resetting the initialization state.
     */
    fun shutdown()
    {
        if (initialized)
        {
            releaseAll()
            shutdownLib()
            initialized = false
        }
        else
            throw WayFiException.NotInitialized("Library not initialized")
    }

    /**
     * Updates the application version used for activation requests.
     *
     * @param version The current application version to report to the activation service.
     */
    fun setAppVersion(version: Int) {
        ActivationClient.requestCounter = version
    }

    /**
     * Marks the activation data as revoked by updating the configuration file.
     *
     * This function overwrites the existing activation configuration file
     * with a revoked state, indicating that the activation associated with this library instance
     * is no longer valid and access should be denied.
     */
    internal fun kill()
    {
        val fileSystem = FileSystem.SYSTEM

        val cfg = "$workDir/wayfi.cfg".toPath()
        val tmpCfg = "$workDir/tmp_wayfi.cfg".toPath()

        // No settings line follows the marker, because reading stops at the marker.
        fileSystem.sink(tmpCfg).buffer().use { sink ->
            sink.writeUtf8("1\n")
            sink.writeUtf8("_R3V0K3D_\n")
        }

        FileSystem.SYSTEM.atomicMove(tmpCfg, cfg)
    }

    /**
     * Represents the settings for the wayFi system.
     *
     * @property renew The interval for checking activation renewal, in seconds.
     * Defaults to 5 days in seconds (432,000 seconds).
     */
    @Serializable
    private data class Settings(
        val renew: Long = 5.toDuration(DurationUnit.DAYS).inWholeSeconds
    )
}
