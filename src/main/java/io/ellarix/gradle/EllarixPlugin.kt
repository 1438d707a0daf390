/*
 * Registers the `ellarix` extension and, once the Android project is evaluated, sets up Ellarix
 * tasks for its application or library variants. Every variant's application ID is written by a
 * project-file task. An API key is then looked up in order: Gradle property, environment variable,
 * `ellarix.json`. With a key, an assets-key task is wired before `preBuild` for the variant named
 * in the requested tasks, and each minified variant gets a mapping-file upload task. Upload
 * settings are built from global extension values, then layered with per-flavor and build-type
 * entries.
 */
package io.ellarix.gradle

import com.android.build.gradle.AppExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariant
import com.android.build.gradle.api.LibraryVariant
import com.android.build.gradle.internal.tasks.factory.dependsOn
import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.ext.EllarixExtensionConfiguration
import io.ellarix.gradle.internal.ApiKey
import io.ellarix.gradle.internal.ApiKeySource
import io.ellarix.gradle.internal.ProjectApiKey
import io.ellarix.gradle.internal.SimpleApiKey
import io.ellarix.gradle.internal.VariantIterator
import io.ellarix.gradle.internal.value
import io.ellarix.gradle.task.GenerateAndroidAssetsKeyTask
import io.ellarix.gradle.task.GenerateProjectFileTask
import io.ellarix.gradle.task.MappingFileUploadTask
import io.ellarix.sdk.Files
import io.ellarix.sdk.ProjectConfig
import kotlinx.serialization.decodeFromString
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File

class EllarixPlugin : Plugin<Project> {

    companion object {
        const val EXT_NAME = "ellarix"
        /**
         * The same name is read both as a Gradle project property and as an environment variable
         * in resolveApiKey.
         */
        const val ENV_API_KEY = "ELLARIX_API_KEY"

        internal const val GROUP_NAME = "Ellarix"
        private const val DOC_SITE = "https://doc.ellarix.io"
        private const val ERROR_NOT_ANDROID = "The Ellarix plugin is applied on a non android application or library project"
        private const val MISSING_VERSION_NAME =
            "The Ellarix plugin requires to configure 'versionName' property to have proper version. Please check documentation on $DOC_SITE"
        private const val MISSING_API_KEY =
            "The Ellarix plugin requires application key to setup in 'ellarix.json' file, or in environment with 'ELLARIX_API_KEY'. Please check documentation on $DOC_SITE"

        internal val LOGGER: Logger = LoggerFactory.getLogger(GROUP_NAME)
    }

    /**
     * The extension is created immediately so build scripts can configure it. Variants and
     * extension values are read only in afterEvaluate, after the script has run.
     */
    override fun apply(target: Project) {
        // Create Project configuration extension
        val extension = target.extensions.create(EXT_NAME, EllarixExtension::class.java)
        target.afterEvaluate {
            // Application projects are checked first. A project with neither extension only logs
            // an error and gets no tasks.
            val androidExtension = target.extensions.findByType(AppExtension::class.java)
                ?: target.extensions.findByType(LibraryExtension::class.java)

            when {
                androidExtension == null -> LOGGER.error(ERROR_NOT_ANDROID)
                androidExtension is AppExtension -> {
                    setupAllTasks(
                        target,
                        androidExtension.applicationVariants.toList(), // all application variants
                        extension
                    )
                }
                androidExtension is LibraryExtension -> {
                    setupAllTasks(
                        target,
                        androidExtension.libraryVariants.toList(), // all library variants
                        extension
                    )
                }
            }
        }
    }

