// Stand-in for the OneTrust consent SDK's display reason, which no reachable registry serves.
package com.onetrust.otpublishers.headless.Public.OTUIDisplayReason

class OTUIDisplayReason(val responseCode: Int, val responseMessage: String)
