/*
 * Posts a raw string to log-events, labelled as form-urlencoded, and returns the reply as a plain
 * String. The scalars converter sends the body unchanged, so the caller must encode it beforehand.
 * DataMgr.client is shared with DataService.
 */
package com.bratalix.skysportsff.authentication

import com.bratalix.skysportsff.data.DataMgr

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface EventsService {
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("log-events")
    suspend fun sendDeviceInfo(@Body body: String) : String


    companion object {
        fun create() : EventsService {
            return Retrofit.Builder()
                .baseUrl("https://www.identity.example/secure/identity/app/")
                .client(DataMgr.client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(EventsService::class.java)
        }
    }
}
