/*
 * Holds a token-info reply; every field is nullable, so an error-only reply with just error and
 * error_description still fits.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable

data class TokenInfoResponse (
    val active: Boolean?,
    val claims: String?,
    val client_id: String?,
    val exp: Int?,
    val iat: Int?,
    val scope: String?,
    val sub: String?,
    val error: String?,
    val error_description: String?
): Serializable
