package com.bratalix.skysportsff.activities.main

import com.bratalix.skysportsff.authentication.BiometricUtils

/**
 * Re-prompts the biometric dialog if the device can still use biometrics;
 * otherwise calls [MainActivity.doAuth] with its defaults. The [errorCode] /
 * [errString] payload is not used.
 */
internal class LoginErrorHandler(private val activity: MainActivity) :
    (Int, CharSequence) -> Unit {
    override fun invoke(
        errorCode: Int,
        errString: CharSequence,
    ) {
        // Biometric availability is checked when the error arrives, so a device that can no longer
        // use biometrics falls back to plain auth.
        if (BiometricUtils.canUseBiometrics(activity)) {
            activity.doAuth(true)
        } else {
            activity.doAuth()
        }
    }
}
