/*
 * Serializable result with a required integer code plus a nullable message and nullable user
 * details such as name, team, linkable targets and registration flags.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable
import java.util.ArrayList

data class AuthenticateResponse(
    val code: Int,
    val message: String?,

    val firstName: String?,
    val supportedTeamId: Int?,
    val canLinkTo: ArrayList<String>?,
    val partialReg: Boolean?,
    val userId: String?,
    val fullReg: Boolean?
) : Serializable {

}
