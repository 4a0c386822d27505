package com.bratalix.skysportsff.activities.auth

import com.bratalix.skysportsff.data.DataResponse
import com.bratalix.skysportsff.data.TokenResponse

//Passes a token response from the viewmodel on to the activity
internal class TokenResponseHandler(
    private val activity: AuthActivity
): (DataResponse<TokenResponse>) -> Unit {
    override operator fun invoke(tokenResponse: DataResponse<TokenResponse>) {
        // Forwards every response, including errors, to the activity to handle.
        activity.handleTokenResponse(tokenResponse)
    }
}