    /**
     * Create all tasks for each possible variants
     */
    internal fun setupAllTasks(target: Project, variants: List<BaseVariant>, extension: EllarixExtension) {
        // Generate required file to get project ids stored in a file
        createGenerateEmptyKeysFileTask(target, getApplicationIds(variants))

        // need api Key here
        val currentVariant = findCurrentVariant(variants, target)
        // A key from a Gradle property or the environment is found even when no current variant is
        // detected. Only the `ellarix.json` lookup needs the application ID.
        val apiKey = resolveApiKey(target, currentVariant?.applicationId)

        if (apiKey != null) {
            // Add generate android assets task dependency
            if (currentVariant != null) {
                // The assets-key task exists only when both a key and a current variant were
                // found. It is bound to that single variant's application ID, not to all variants.
                val generateAndroidAssetsKeyTask = target.tasks.create(GenerateAndroidAssetsKeyTask.TASK_NAME, GenerateAndroidAssetsKeyTask::class.java)
                generateAndroidAssetsKeyTask.apiKey = apiKey
                generateAndroidAssetsKeyTask.applicationId = currentVariant.applicationId
                // Making `preBuild` depend on the task ensures the key asset is generated before
                // any variant build starts.
                target.tasks.named("preBuild").dependsOn(
                    GenerateAndroidAssetsKeyTask.TASK_NAME
                )
            }

            // each variant we add the upload process if we have an api key
            variants.forEach {
                // The result is ignored. Variants rejected by createUploadTask simply have no
                // upload task.
                createUploadTask(target, it, apiKey, extension)
            }
        } else {
            // Only warn when no api key is there
            println("No Api Key found (Configure either ellarix.json file or ELLARIX_API_KEY variable) - Skip task generation")
        }
    }

    /**
     * Returns the first variant, in list order, whose name appears case-insensitively inside any
     * requested task name. For example, `assembleFreeRelease` matches a variant named
     * `freeRelease`. It returns null when Gradle was started without task names, such as during
     * IDE sync.
     */
    private fun findCurrentVariant(variants: List<BaseVariant>, target: Project): BaseVariant? {
        // Get current build variant
        val runningTasks = target.gradle.startParameter.taskNames
        return variants.firstOrNull { variant -> runningTasks.any { it.contains(variant.name, ignoreCase = true) } }
    }

    /**
     * Removes duplicates while keeping the first-seen order, since several variants may share one
     * application ID.
     */
    private fun getApplicationIds(variants: List<BaseVariant>): List<String> =
        variants.map { it.applicationId }.toSet().toList()

    private fun createGenerateEmptyKeysFileTask(target: Project, applicationIds: List<String>) =
        target.tasks.create(GenerateProjectFileTask.TASK_NAME, GenerateProjectFileTask::class.java).apply {
            allApplicationIds = applicationIds
        }


    // Resolve API Key from Gradle property, from environment, then from Project Config
    private fun resolveApiKey(target: Project, applicationId: String?): ApiKey? {

        // Get key from Gradle property
        val propertyKey = target.findProperty(ENV_API_KEY)?.toString()
        // Order of precedence: Gradle property, then environment variable, then ellarix.json.
        // Blank values count as absent.
        if (!propertyKey.isNullOrBlank()) return SimpleApiKey(propertyKey, ApiKeySource.GRADLE_PROPERTY)

        // Get key from environment
        val environmentKey = System.getenv(ENV_API_KEY)
        if (!environmentKey.isNullOrBlank()) return SimpleApiKey(environmentKey, ApiKeySource.ENVIRONMENT)

        if (applicationId == null) {
            LOGGER.warn("No applicationId found")
            return null
        }
        // Finally, get key from project config file
        val projectFile = File(target.projectDir, "ellarix.json")
        // A missing file, an empty file, or a file with no usable key all fall through to the
        // final MISSING_API_KEY warning and return null.
        if (projectFile.exists()) {
            val content = projectFile.readText()
            if (content.isNotEmpty()) {
                // Decoding fails the build if the JSON does not match ProjectConfig.
                val projectConfig = Files.json.decodeFromString<ProjectConfig>(content)
                println("ellarix.json project file using key for '$applicationId'")
                // get variant key according to application id
                val key = projectConfig.keys.firstOrNull { it.applicationPackageName == applicationId }
                    ?: projectConfig.keys.firstOrNull { it.isDefault == true }
                    ?: projectConfig.keys.firstOrNull()

                if (key != null) return ProjectApiKey(key)
            } else {
                LOGGER.warn("ellarix.json project file is empty")
            }
        } else {
            // No project file
            LOGGER.warn("No ellarix.json project file found")
        }

        // Error - no key found
        LOGGER.warn(MISSING_API_KEY)

        return null
    }

