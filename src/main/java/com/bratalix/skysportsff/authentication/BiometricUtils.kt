/*
 * Wraps the androidx BiometricPrompt for strong biometrics. canUseBiometrics checks availability.
 * showBiometricPrompt builds a prompt whose callback runs on the main executor and passes each
 * outcome to the caller's lambdas, then shows it with resource text and the given negative button
 * label. The library reports a tap on the negative button as an error, so that code is routed to
 * cancelFunc rather than to error.
 */
package com.bratalix.skysportsff.authentication

import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.bratalix.skysportsff.R

object BiometricUtils {

    fun canUseBiometrics(context: Context): Boolean {
        val biometricManager = BiometricManager.from(context)
        // Any status other than success, such as no hardware or nothing enrolled, gives false.
        when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> return true
        }
        return false
    }


    /**
     * A tap on the cancel button goes to cancelFunc, not error.
     */
    fun showBiometricPrompt(
        context: AppCompatActivity,
        cancel: String = context.getString(R.string.prompt_info_use_app_password),
        cancelFunc : () -> (Unit),
        error : (Int, CharSequence) -> (Unit),
        failure: () -> (Unit),
        success: (BiometricPrompt.AuthenticationResult) -> Unit
    )   {
        // A new prompt and callback are built on each call, so each call carries its own set of
        // lambdas.
        val biometricPrompt =
            createBiometricPrompt(
                context,
                cancelFunc,
                error,
                failure,
                success
            )
        val promptInfo = createPromptInfo(context, cancel)
        biometricPrompt.authenticate(promptInfo)
    }

    private fun createBiometricPrompt(
        activity: AppCompatActivity,
        processManualSignIn : () -> Unit,
        processError: (Int, CharSequence) -> Unit,
        processFailure: () -> Unit,
        processSuccess: (BiometricPrompt.AuthenticationResult) -> Unit
    ): BiometricPrompt {
        // The main executor makes the callbacks run on the UI thread, so the lambdas can update
        // views directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errCode, errString)
                // ERROR_NEGATIVE_BUTTON is how the library signals a tap on the negative button.
                if (errCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    print("Biometric Error - Manual Sign in selected")
                    processManualSignIn()
                } else {
                    print("Biometric Error - Error Code: $errCode, Error Message: $errString")
                    processError(errCode, errString)
                }
            }

            // The prompt stays open after a rejected biometric, so processFailure may run several
            // times before a success or error ends it.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                print("Biometric Failure - User biometric rejected.")
                processFailure()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                print("Biometric Success - Authentication was successful")
                processSuccess(result)
            }
        }
        return BiometricPrompt(activity, executor, callback)
    }

    private fun createPromptInfo(activity: AppCompatActivity, negativeText: String): BiometricPrompt.PromptInfo {
        val promptInfo = BiometricPrompt.PromptInfo.Builder().apply {
            setTitle(activity.getString(R.string.prompt_info_title))
            setSubtitle(activity.getString(R.string.prompt_info_subtitle))
            setDescription(activity.getString(R.string.prompt_info_description))
            // For passive biometrics such as face, this asks the user to confirm after a match
            // before success is reported.
            setConfirmationRequired(true)
            // The builder requires negative text when device credentials are not allowed, and
            // build throws if it is empty.
            setNegativeButtonText(negativeText)
        }.build()
        return promptInfo
    }
}
