/*
 * Handles a biometric success by decoding the stored llRt token with the app's secret key name,
 * then refreshing tokens in the activity's lifecycle scope; a missing token or a null decode signs
 * the user out.
 */
package com.bratalix.skysportsff.activities.main

import androidx.lifecycle.lifecycleScope

import com.bratalix.skysportsff.App
import com.bratalix.skysportsff.R
import com.bratalix.skysportsff.authentication.KeystoreUtils

import kotlinx.coroutines.launch

/**
 * Decodes the stored LLRT and forwards it to [MainViewModel.getTokenRefresh].
 *
 * When no token is stored it signs out instead.
 */
internal class LoginAuthResultHandler(private val activity: MainActivity) :
    (androidx.biometric.BiometricPrompt.AuthenticationResult) -> Unit {
    override fun invoke(result: androidx.biometric.BiometricPrompt.AuthenticationResult) {
        val storedToken = App.authenticationManager.llRt

        val token =
            if (storedToken != null) {
                KeystoreUtils.getDecoded(
                    storedToken,
                    activity.getString(R.string.secret_key_name),
                )
            } else {
                null
            }

        if (token != null) {
            // The refresh is a suspend call, so it runs in a coroutine tied to the activity's
            // lifecycle.
            activity.lifecycleScope.launch {
                activity.model.getTokenRefresh(token, true)
            }
        } else {
            // Reached both when no token is stored and when decoding yields null.
            activity.signOut(true)
        }
    }
}
