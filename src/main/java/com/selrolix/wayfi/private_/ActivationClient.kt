/*
 * Posts a JSON activation request and turns the reply into an ActivationResult or a
 * WayFiException. Each instance builds one HttpClient whose JSON content negotiation comes from
 * the companion's chained extension functions and ignores unknown response keys.
 */
package com.selrolix.wayfi.private_

import com.selrolix.wayfi.WayFi
import com.selrolix.wayfi.WayFiException
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class ActivationClient {
    /**
     * Built once per instance, so every activate call on the same instance reuses it.
     */
    val client = HttpClient {
        configureClient()
    }

    suspend fun activate(devKey: String, authKey: String): ActivationResult? {
        // Only failures while sending the request yield null; error status codes are thrown to the caller.
        val response = try {
            // The version string ends with the shared requestCounter: with the counter at 1 it
            // reads 321#321#1.
            val version = "321#321#$requestCounter"
            client.post("https://activation.example/api/Activation/Activate") {
                contentType(ContentType.Application.Json)
                // The ContentNegotiation plugin installed by configureClient serializes this to
                // JSON.
                setBody(
                    ActivationRequest(
                        os = "android",
                        lib = "wayfi",
                        ver = version,
                        app = packageName,
                        device = androidId,
                        devKey = devKey,
                        authKey = authKey
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        // Any 2xx status skips this block, and every other status ends in an exception.
        if (!response.status.isSuccess()) {
            when (response.status) {
                HttpStatusCode.Unauthorized -> { throw WayFiException.Unauthorized() }
                // 403 is reported the same way as 401.
                HttpStatusCode.Forbidden -> { throw WayFiException.Unauthorized() }
                HttpStatusCode.PaymentRequired -> {
                    // 402 is the only status that calls WayFi.kill() before throwing.
                    WayFi.kill()
                    throw WayFiException.ActivationDenied()
                }
                HttpStatusCode.UpgradeRequired -> {
                    throw WayFiException.UpgradeRequired()
                }
                else -> { throw WayFiException.ServerError("Server responded with ${response.status}") }
            }
        }

        // Decoding fails if activationKey is absent, since it has no default.
        return response.body<ActivationResult>()
    }

    companion object {
        var requestCounter = 1

        fun JsonBuilder.configureJson() {
            ignoreUnknownKeys = true
        }

        fun ContentNegotiationConfig.configureContentNegotiation() {
            json(Json { configureJson() })
        }

        /**
         * Installs ContentNegotiation, which registers a Json codec set up by configureJson.
         */
        fun HttpClientConfig<*>.configureClient() {
            install(ContentNegotiation) { configureContentNegotiation() }
        }
    }
}
