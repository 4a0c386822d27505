package com.bratalix.skysportsff.activities.main

import com.bratalix.skysportsff.data.DataResponse
import com.bratalix.skysportsff.data.TokenRevokeResponse

/**
 * Logs the outcome of a token-revoke call. Only success and error statuses are
 * surfaced; other statuses are ignored.
 */
internal object TokenRevokeLogger : (DataResponse<TokenRevokeResponse>) -> Unit {
    override fun invoke(response: DataResponse<TokenRevokeResponse>) {
        // Both branches print only the message, so success and error look identical in the output.
        when (response.status) {
            DataResponse.Status.ESuccess -> print(response.message)
            DataResponse.Status.EError -> print(response.message)
            else -> Unit
        }
    }
}
