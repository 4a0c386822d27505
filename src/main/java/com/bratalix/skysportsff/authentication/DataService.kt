/*
 * Declares the Retrofit API for the backend. GET state sends version and platform as query
 * parameters and returns an AppState. POST authenticate sends the ID token as the Authorization
 * header and returns an AuthenticateResponse. create shares DataMgr.client and parses JSON with
 * Gson. These suspend calls must run in a coroutine, and a non-2xx reply throws an HttpException.
 */
package com.bratalix.skysportsff.authentication

import com.bratalix.skysportsff.data.AppState
import com.bratalix.skysportsff.data.AuthenticateResponse
import com.bratalix.skysportsff.data.DataMgr

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface DataService {
    @GET("state")
    suspend fun getAppState(@Query("version") version: String, @Query("platform") platform: String): AppState

    @POST("authenticate")
    suspend fun getAuthentication(@Header("Authorization") idToken: String) : AuthenticateResponse
    /*The idToken is sent as the "Authorization" header.*/

    companion object {
        fun create() : DataService {
            return Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .client(DataMgr.client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DataService::class.java)
        }
    }
}
