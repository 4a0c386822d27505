package com.bratalix.skysportsff.authentication

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class SBGKeyStore : ISBGKeyStore {
    private val keyStore: KeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
    /**
     * This alias must equal SBG_KEY_ALIAS in SecureSharedPreferences, which decrypts with the key
     * stored under it.
     */
    private val SBG_KEYSTORE_KEY: String = "skybettingandgaming"

    // Create a key if one doesn't already exist
    init {
        // Load or generation failures are only printed, so construction always succeeds and a
        // later getKey call may then throw.
        try {
           keyStore.load(null)
            // No certificate entry under the alias, so make sure the key exists
            if (!keyStore.isCertificateEntry(SBG_KEYSTORE_KEY)) {
                setKeyPostAndroidM()
            }
        } catch (ex: Exception) {
            print(ex.localizedMessage)
        }
    }

    private fun setKeyPostAndroidM() {
        // Only generate the key if the alias is not already present
         if (!keyStore.containsAlias(SBG_KEYSTORE_KEY)) {
            try {
                val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
                generator.init(
                    KeyGenParameterSpec.Builder(SBG_KEYSTORE_KEY, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(
                            KeyProperties.BLOCK_MODE_GCM
                        )
                        .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_NONE
                        )
                        .setRandomizedEncryptionRequired(false)
                        .build()
                )
                generator.generateKey()
            } catch (ex: Exception) {
                print(ex.localizedMessage)
            }
        }
    }

    // Get the secret key stored under the alias
    override fun getKey(keyAlias: String): SecretKey {
        // The cast throws when the alias has no entry or the entry is not a secret key.
        val secretKeyEntry = keyStore.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry
        return secretKeyEntry.secretKey
    }

    companion object {
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    }
}