    /**
     * Returns null, and creates nothing, when the variant's build type has minification off or the
     * extension is disabled. Minification is checked first, so a disabled extension on a
     * non-minified variant logs only the minify warning.
     */
    private fun createUploadTask(target: Project, variant: BaseVariant, apiKey: ApiKey, extension: EllarixExtension): Task? {
        // Check variant Minify enabled
        if (!variant.buildType.isMinifyEnabled) {
            LOGGER.warn("Minifying disabled for variant ${variant.name}, no upload task created")
            return null
        }

        // Check extension enabled
        if (!extension.enabled) {
            LOGGER.warn("Extension disabled for variant ${variant.name}, no upload task created")
            return null
        }

        // The variant name is appended with its first letter upper-cased. For example,
        // `freeRelease` gives `TASK_NAME` followed by `FreeRelease`.
        val uploadTaskName = "${MappingFileUploadTask.TASK_NAME}${variant.name.capitalize()}"

        // Create upload task
        val uploadTask = target.tasks.create(uploadTaskName, MappingFileUploadTask::class.java)

        // resolve extension configuration for the current flavor
        val extensionConfiguration = resolveExtensionConfiguration(extension, variant)

        configureUploadVariantTask(uploadTask, apiKey, extensionConfiguration, variant)

        val outputsDir = File(target.buildDir, "outputs")
        // The path is resolved after the task settings, using the same merged configuration.
        uploadTask.mappingFilePath = resolveMappingFilePath(extensionConfiguration, outputsDir, variant)

        return uploadTask
    }

    private fun resolveMappingFilePath(
        extensionConfiguration: EllarixExtensionConfiguration,
        outputsDir: File,
        variant: BaseVariant
    ): String {
        // A configured path is used as given. Otherwise the default for variant `freeRelease` is
        // `build/outputs/mapping/freeRelease/mapping.txt` under the project's build directory.
        val customPath = extensionConfiguration.mappingFilePath

        return if (customPath != null) {
            customPath
        } else {
            val defaultDir = File(outputsDir, "mapping")
            val defaultVariantDir = File(defaultDir, variant.name)
            val defaultMappingFile = File(defaultVariantDir, "mapping.txt")
            defaultMappingFile.path
        }
    }

    private fun configureUploadVariantTask(
        uploadTask: MappingFileUploadTask,
        apiKey: ApiKey,
        extensionConfiguration: EllarixExtensionConfiguration,
        variant: BaseVariant
    ) {
        // Load API Key
        uploadTask.apiKey = apiKey.value() ?: error("No API Key found")
        // Missing site and displayLogs settings fall back to an empty string and false.
        uploadTask.site = extensionConfiguration.site ?: ""
        uploadTask.displayLogs = extensionConfiguration.displayLogs ?: false

        // Resolve versionName Name - Useful to define the application version
        uploadTask.versionName = getVariantVersionName(variant, extensionConfiguration)
    }

    /**
     * An application variant falls back to the Android `versionName`. A library variant, or any
     * other kind of variant, must set `versionName` in the Ellarix configuration, otherwise
     * configuration fails with MISSING_VERSION_NAME.
     */
    private fun getVariantVersionName(variant: BaseVariant, extensionConfiguration: EllarixExtensionConfiguration) = when (variant) {
        is ApplicationVariant -> extensionConfiguration.versionName ?: variant.versionName
        is LibraryVariant -> extensionConfiguration.versionName ?: error(MISSING_VERSION_NAME)
        else -> error(MISSING_VERSION_NAME)
    }

    private fun resolveExtensionConfiguration(extension: EllarixExtension, variant: BaseVariant): EllarixExtensionConfiguration {
        // Starts from a fresh configuration, so values from one variant never leak into another
        // variant's upload task.
        val configuration = EllarixExtensionConfiguration()

        // update global values
        configuration.updateWith(extension)

        // flavor & build type tuning
        val flavors = variant.productFlavors.map { it.name }
        val buildType = variant.buildType.name
        // Flavor names come before the build type in the list handed to VariantIterator. Each name
        // it yields that matches a named entry in `extension.variants` is applied after the global
        // values, layering that entry over them. Names without an entry are skipped.
        VariantIterator(flavors + buildType).forEach {
            val variantConfig = extension.variants.findByName(it)
            if (variantConfig != null) {
                configuration.updateWith(variantConfig)
            }
        }

        return configuration
    }
}
