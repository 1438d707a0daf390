package io.ellarix.sdk

import kotlinx.serialization.Serializable

/**
 * Content of ellarix.json: the SDK version and one entry per application
 */
@Serializable
data class ProjectConfig(
    val version: String,
    val keys: List<ApplicationConfig>,
)

/**
 * Ellarix application of a project, identified by its package name
 *
 * @param isDefault true for the entry used when no other matches the applicationId
 */
@Serializable
data class ApplicationConfig(
    val id: String,
    val applicationPackageName: String,
    val name: String,
    val apiKey: String,
    val isDefault: Boolean? = null,
) : java.io.Serializable
