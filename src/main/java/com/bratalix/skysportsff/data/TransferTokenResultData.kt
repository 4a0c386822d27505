/*
 * Innermost layer holding the nullable ssoTransferToken; being Serializable lets the enclosing
 * TransferTokenResult serialize as well.
 */
package com.bratalix.skysportsff.data

import java.io.Serializable

data class TransferTokenResultData (
    val ssoTransferToken: String?
): Serializable
