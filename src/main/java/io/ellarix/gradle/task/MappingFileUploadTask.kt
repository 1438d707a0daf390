/*
 * Gradle task that gzips an R8/ProGuard mapping file and uploads it through EllarixHttpClient.
 * applyTask first configures the client with the site, apiKey and versionName, then validates the
 * file, compresses it next to the original and sends the compressed copy. The task is never
 * treated as up to date, so it runs on every invocation.
 */
package io.ellarix.gradle.task

import io.ellarix.gradle.EllarixPlugin
import io.ellarix.gradle.http.EllarixHttpClient
import io.ellarix.gradle.internal.EllarixSite
import io.ellarix.sdk.Compression
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

open class MappingFileUploadTask @Inject constructor(providerFactory: ProviderFactory) : DefaultTask() {

    companion object {
        const val TASK_NAME = "uploadMappingFile"
    }

    init {
        group = EllarixPlugin.GROUP_NAME
        description = "Upload Proguard/R8 mapping file to Ellarix Platform"
        outputs.upToDateWhen { false }
    }

    /**
     * Excluded from Gradle's input snapshot. It is configured in applyTask before anything is
     * sent.
     */
    @get:Internal
    internal val uploader = EllarixHttpClient()

    @get:Input
    var apiKey: String = ""

    @get:Input
    var versionName: String = ""

    @get:Input
    var site: String = ""

    @get:Input
    var mappingFilePath: String = ""

    @get:Input
    var displayLogs: Boolean = false

    @TaskAction
    fun applyTask() {
        // 🚀 The entry point when executing a Gradle Task

        val runningSite: String = site.ifEmpty {
            // An empty site falls back to the gateway domain.
            EllarixSite.GATEWAY.domain
        }

        uploader.setup(
            site = runningSite,
            apiKey = apiKey,
            version = versionName,
            displayLogs
        )

        val mappingFile = File(mappingFilePath)

        // Ensure file is validated and ready to be uploaded
        if (!validateMappingFile(mappingFile)) {
            return
        }

        // Compress mapping file to GZip
        val mappingFileGzPath = "$mappingFilePath.gz"
        // For mapping.txt, the compressed copy is mapping.txt.gz in the same directory.
        Compression.gzip(mappingFilePath, mappingFileGzPath)

        // Upload Mapping File to Ellarix
        uploader.sendMapping(File(mappingFileGzPath))
    }

    /**
     * A missing file only skips the upload. A path that is not a file, or that cannot be read,
     * throws through error and fails the build.
     */
    private fun validateMappingFile(mappingFile: File): Boolean =
        when {
            !mappingFile.exists() -> {
                println("There's no mapping file $mappingFilePath, nothing to upload")
                false
            }

            !mappingFile.isFile -> error("Expected $mappingFilePath to be a file")
            !mappingFile.canRead() -> error("Cannot read file $mappingFilePath")
            else -> true
        }

}
