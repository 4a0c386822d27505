/*
 * Holds only the optional error and error_description from a revoke reply.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable

data class TokenRevokeResponse (
    val error: String?,
    val error_description: String?
): Serializable
