// Stand-in for AppsFlyer's optional licence-check library (com.appsflyer:lvl), which no reachable
// registry serves but af-android-sdk links to. As a licence check's stand-in it always refuses.
package com.appsflyer.lvl

import android.content.Context

object AppsFlyerLVL {
    @Suppress("ClassName")
    interface resultListener {
        fun onLvlResult(signedData: String?, signature: String?)
        fun onLvlFailure(exception: Exception?)
    }

    @JvmStatic
    fun checkLicense(nonce: Long, context: Context, listener: resultListener) {
        // Always fails; the real library asks Google Play's licensing service.
        listener.onLvlFailure(Exception("No licence check is available"))
    }
}
