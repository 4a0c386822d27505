/*
 * Reads a protected string stored under a preferences key, which may be null.
 */
package com.bratalix.skysportsff.authentication

interface ISecureSharedPreferences {
    fun getSecureString(secureSharedPreferencesKey: String): String?
}
