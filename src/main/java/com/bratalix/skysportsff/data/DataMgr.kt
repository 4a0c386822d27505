package com.bratalix.skysportsff.data

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * One shared OkHttp client for the app, built once on first access.
 */
object DataMgr {
    val client: OkHttpClient

    init {
        val connectionTimeout = 30L
        val readTimeout = 30L
        val writeTimeout = 30L

        // Each timeout is 30 seconds.
        fun buildClient() =
            OkHttpClient.Builder()
                .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .addInterceptor(HeaderInterceptor())
                // With the app.server system property set (for example http://127.0.0.1:8080),
                // every request goes to that scheme, host and port, keeping its path and query.
                .addInterceptor { chain ->
                    val request = chain.request()
                    val server = System.getProperty("app.server")?.toHttpUrl()
                    chain.proceed(server?.let {
                        request.newBuilder().url(request.url.newBuilder().scheme(it.scheme).host(it.host).port(it.port).build()).build()
                    } ?: request)
                }
                .addInterceptor(HttpLoggingInterceptor().apply {
                    // Use BODY to show request/response text in logcat
                    level = HttpLoggingInterceptor.Level.NONE
                })
                .build()

        this.client = buildClient()
    }

    /**
     * raw values run 0 to 4.
     */
    enum class ResponseCodes(val raw: Int) {
        EOK(0),
        EError(1),
        EValidation(2),
        ENotFound(3),
        EInvalidAuth(4)
    }
}
