/*
 * Ellarix endpoints, each holding the base URL handed to the upload client.
 */
package io.ellarix.gradle.internal

internal enum class EllarixSite(internal val domain: String) {
    GATEWAY("https://gateway.ellarix.io")
}
