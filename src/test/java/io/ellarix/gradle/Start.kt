package io.ellarix.gradle

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

/**
 * Does Gradle's part for a project directory: builds it with its build.gradle, sets the
 * -PNAME=VALUE properties and the task names, evaluates it, then runs each named task's actions in
 * the order given.
 *
 * Usage: PROJECT_DIR [-PNAME=VALUE ...] [TASK ...]
 */
fun main(args: Array<String>) {
    try {
        val project = buildProject(File(args[0]), args.drop(1))
        // Only the named tasks' own actions run, not their dependencies.
        project.gradle.startParameter.taskNames.forEach { project.tasks.getByName(it).execute() }
    } catch (e: Exception) {
        // The useful message may be in a nested cause, so each one is printed.
        var cause: Throwable? = e
        while (cause != null) {
            System.err.println(cause.message)
            cause = cause.cause
        }
        exitProcess(1)
    }
    // Gradle's services keep threads alive after the build, as a Gradle daemon would
    exitProcess(0)
}

/**
 * Builds and evaluates the project, as Gradle's configuration phase does
 */
fun buildProject(projectDir: File, args: List<String>): Project {
    val project = ProjectBuilder.builder()
        .withProjectDir(projectDir.absoluteFile)
        .withGradleUserHomeDir(File("target/gradle-user-home").absoluteFile)
        .build()
    val (properties, taskNames) = args.partition { it.startsWith("-P") }
    // limit 2 keeps any '=' inside the value; a property without '=' gets an empty string.
    properties.map { it.removePrefix("-P").split("=", limit = 2) }
        .forEach { project.extensions.extraProperties.set(it[0], it.getOrElse(1) { "" }) }
    // Set before evaluate, since the plugin reads the task names while configuring.
    project.gradle.startParameter.setTaskNames(taskNames)
    (project as ProjectInternal).evaluate()
    return project
}

/**
 * Runs actions directly, skipping dependencies and up-to-date checks.
 */
fun Task.execute() = actions.forEach { it.execute(this) }
