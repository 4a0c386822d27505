/*
 * Bundles a user's session data; token is the only non-nullable field, and canLinkTo uses
 * java.util.ArrayList, which is itself Serializable.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable
import java.util.ArrayList

data class UserAuth (
    val token: String,
    val accessToken: String?,
    val firstName: String?,
    val supportedTeamId: Int?,
    val canLinkTo: ArrayList<String>?,
    val partialReg: Boolean?,
    val userId: String?,
    val fullReg: Boolean?
    ) : Serializable
