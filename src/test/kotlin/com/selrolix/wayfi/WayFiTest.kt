/*
 * Runs WayFi.init under Robolectric against its activation rules: a missing configuration file in
 * the work directory, a recent one and a marked one, plus a null context and an early shutdown.
 * Every case ends in an exception, and none of them leaves WayFi initialized.
 */
package com.selrolix.wayfi

import android.content.Context
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WayFiTest
{
	private val context: Context = RuntimeEnvironment.getApplication()
	private val workDir = File(context.getExternalFilesDir(null), WayFi.ROOT_DIR)

	@Before
	fun setUp()
	{
		// Stores a fixed ANDROID_ID in the Robolectric secure settings before each test.
		Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
	}

	/** Runs init, returning what it threw and what it printed on standard error */
	private fun init(context: Any?): Pair<Exception, String>
	{
		val err = System.err
		val printed = ByteArrayOutputStream()
		// Standard error is swapped for an autoflushing buffer. The finally block restores it even
		// when the assertion fails, so later tests print normally.
		System.setErr(PrintStream(printed, true))
		try {
			return assertThrows(Exception::class.java) { runBlocking { WayFi.init("developer-key", context) } } to printed.toString()
		} finally {
			System.setErr(err)
		}
	}

	private fun writeConfig(text: String)
	{
		workDir.mkdirs()
		File(workDir, "wayfi.cfg").writeText(text)
	}

	@Test
	fun initEndsRefusedWithoutActivation()
	{
		val (e, printed) = init(context)

		assertTrue(e is WayFiException.Activation.Required)
		assertTrue("the activation request failed to send", printed.contains("Exception"))
		assertFalse(WayFi.isInitialized)
		assertTrue(workDir.isDirectory)
	}

	@Test
	fun initRules()
	{
		// The file holds 1 on its first line and the current epoch seconds on its second. Init
		// still refuses with Activation.Required, but it prints no exception trace.
		writeConfig("1\n${System.currentTimeMillis() / 1000}\n{}")
		val (recent, printed) = init(context)
		assertTrue(recent is WayFiException.Activation.Required)
		assertFalse("no activation request", printed.contains("Exception"))

		writeConfig("1\n_R3V0K3D_\n")
		assertTrue(init(context).first is WayFiException.ActivationDenied)

		assertTrue(init(null).first is WayFiException.InvalidContext)

		assertThrows(WayFiException.NotInitialized::class.java) { WayFi.shutdown() }
		assertFalse(WayFi.isInitialized)
	}
}
