/*
 * Tests the plugin end to end without a Gradle run: each test writes a build script (and, if
 * asked, an ellarix.json) into a fresh temporary folder, evaluates it through buildProject with -P
 * properties and task names as Gradle's command line would, then runs task actions directly
 * through Task.execute. Results are checked in the files the tasks write, in the properties of the
 * MappingFileUploadTask instances, and in the requests that an in-process HttpServer receives. The
 * key file is checked with a local decrypt that reads the layout EncryptionHelperV2 writes, so the
 * plaintext key never has to appear in the file.
 */
package io.ellarix.gradle

import com.sun.net.httpserver.HttpServer
import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.task.MappingFileUploadTask
import io.ellarix.sdk.Files
import io.ellarix.sdk.KeyUtils
import io.ellarix.sdk.ProjectConfig
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class EllarixPluginTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The free flavor appends '.free', so its applicationId is io.example.free, while paid keeps
     * io.example; only release is minified, and the tests expect upload tasks for freeRelease and
     * paidRelease only.
     */
    private val app = """
        apply plugin: 'com.android.application'
        apply plugin: 'io.ellarix'
        android {
            compileSdkVersion 30
            defaultConfig { applicationId 'io.example'; versionName '1.0' }
            flavorDimensions 'tier'
            productFlavors {
                free { dimension 'tier'; applicationIdSuffix '.free' }
                paid { dimension 'tier' }
            }
            buildTypes { release { minifyEnabled true } }
        }
    """

    /**
     * Every call gets its own new folder, so tests never share files; projectFile comes after the
     * vararg and must be passed by name, and null writes no ellarix.json.
     */
    private fun project(buildScript: String, vararg args: String, projectFile: String? = null): Project {
        val dir = folder.newFolder()
        File(dir, "build.gradle").writeText(buildScript)
        // a library's applicationId is its manifest's package
        File(dir, "src/main").mkdirs()
        File(dir, "src/main/AndroidManifest.xml").writeText("<manifest package='io.example.lib'/>")
        projectFile?.let { File(dir, "ellarix.json").writeText(it) }
        return buildProject(dir, args.toList())
    }

    /**
     * A missing task gives null instead of an exception, which lets tests assert that a variant
     * has no upload task.
     */
    private fun Project.uploadTask(name: String) = tasks.findByName(name) as MappingFileUploadTask?

    @Test
    fun `applying adds the extension, and no task without the Android plugin`() {
        val project = project("apply plugin: 'io.ellarix'")

        assertNotNull(project.extensions.getByType(EllarixExtension::class.java).variants)
        assertNull(project.tasks.findByName("generateProjectFile"))
    }

    @Test
    fun `generateProjectFile lists each applicationId once, the first default`() {
        // No key and no task names are given, yet generateProjectFile exists and can run on its
        // own.
        val project = project(app)
        project.tasks.getByName("generateProjectFile").execute()

        val config = Files.json.decodeFromString(ProjectConfig.serializer(), File(project.projectDir, "ellarix.json").readText())
        // Debug and release of a flavor share an applicationId, so four variants give two entries,
        // free first.
        assertEquals(listOf("io.example.free", "io.example"), config.keys.map { it.applicationPackageName })
        // Only the first entry is flagged; the others keep null rather than false.
        assertEquals(listOf(true, null), config.keys.map { it.isDefault })
    }

    @Test
    fun `generateAndroidAssetsKey writes the encrypted key, kept for the same applicationId only`() {
        // The task name assembleFreeRelease selects the free variant, so the key is made for
        // io.example.free.
        val project = project(app, "-PELLARIX_API_KEY=secret-key", "assembleFreeRelease")
        val task = project.tasks.getByName("generateAndroidAssetsKey")
        task.execute()

        val keyFile = File(project.projectDir, "src/main/assets/ellarix.key")
        val prefix = KeyUtils.keyPrefix("io.example.free")
        val content = keyFile.readText()
        assertTrue(content.startsWith(prefix))
        assertFalse(content.contains("secret-key"))
        assertEquals("secret-key", decrypt(content.removePrefix(prefix), KeyUtils.assembleKeyPass("io.example.free")))
        // A null task argument asks for the dependencies of preBuild as configured, which must
        // include the key task.
        assertTrue(task in project.tasks.getByName("preBuild").taskDependencies.getDependencies(null))

        // Encryption draws a random IV each time, so unchanged content proves the file was kept
        // rather than rewritten.
        task.execute()
        assertEquals(content, keyFile.readText())
        // A file with another applicationId's prefix must be replaced by one with the free
        // variant's prefix.
        keyFile.writeText(KeyUtils.keyPrefix("io.example") + "other")
        task.execute()
        assertTrue(keyFile.readText().startsWith(prefix))
    }

    /**
     * Takes the first 12 Base64-decoded bytes as the IV and the rest as ciphertext with its
     * 128-bit tag; a 10-byte value thus decodes to 12 + 10 + 16 = 38 bytes.
     */
    private fun decrypt(encrypted: String, keyPass: String): String {
        val bytes = Base64.getDecoder().decode(encrypted)
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyPass.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    @Test
    fun `uploadMappingFile sends the gzipped mapping file, and nothing without one`() {
        // Each request is kept as method with URI, Authorization header and raw body.
        val requests = mutableListOf<Triple<String, String?, ByteArray>>()
        // Port 0 lets the system pick a free port, read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests += Triple(
                "${exchange.requestMethod} ${exchange.requestURI}",
                exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestBody.readBytes()
            )
            // A length of -1 sends the 201 with no response body.
            exchange.sendResponseHeaders(201, -1)
            exchange.close()
        }
        server.start()
        try {
            val project = project(
                "$app\nellarix { site = 'http://127.0.0.1:${server.address.port}' }",
                "-PELLARIX_API_KEY=secret-key", "uploadMappingFileFreeRelease"
            )
            val mapping = File(project.buildDir, "outputs/mapping/freeRelease/mapping.txt")
            val task = project.tasks.getByName("uploadMappingFileFreeRelease")
            // The mapping file does not exist yet, so no request may be sent.
            task.execute()
            assertTrue(requests.isEmpty())

            mapping.parentFile.mkdirs()
            mapping.writeText("io.example.Main -> a:\n")
            task.execute()
            val (request, authorization, body) = requests.single()
            // The version 1.0 comes from versionName in the app script.
            assertEquals("PUT /api/v1/private/mapping-files?version=1.0", request)
            assertEquals("Bearer secret-key", authorization)
            // ISO-8859-1 maps each byte to one char, so an index in text is the same offset in
            // body.
            val text = String(body, Charsets.ISO_8859_1)
            assertTrue(Regex("name=\"?mapping\"?").containsMatchIn(text))
            // The gzip stream is found by its two magic bytes inside the multipart body.
            val gzip = text.indexOf("\u001f\u008b")
            assertEquals(mapping.readText(), GZIPInputStream(body.inputStream(gzip, body.size - gzip)).reader().readText())

            // A directory at the mapping path makes the task fail with IllegalStateException
            // instead of skipping it.
            mapping.delete()
            mapping.mkdir()
            assertThrows(IllegalStateException::class.java) { task.execute() }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun `the Gradle property wins over ellarix json, then the entry of the applicationId, the default, the first`() {
        fun keys(vararg entries: String) = """{"version": "1", "keys": [${entries.joinToString()}]}"""
        fun entry(id: String, key: String, isDefault: Boolean? = null) =
            """{"id": "", "applicationPackageName": "$id", "name": "", "apiKey": "$key", "isDefault": $isDefault}"""
        fun key(projectFile: String, vararg args: String) =
            project(app, *args, projectFile = projectFile).uploadTask("uploadMappingFileFreeRelease")?.apiKey

        val projectFile = keys(entry("io.other", "first"), entry("io.example.free", "free"), entry("io.default", "default", true))
        // The Gradle property beats every entry of the file.
        assertEquals("property", key(projectFile, "-PELLARIX_API_KEY=property", "assembleFreeRelease"))
        assertEquals("free", key(projectFile, "assembleFreeRelease"))
        // paidDebug has applicationId io.example, which no entry lists, so the entry flagged
        // default wins.
        assertEquals("default", key(projectFile, "assemblePaidDebug"))
        // With no match and no default, the first entry is used.
        assertEquals("first", key(keys(entry("io.other", "first"), entry("io.another", "second")), "assembleFreeRelease"))
    }

    @Test
    fun `without a key or task names, no key nor upload task, and ellarix json is not read`() {
        // The text "not json" would fail to decode, so evaluation succeeding shows the file was
        // not read.
        val project = project(app, projectFile = "not json")

        assertNotNull(project.tasks.findByName("generateProjectFile"))
        assertNull(project.tasks.findByName("generateAndroidAssetsKey"))
        assertTrue(project.tasks.names.none { it.startsWith("uploadMappingFile") })
    }

    @Test
    fun `settings go global, flavor, then build type, for minified variants while enabled`() {
        val settings = """
            ellarix {
                site = 'global'
                versionName = 'global'
                variants {
                    it.create('free') { site = 'free'; versionName = 'free'; mappingFilePath = '/free/mapping.txt' }
                    it.create('release') { versionName = 'release' }
                }
            }
        """
        val project = project(app + settings, "-PELLARIX_API_KEY=key")

        val free = project.uploadTask("uploadMappingFileFreeRelease")!!
        // The free flavor sets all three, then the release build type overrides versionName, being
        // applied after the flavor.
        assertEquals(listOf("free", "release", "/free/mapping.txt"), listOf(free.site, free.versionName, free.mappingFilePath))
        val paid = project.uploadTask("uploadMappingFilePaidRelease")!!
        assertEquals(listOf("global", "release"), listOf(paid.site, paid.versionName))
        // Without mappingFilePath the path defaults to outputs/mapping/VARIANT/mapping.txt under
        // the build directory.
        assertEquals(File(project.buildDir, "outputs/mapping/paidRelease/mapping.txt").path, paid.mappingFilePath)
        // Debug is not minified, so it gets no upload task.
        assertNull(project.uploadTask("uploadMappingFileFreeDebug"))

        val disabled = project("$app\nellarix { enabled = false }", "-PELLARIX_API_KEY=key")
        assertTrue(disabled.tasks.names.none { it.startsWith("uploadMappingFile") })
    }

    @Test
    fun `a library takes versionName from the extension and fails without it`() {
        val library = """
            apply plugin: 'com.android.library'
            apply plugin: 'io.ellarix'
            android { compileSdkVersion 30; buildTypes { release { minifyEnabled true } } }
        """
        // A library has no versionName of its own here, so the extension supplies it.
        val project = project("$library\nellarix { versionName = '3.1' }", "-PELLARIX_API_KEY=key")
        assertEquals("3.1", project.uploadTask("uploadMappingFileRelease")!!.versionName)

        val error = assertThrows(Exception::class.java) { project(library, "-PELLARIX_API_KEY=key") }
        // The failure may come wrapped, so every cause in the chain is searched for the message.
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { "requires to configure 'versionName'" in it.message.orEmpty() })
    }
}
