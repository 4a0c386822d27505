package com.bratalix.skysportsff.activities.main

/**
 * Invokes [MainActivity.doAuth] with its default arguments.
 */
internal class LoginDoAuthAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Implements () -> Unit so it can be passed as a plain callback.
        activity.doAuth()
    }
}
