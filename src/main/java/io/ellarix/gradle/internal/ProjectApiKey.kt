package io.ellarix.gradle.internal

import io.ellarix.sdk.ApplicationConfig

/**
 * Definition of an api key for a project with the value as [ApplicationConfig]
 */
internal data class ProjectApiKey(
    val value: ApplicationConfig,
    override val source: ApiKeySource = ApiKeySource.PROJECT_FILE,
) : ApiKey
