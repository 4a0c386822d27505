/*
 * Middle layer of the transfer reply: a status code, a success flag, a message and a nullable data
 * payload.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable

data class TransferTokenResult (
    val code: Int?,
    val success: Boolean?,
    val message: String?,
    val data: TransferTokenResultData?
) : Serializable
