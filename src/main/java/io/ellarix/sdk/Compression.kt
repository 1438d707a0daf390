package io.ellarix.sdk

import java.io.File
import java.util.zip.GZIPOutputStream

object Compression {

    /**
     * Writes the gzip of the file at sourcePath to targetPath, replacing any file there.
     */
    fun gzip(sourcePath: String, targetPath: String) {
        // use closes both streams even on failure; closing writes the gzip trailer.
        File(sourcePath).inputStream().use { input ->
            GZIPOutputStream(File(targetPath).outputStream()).use { input.copyTo(it) }
        }
    }
}
