package io.ellarix.sdk

/**
 * Ellarix SDK information shared by the SDK and its tools
 */
object SDK {

    /**
     * SDK version, sent with uploads and written into ellarix.json
     */
    const val version = "1.0.0"
}
