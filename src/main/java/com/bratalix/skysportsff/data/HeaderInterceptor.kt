/*
 * OkHttp interceptor that adds an X-API-Key header to each request before passing it down the
 * chain.
 */
package com.bratalix.skysportsff.data

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor: Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val request = original.newBuilder()

        request.addHeader("X-API-Key", "YOUR_API_KEY")

        return chain.proceed(request.build())
    }
}
