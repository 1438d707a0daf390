/*
 * Enumerates where an api key came from; NONE means none was found.
 */
package io.ellarix.gradle.internal

internal enum class ApiKeySource {
    GRADLE_PROPERTY,
    ENVIRONMENT,
    PROJECT_FILE,
    NONE
}
