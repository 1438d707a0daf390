package io.ellarix.gradle.internal

/**
 * Definition of an api key with its value as a String
 */
internal data class SimpleApiKey(val value: String, override val source: ApiKeySource) : ApiKey {
    companion object {
        /**
         * Placeholder with an empty value and source NONE, so value() gives null rather than the
         * empty string.
         */
        val NONE = SimpleApiKey("", ApiKeySource.NONE)
    }
}
