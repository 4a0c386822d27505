package com.bratalix.skysportsff.authentication

import android.content.SharedPreferences
import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Provides methods to retrieve securely encrypted values from SharedPreferences
 */
class SecureSharedPreferences (private val sbgKeyStore: SBGKeyStore, private val sharedPreferences: SharedPreferences): ISecureSharedPreferences {

    /**
     * Stored values have the form base64(IV) + "]" + base64(ciphertext). Any failure gives null,
     * including a missing key, because the empty default splits into no parts and indexing it
     * throws.
     */
    override fun getSecureString(secureSharedPreferencesKey: String): String? {
        try {
            val sharedPrefsString = getSharedPreferencesString(secureSharedPreferencesKey)
                ?: DEFAULT_STRING_VALUE
            // Extract the initialisation vector from the stored string
            val iv = decodeEncryptedIV(sharedPrefsString)
            // Extract the encrypted data from the stored string
            val encryptedData = decodeEncryptedData(sharedPrefsString)

            // GCM checks the 128-bit tag, so doFinal throws if the key, the IV or the stored data
            // differ from what was used when encrypting.
            val cipher = initialiseCipher(Cipher.DECRYPT_MODE, SBG_KEY_ALIAS, iv)
            val decryptedData = cipher.doFinal(encryptedData)
            return String(decryptedData, 0, decryptedData.size, Charset.forName(DEFAULT_CHARSET))
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    // Initialise the cipher for encryption / decryption
    private fun initialiseCipher(cipherMode: Int, keyAlias: String, initialisationVector: ByteArray): Cipher {
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(cipherMode,
            sbgKeyStore.getKey(keyAlias), GCMParameterSpec(
                GCM_TAG_LENGTH, initialisationVector))
        return cipher
    }

    // Base 64 decode the text provided
    private fun base64Decode(text: String): ByteArray {
        return Base64.decode(text, Base64.NO_WRAP)
    }

    // Extract initialisation vector
    // Initialisation vector is the first part of the string
    private fun decodeEncryptedIV(encryptedDataWrapper: String): ByteArray {
        // Trailing empty pieces are dropped, so "a]b]" still gives two parts. A value with no
        // delimiter has no second part, and decryption then fails.
        val textArray = encryptedDataWrapper.split(Regex(DELIMITER))
        return base64Decode(textArray.dropLastWhile { it.isEmpty() }.toTypedArray()[0])
    }

    // Extract encrypted data
    // Encrypted data is the second part of the string
    private fun decodeEncryptedData(encryptedDataWrapper: String): ByteArray {
        val textArray = encryptedDataWrapper.split(Regex(DELIMITER))
        return base64Decode(textArray.dropLastWhile { it.isEmpty() }.toTypedArray()[1])
    }

    private fun getSharedPreferencesString(key: String): String? {
        return sharedPreferences.getString(key,
            DEFAULT_STRING_VALUE
        )
    }

    companion object {
        private const val SBG_KEY_ALIAS = "skybettingandgaming"
        private const val AES_MODE = "AES/GCM/NoPadding"
        /**
         * The delimiter is used as a regex. A lone "]" matches literally, but other characters
         * placed here may need escaping.
         */
        private const val DELIMITER = "]"
        /**
         * The tag length is in bits and must match the length used when the values were written.
         */
        private const val GCM_TAG_LENGTH = 128
        private const val DEFAULT_CHARSET = "UTF-8"
        private const val DEFAULT_STRING_VALUE = ""

        // Default value to return if int not found
        private const val DEFAULT_INT_VALUE = -1001

        // Default value to return if long not found
        private const val DEFAULT_LONG_VALUE = -1001L
    }
}
