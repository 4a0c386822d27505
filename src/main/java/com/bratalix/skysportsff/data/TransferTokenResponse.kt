/*
 * Outer layer of the transfer reply, wrapping an id, an error string and a nested
 * TransferTokenResult.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable

data class TransferTokenResponse (
    val id: String?,
    val error: String?,
    val result: TransferTokenResult?
): Serializable
