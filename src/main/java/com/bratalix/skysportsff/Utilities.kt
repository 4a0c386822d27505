/*
 * Provides shared helpers for opening web content and reporting coroutine failures. Both the
 * WebView extension and openTab send their URL through ConsentHelper first, so consent groups get
 * added before loading. webviewAvailable lets callers check for WebView support before creating
 * one. getCoroutineExceptionHandler returns a handler that writes failures into a LiveData as
 * DataResponse errors.
 */
package com.bratalix.skysportsff

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData

import com.bratalix.skysportsff.data.DataResponse

import java.net.UnknownHostException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

fun WebView.loadUrlWithConsent(context: Context, url: String) {
    loadUrl(ConsentHelper.appendConsentStringToUrl(context, url))
}
/**
 * Returns false if fetching the CookieManager instance throws any Exception.
 */
fun webviewAvailable(): Boolean {
    return try {
        CookieManager.getInstance()
        true
    } catch (e: Exception) {
        false
    }
}
fun openTab(url: String, context: Context) {
    val finalUrl: String = ConsentHelper.appendConsentStringToUrl(context, url)

    val builder = CustomTabsIntent.Builder()

    // All three bars use the same colorPrimaryDark colour.
    val params = CustomTabColorSchemeParams.Builder()
        .setNavigationBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        .setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        .setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        .build()
    // These colours are registered only for the dark colour scheme. In light mode, the Custom Tab
    // keeps its default colours.
    builder.setColorSchemeParams(
        CustomTabsIntent.COLOR_SCHEME_DARK,
        params)
    val customTabsIntent = builder.build()
    customTabsIntent.launchUrl(context, Uri.parse(finalUrl))
}

/**
 * postValue is used, so the handler can run on a background coroutine thread. Observers then
 * receive the error on the main thread.
 */
fun <T> getCoroutineExceptionHandler(data: MutableLiveData<DataResponse<T>>): CoroutineExceptionHandler =
    object: AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable)
        {
            // A failed DNS lookup gets a fixed offline message. Every other exception passes its
            // own message, which may be null.
            if (exception is UnknownHostException) {
                data.postValue(DataResponse.error("You appear to be offline; Please check your data connection and try again."))
            } else {
                data.postValue(DataResponse.error(exception.message))
            }
        }
    }
