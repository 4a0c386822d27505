/*
 * Carries issued tokens or an error pair; all fields are nullable, so callers must check which one
 * arrived.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable

data class TokenResponse (
    val access_token: String?,
    val refresh_token: String?,
    val id_token: String?,
    val token_type: String?,
    val error: String?,
    val error_description: String?
): Serializable
