/*
 * Serializable bundle of five non-null strings: client id, grant type, redirect URI, code verifier
 * and code.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable

data class CodeExchangeItem(
    val client_id: String,
    val grant_type: String,
    val redirect_uri: String,
    val code_verifier: String,
    val code: String
): Serializable {

}
