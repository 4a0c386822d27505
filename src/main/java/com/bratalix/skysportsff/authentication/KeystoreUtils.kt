/*
 * Encrypts and decrypts UTF-8 strings with an AES-GCM key kept in the Android keystore under a
 * caller-chosen name. getEncoded returns the ciphertext together with the IV the cipher chose, and
 * getDecoded needs that same wrapper and key name to get the text back. Both calls go through
 * getOrCreateSecretKey, so the first use of a name creates the key. getCipher uses decrypt mode
 * only when it is given an IV.
 */
package com.bratalix.skysportsff.authentication

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.charset.Charset
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object KeystoreUtils {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    private const val ENCRYPTION_BLOCK_MODE = KeyProperties.BLOCK_MODE_GCM
    private const val ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_NONE
    private const val ENCRYPTION_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES

    private const val KEY_SIZE = 128

    private val charset = Charset.forName("UTF-8")

    fun getEncoded(toEncode: String, secretKeyName : String) : CiphertextWrapper? {

        // Nothing here is caught, unlike in getDecoded, so a keystore or authentication failure
        // reaches the caller.
        val key = getOrCreateSecretKey(secretKeyName)
        val cipher = getCipher(key)

        // The cipher had no IV passed in, so it generates a fresh one, which must be stored with
        // the ciphertext because decryption needs it.
        val ciphertext = cipher.doFinal(toEncode.toByteArray(charset))
        return CiphertextWrapper(ciphertext, cipher.iv)
    }

    fun getDecoded(encoded: CiphertextWrapper,secretKeyName: String) : String {
        try {
            val key = getOrCreateSecretKey(secretKeyName)
            // A wrong key name or IV makes doFinal fail GCM tag verification.
            val cipher = getCipher(key, encoded.initializationVector)
            val plaintext = cipher.doFinal(encoded.ciphertext)
            return plaintext.toString(charset)
        }catch (ex: Exception){
            // Any failure is printed and falls through, so the caller receives an empty string.
            print(ex.localizedMessage)
        }
        return ""
    }

    data class CiphertextWrapper(val ciphertext: ByteArray, val initializationVector: ByteArray)

    private fun getCipher(secretKey : SecretKey, iv: ByteArray? = null): Cipher {
        /**
         * This builds "AES/GCM/NoPadding", which must match the block mode and padding the key was
         * generated with.
         */
        val transformation = "$ENCRYPTION_ALGORITHM/$ENCRYPTION_BLOCK_MODE/$ENCRYPTION_PADDING"
        val cipher = Cipher.getInstance(transformation)

        if (iv != null) {
            // The tag length in bits must match the one used when the data was encrypted.
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        }

        return cipher
    }

    /**
     * Returns the key already stored under keyName, or else generates a 128-bit AES/GCM key that
     * is kept inside the Android keystore and is usable only for 300 s after the user authenticates.
     */
    private fun getOrCreateSecretKey(keyName: String): SecretKey {

        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)
        keyStore.getKey(keyName, null)?.let { return it as SecretKey }

        val builder = KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        builder.run {
            setBlockModes(ENCRYPTION_BLOCK_MODE)
            setEncryptionPaddings(ENCRYPTION_PADDING)
            setKeySize(KEY_SIZE)
            setUserAuthenticationRequired(true)
            setUserAuthenticationValidityDurationSeconds(300)
        }

        val keyGenParams = builder.build()
        val keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM, ANDROID_KEYSTORE)
        keyGenerator.init(keyGenParams)
        return keyGenerator.generateKey()
    }
}
