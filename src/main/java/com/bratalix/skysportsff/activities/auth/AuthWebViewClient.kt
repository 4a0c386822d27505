/*
 * Intercepts every navigation in the sign-in WebView and hands it to outside apps. mailto: and
 * tel: links open a chooser with a localized title. Any other URL is first sent to Chrome by
 * package name. If Chrome is not installed, the URL goes to whichever app handles a bare http URI
 * by default. Any further failure is swallowed, and the method always returns true, so the WebView
 * itself never loads the URL.
 */
package com.bratalix.skysportsff.activities.auth

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

import com.bratalix.skysportsff.R

class AuthWebViewClient(private val activity: AuthActivity): WebViewClient() {
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        // startsWith is called with ignoreCase true, so "MAILTO:" also matches.
        if (url.startsWith("mailto:", true)) {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse(url)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sendemailwith)))
            return true
        } else if (url.startsWith("tel:", true)) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.makephonecallwith)))
            return true
        }

        //By default force Google Chrome for handling this URL
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK opens the browser in its own task, separate from the auth activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setPackage("com.android.chrome")
        try {
            activity.startActivity(intent)
        }
        catch (ex: ActivityNotFoundException) {
            //Chrome is not installed. Open URL with whatever browser is on the device
            try {
                // This bare http URI is used only to find the device's default browser package.
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                val resolveInfo = activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                // If no browser resolves, requireNotNull throws IllegalArgumentException. The
                // catch below then absorbs it.
                val packageName = requireNotNull(resolveInfo).activityInfo.packageName

                intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setPackage(packageName)
                activity.startActivity(intent)
            }
            catch (ex1: Exception) {
                //Anything comes out here we cannot fix. Do nothing
                print("Can't do anything at this point")
            }

        }
        return true
    }
}
