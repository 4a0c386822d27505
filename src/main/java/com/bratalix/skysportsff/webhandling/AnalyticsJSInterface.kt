/*
 * Lets page JavaScript record analytics: bind registers this object under a global name, and
 * trackEvent turns a name plus an optional JSON object into one custom event with string
 * properties.
 */
package com.bratalix.skysportsff.webhandling

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.urbanairship.analytics.CustomEvent
import org.json.JSONObject

/**
 * The page's analytics bridge, bound as "Analytics": each event is tracked as a custom event.
 */
class AnalyticsJSInterface {

    fun bind(webView: WebView) = webView.addJavascriptInterface(this, "Analytics")

    @JavascriptInterface
    fun trackEvent(name: String, properties: String?) {
        val event = CustomEvent.newBuilder(name)
        // A null properties string gives an event with no properties; malformed JSON makes
        // JSONObject throw, so nothing is tracked. Every value is stringified, e.g. {"score":12}
        // adds score = "12".
        properties?.let { JSONObject(it) }?.let { json ->
            json.keys().forEach { key -> event.addProperty(key, json.get(key).toString()) }
        }
        event.build().track()
    }
}
