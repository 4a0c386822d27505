/*
 * Declares a Retrofit API with one suspend call that POSTs a map as JSON to the "sso" path and
 * parses the reply into a TransferTokenResponse. create builds it against a fixed base URL, using
 * DataMgr.client and Gson.
 */
package com.bratalix.skysportsff.authentication

import com.bratalix.skysportsff.data.DataMgr
import com.bratalix.skysportsff.data.TransferTokenResponse
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface TransferService {
    /**
     * The base URL ends in a slash, so this path is appended to it.
     */
    @POST("sso")
    suspend fun getTransferToken(@Body body: HashMap<String, Any?>): TransferTokenResponse

    companion object {
        fun create(): TransferService {
            val retrofit = Retrofit.Builder()
                .baseUrl("https://identity.example/api/identity/")
                .client(DataMgr.client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return retrofit.create(TransferService::class.java)
        }
    }
}
