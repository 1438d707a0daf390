package io.ellarix.gradle.internal

/**
 * Definition of an api key, its value and the source from where we got it.
 */
internal interface ApiKey : java.io.Serializable {
    val source: ApiKeySource
}
