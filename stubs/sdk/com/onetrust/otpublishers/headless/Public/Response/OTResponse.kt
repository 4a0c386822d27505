// Stand-in for the OneTrust consent SDK's response type, which no reachable registry serves.
package com.onetrust.otpublishers.headless.Public.Response

class OTResponse(val responseType: String, val responseCode: Int, val responseMessage: String)
