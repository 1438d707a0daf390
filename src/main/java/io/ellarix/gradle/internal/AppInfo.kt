/*
 * Identifies one application build, printed for example as com.app:1.0 {variant:release}.
 */
package io.ellarix.gradle.internal

internal data class AppInfo(
    val applicationId: String,
    val version: String,
    val variant: String,
) {
    override fun toString(): String {
        return "$applicationId:$version {variant:$variant}"
    }
}
