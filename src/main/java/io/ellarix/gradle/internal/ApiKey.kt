package io.ellarix.gradle.internal

/**
 * Definition of an api key, its value and the source from where we got it.
 */
internal interface ApiKey : java.io.Serializable {
    val source: ApiKeySource
}

/**
 * Extract api key
 */
internal fun ApiKey.value(): String? {
    // Each source implies a concrete type, so a key whose source does not match its class throws
    // on the cast; NONE yields null.
    return when (this.source) {
        ApiKeySource.GRADLE_PROPERTY -> (this as SimpleApiKey).value
        ApiKeySource.ENVIRONMENT -> (this as SimpleApiKey).value
        ApiKeySource.PROJECT_FILE -> (this as ProjectApiKey).value.apiKey
        else -> null
    }
}
