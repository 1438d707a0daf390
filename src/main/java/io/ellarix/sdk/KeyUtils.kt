package io.ellarix.sdk

import java.security.MessageDigest

/**
 * Layout of the key file (assets/ellarix.key): the prefix of its applicationId, then the encrypted
 * api key. The application rebuilds both prefix and pass from its own applicationId at run time.
 */
object KeyUtils {

    /**
     * The colon ends the prefix, so the encrypted key follows directly: io.example gives
     * "v2:io.example:".
     */
    fun keyPrefix(applicationId: String): String = "v2:$applicationId:"

    /**
     * Pass of the key encryption, the SHA-256 of the applicationId in hexadecimal
     */
    fun assembleKeyPass(applicationId: String): String =
        MessageDigest.getInstance("SHA-256").digest(applicationId.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * No separator is added; the prefix brings its own.
     */
    fun assembleKeyContent(applicationId: String, encryptedApiKey: String): String =
        keyPrefix(applicationId) + encryptedApiKey
}
