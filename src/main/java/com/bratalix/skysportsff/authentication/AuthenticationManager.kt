/*
 * Keeps the app's sign-in state in a private SharedPreferences file: a first-launch flag, a flag
 * for a stored long-lived refresh token, the encrypted token wrapper and the user auth object, the
 * last two saved as Gson JSON. It also reads a separate legacy preferences file, where the
 * username is stored as plain text and the PIN is read through SecureSharedPreferences backed by
 * SBGKeyStore. Every property reads or writes the store directly on each access, so nothing is
 * cached in memory besides the store handles.
 */
package com.bratalix.skysportsff.authentication

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import com.bratalix.skysportsff.data.UserAuth
import com.google.gson.Gson

class AuthenticationManager (context: Context) {

    companion object {
        // User preferences
        private const val kAuth = "skysportsffauth"
        private const val kLaunchKey = "skysportsfflaunchkey"
        private const val kHasStoredLongLiveRefreshToken = "skysportsffhasstoredllrt"
        private const val kLlRt = "skysportsffllrt"

        // User preferences filename
        private const val kUserStoreFilename = "bratalix.skysportsff"


        // Legacy storage
        private const val kQuickPinLoginKey = "QuickPinLoginKey"
        private const val kQuickPinPinKey = "USER_PIN"
        private const val kLegacyStoreFilename = "AppDefaultsSharedPreferences"


        // Client id
        const val clientIdLl = "CLIENT_ID_LL_PLACEHOLDER"
        const val clientIdSl = "CLIENT_ID_SL_PLACEHOLDER"


        //Activity Result Tags
        const val RC_AUTH_SL = 987
        const val RC_AUTH_LL = 988
        const val RC_AUTH_SIGNOUT = 989
        const val RC_AUTH_UPGRADE = 990


    }

    class BioUpgrade(val username: String, val pin: String)

    //Make sure user preferences are privately saved
    private val kStore =
        context.getSharedPreferences(kUserStoreFilename, Context.MODE_PRIVATE)

    //Get access to AppDefaultsSharedPreferences
    private val kLegacyStore : SharedPreferences =
        context.getSharedPreferences(kLegacyStoreFilename, Context.MODE_PRIVATE)

    //Container to make AppDefaultsSharedPreferences securely accessible
    private val kLegacySecureSharedPreferences : SecureSharedPreferences =
        SecureSharedPreferences(SBGKeyStore(), kLegacyStore)


    /**
     * Returns null when the legacy file holds no username.
     */
    fun legacyUsername (): String? {
        return kLegacyStore.getString(kQuickPinLoginKey, null)
    }

    fun legacyPin(): String? {
        return kLegacySecureSharedPreferences.getSecureString(kQuickPinPinKey)
    }


    var hasAppLaunchedBefore: Boolean
        get() = kStore.getBoolean(kLaunchKey, false)
        set(value) = kStore.edit { putBoolean(kLaunchKey, value) }

    /**
     * This flag is stored apart from llRt, and clearLlrt removes only the token, so the flag keeps
     * its value unless it is set separately.
     */
    var hasStoredLongLifeRefreshToken: Boolean
        get() = kStore.getBoolean(kHasStoredLongLiveRefreshToken, false)
        set(value) = kStore.edit { putBoolean(kHasStoredLongLiveRefreshToken, value) }


    /*  Storing the LLRT in sharedPrefs
     */
    var llRt: KeystoreUtils.CiphertextWrapper?
        get() = kStore.getString(kLlRt, null)?.let { Gson().fromJson(it, KeystoreUtils.CiphertextWrapper::class.java) }
        set(value) = kStore.edit { putString(kLlRt, Gson().toJson(value))}

    /**
     * Assigning null to llRt writes the JSON text null, which the getter parses back to null while
     * the key stays present; this call removes the key instead.
     */
    fun clearLlrt() = kStore.edit { remove(kLlRt) }

    /**
     * Behaves like llRt: setting null stores the JSON text null, and a later read returns null.
     */
    var auth: UserAuth?
        get() = kStore.getString(kAuth, null)?.let { Gson().fromJson(it, UserAuth::class.java) }
        set(value) = kStore.edit { putString(kAuth, Gson().toJson(value))}

}
