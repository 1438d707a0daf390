package io.ellarix.sdk

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM encryption, with the AES key being the SHA-256 of the pass
 */
object EncryptionHelperV2 {

    private const val IV_SIZE = 12
    private const val TAG_BITS = 128

    /**
     * Encrypts value with keyPass; the result is the Base64 of a random IV followed by the
     * ciphertext.
     */
    fun encrypt(value: String, keyPass: String): String {
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyPass.toByteArray()), "AES")
        // A fresh 12-byte IV on every call, since GCM must never reuse one under a key; decryption
        // reads it back from the first 12 bytes.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        // The 16-byte tag ends the ciphertext.
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(value.toByteArray()))
    }
}
