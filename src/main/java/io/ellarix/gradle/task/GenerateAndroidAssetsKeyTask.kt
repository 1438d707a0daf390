/*
 * Gradle task that writes an encrypted api key into src/main/assets/ellarix.key under the project
 * directory. It reads the key through ApiKey.value(), encrypts it with a password derived from
 * applicationId, and stores it together with that id. Both apiKey and applicationId must be set,
 * otherwise the task fails.
 */
package io.ellarix.gradle.task

import io.ellarix.gradle.internal.ApiKey
import io.ellarix.gradle.internal.value
import io.ellarix.sdk.EncryptionHelperV2
import io.ellarix.sdk.KeyUtils
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

open class GenerateAndroidAssetsKeyTask : DefaultTask() {

    companion object {
        const val TASK_NAME = "generateAndroidAssetsKey"
        const val ERROR_NO_KEY = "Can't generate 'ellarix.key' file, no key has been found."
    }

    @get:Input
    var applicationId: String? = null

    @get:Input
    internal var apiKey: ApiKey? = null

    @TaskAction
    fun generateKeyInAssets() {
        val assetsDir = File("${project.projectDir}/src/main/assets")
        if (!assetsDir.exists()) assetsDir.mkdirs()

        val keyFile = File(assetsDir, "ellarix.key")

        if (apiKey != null && applicationId != null) {
            // Creating an empty file first lets readText succeed on the first run.
            if (!keyFile.exists()) keyFile.createNewFile()
            val currentContent = keyFile.readText()
            // Content that already starts with this id's prefix is kept as is. Content written for
            // a different id is overwritten below.
            if (currentContent.startsWith(KeyUtils.keyPrefix(applicationId!!))) {
                println("Skipping key generation from: ${apiKey?.source} - key already exists for '$applicationId'")
                return
            }

            println("Generating key from configuration: ${apiKey?.source}")
            val apiKey = apiKey!!.value()
            val keyPass = KeyUtils.assembleKeyPass(applicationId!!)
            // A key whose source is NONE makes value() return null, so the task fails here with
            // ERROR_NO_KEY.
            val fileContent = KeyUtils.assembleKeyContent(
                applicationId = applicationId!!,
                encryptedApiKey = EncryptionHelperV2.encrypt(apiKey ?: error(ERROR_NO_KEY), keyPass)
            )
            keyFile.writeText(fileContent)
            println("Generated api key in assets directory: ${keyFile.path}")
        } else error(ERROR_NO_KEY)
    }

}
