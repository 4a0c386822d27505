/*
 * Builds an authorization_code exchange from the activity's client ID, redirect URI and last
 * verifier, then asks the model for tokens.
 */
package com.bratalix.skysportsff.activities.auth

import com.bratalix.skysportsff.data.CodeExchangeItem

internal suspend fun exchangeAuthCode(activity: AuthActivity, authCode: String) {
    val codeExchange = CodeExchangeItem(activity.clientId, "authorization_code", AuthActivity.redirectUri, activity.lastVerifier, authCode)
    activity.model.getTokenSet(codeExchange)
}
