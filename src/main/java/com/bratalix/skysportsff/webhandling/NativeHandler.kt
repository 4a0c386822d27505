/*
 * Routes links from the game's web views and nudges the page after sign-in. handleUrl lets the web
 * view load URLs under defaultUrl. It sends mail and phone links to a chooser and every other URL
 * to a tab through openTab, returning true in each of those cases. tellWebviewUserHasAuthenticated
 * calls a page hook on the main thread.
 */
package com.bratalix.skysportsff.webhandling

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.bratalix.skysportsff.R
import com.bratalix.skysportsff.openTab

object NativeHandler {
    const val defaultUrl = "https://fantasyfootball.skysports.com/"

    /**
     * False lets the web view load the game's own pages; everything else is handled here.
     */
    fun handleUrl(activity: Activity, url: String): Boolean {
        when {
            // The comparison ignores case, so an upper-case scheme or host still counts as the
            // game's site.
            url.startsWith(defaultUrl, true) -> return false
            // ACTION_SENDTO with the mailto URI, wrapped in a chooser, so the user picks a mail
            // app each time.
            url.startsWith("mailto:", true) ->
                activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO, Uri.parse(url)), activity.getString(R.string.sendemailwith)))
            url.startsWith("tel:", true) ->
                activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(url)), activity.getString(R.string.makephonecallwith)))
            else -> openTab(url, activity)
        }
        return true
    }

    /**
     * Asks the page to read getAuth again.
     */
    fun tellWebviewUserHasAuthenticated(activity: Activity, webView: WebView) {
        // evaluateJavascript must run on the main thread, while bridge callbacks may arrive on
        // another.
        activity.runOnUiThread {
            // The guard makes this do nothing when the page defines no userHasAuthenticated; the
            // result callback is null, so any return value is dropped.
            webView.evaluateJavascript("window.userHasAuthenticated && window.userHasAuthenticated()", null)
        }
    }
}
