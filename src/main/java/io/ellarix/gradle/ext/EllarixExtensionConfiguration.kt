package io.ellarix.gradle.ext

/**
 * Interface to configure Ellarix SDK for application variant
 *
 * @param name variant name
 */
open class EllarixExtensionConfiguration(
    val name: String = ""
) {

    // Custom version name for version tracking
    var versionName: String? = null

    // server base url for mapping file upload
    var site: String? = null

    // logs display for mapping file upload
    var displayLogs: Boolean? = null

    // mapping file full path for mapping upload
    var mappingFilePath: String? = null

    /**
     * Copies only the values that are set in config, so a null field never clears one already set
     * here. Applying a variant after the defaults lets the variant override them field by field.
     */
    internal fun updateWith(config: EllarixExtensionConfiguration) {
        with(config) {
            versionName?.let { this@EllarixExtensionConfiguration.versionName = it }
            site?.let { this@EllarixExtensionConfiguration.site = it }
            mappingFilePath?.let { this@EllarixExtensionConfiguration.mappingFilePath = it }
            displayLogs?.let { this@EllarixExtensionConfiguration.displayLogs = it }
        }
    }
}
