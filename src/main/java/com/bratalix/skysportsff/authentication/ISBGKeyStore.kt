/*
 * Returns the SecretKey stored under an alias, or null.
 */
package com.bratalix.skysportsff.authentication

import javax.crypto.SecretKey

interface ISBGKeyStore {
    fun getKey(keyAlias: String): SecretKey?
}
