package io.ellarix.sdk

import kotlinx.serialization.json.Json

/**
 * Formats of the Ellarix project files
 */
object Files {

    /**
     * Reads and writes ellarix.json; pretty printed since the file is meant to be edited by hand.
     */
    val json = Json {
        prettyPrint = true
        // Extra fields are skipped instead of failing the read.
        ignoreUnknownKeys = true
    }
}
