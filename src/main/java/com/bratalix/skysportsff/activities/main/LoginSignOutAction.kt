package com.bratalix.skysportsff.activities.main

/**
 * Triggers [MainActivity.signOut] with its default arguments.
 */
internal class LoginSignOutAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Unlike LoginAuthResultHandler, which passes true, this relies on signOut's default.
        activity.signOut()
    }
}
