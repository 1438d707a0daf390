/*
 * Uploads a mapping file to a server over HTTP with a Ktor CIO client. setup stores the target
 * site, API key, version and log flag and builds the client; sendMapping then blocks on a
 * multipart PUT that uses those values and closes the client once the request finishes.
 */
package io.ellarix.gradle.http

import io.ellarix.sdk.SDK
import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.http
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Must be set up before each sendMapping, because the lateinit fields throw until setup assigns them
 * and sendMapping closes the client it used.
 */
class EllarixHttpClient {

    private lateinit var site: String
    internal lateinit var apiKey: String
    private lateinit var version: String
    private var displayLogs = false

    private lateinit var httpClient: HttpClient

    fun setup(
        site: String,
        apiKey: String,
        version: String,
        displayLogs: Boolean
    ) {
        this.site = site
        this.apiKey = apiKey
        this.version = version
        this.displayLogs = displayLogs
        // A new client is built on every setup call, which replaces one that an earlier
        // sendMapping has already closed.
        this.httpClient = createClient(displayLogs)
    }

    private fun createClient(displayLogs: Boolean) =
        HttpClient(CIO) {
            // proxy config with JVM values
            engine {
                val proxyHost = System.getProperty("http.proxyHost")
                val proxyPort = System.getProperty("http.proxyPort")
                if (proxyHost != null && proxyPort != null) {
                    val proxyUrl = "http://$proxyHost:$proxyPort/"
                    proxy = ProxyBuilder.http(proxyUrl)
                }
            }
            install(ContentNegotiation) {
                json(Json)
            }

            install(Logging) {
                logger = object :
                    Logger {
                    override fun log(message: String) {
                        println("[httpClient] - $message")
                    }
                }
                // ALL logs the full requests and responses, while NONE turns the logger off.
                level = if (displayLogs) LogLevel.ALL else LogLevel.NONE
                // keep the api key out of the logs
                sanitizeHeader { header -> header == HttpHeaders.Authorization }
            }
        }

    fun sendMapping(mappingFile: File) {
        println("Sending mapping file ...")

        if (displayLogs) println("Site: $site")

        val response = runBlocking {
            // The URL is site plus a fixed path, so a site ending in a slash yields a double
            // slash. use closes the client after the request, even if it throws.
            httpClient.use { it.put("$site/api/v1/private/mapping-files") {
                // The version goes out as a query parameter, not as a form field.
                parameter("version", version)

                headers {
                    bearerAuth(apiKey)
                    // Both headers carry the same SDK version value.
                    append("X-CloudInject-SDK-Version", SDK.version)
                    append("X-Ellarix-SDK-Version", SDK.version)
                }
                setBody(
                    MultiPartFormDataContent(
                        formData{
                            // The whole file is read into memory while the body is built, so a
                            // missing or unreadable file throws here.
                            val bytes = mappingFile.readBytes()
                            append("mapping", bytes, Headers.build {
                                append(HttpHeaders.ContentType, "images/*")
                                append(HttpHeaders.ContentDisposition, "filename=${mappingFile.name}")
                            })
                        }
                    )
                )
            } }
        }
        // The status is only printed to stderr; with Ktor's defaults an error status does not
        // throw.
        System.err.println("Mapping sent for version '$version': ${response.status}")
    }
}
