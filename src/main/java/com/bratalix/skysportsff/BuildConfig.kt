/*
 * Keeps values fixed at build time; @JvmField exposes them to Java as plain static fields with no
 * getter.
 */
package com.bratalix.skysportsff

/**
 * Build-time settings. APP_LOCATIONS holds the lowercase ISO country codes where the app may be
 * used.
 */
object BuildConfig {
    @JvmField
    val APP_LOCATIONS = arrayOf("gb", "ie")
}
