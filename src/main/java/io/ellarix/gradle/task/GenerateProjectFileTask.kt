/*
 * Gradle task that writes ellarix.json in the project directory. The file lists one
 * ApplicationConfig per collected applicationId, together with the SDK version. With an empty id
 * list it only prints a message and leaves any existing file untouched.
 */
package io.ellarix.gradle.task

import io.ellarix.sdk.ApplicationConfig
import io.ellarix.sdk.Files
import io.ellarix.sdk.ProjectConfig
import io.ellarix.sdk.SDK
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

open class GenerateProjectFileTask : DefaultTask() {

    companion object {
        const val TASK_NAME = "generateProjectFile"
    }

    @get:Input
    var allApplicationIds: List<String> = emptyList()

    @TaskAction
    fun generateProjectFile() {
        val projectFile = File(project.projectDir, "ellarix.json")

        if (allApplicationIds.isNotEmpty()) {
            var appCount = 0
            // Only the first entry gets true in the last field and the rest get null, so [a, b]
            // gives a:true and b:null. The other string fields stay empty.
            val allKeys = allApplicationIds.map {
                ApplicationConfig("", it, "", "", if (++appCount == 1) true else null)
            }

            val content = Files.json.encodeToString(ProjectConfig.serializer(), ProjectConfig(SDK.version, allKeys))
            // Overwrites any existing ellarix.json without merging.
            projectFile.writeText(content)

            println("Generated ellarix.json for ${allApplicationIds.size} applications in root project")
        } else println("No applicationId found, skipping generation.")
    }

}
