/*
 * Runs each authentication-related network call in viewModelScope and reports its outcome through
 * a MutableLiveData dedicated to that call, which the UI observes. Most methods build a request
 * map, then launch a coroutine that switches to Dispatchers.IO, posts a loading state, creates a
 * fresh service instance, and posts success or error depending on a field of the parsed response
 * rather than on a thrown exception. Exceptions inside the launched coroutine go to the handler
 * from getCoroutineExceptionHandler, which is given the same LiveData. Although every method is
 * declared suspend, each returns as soon as the coroutine is launched, so callers must read
 * results from the LiveData.
 */
package com.bratalix.skysportsff.activities.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bratalix.skysportsff.getCoroutineExceptionHandler
import com.bratalix.skysportsff.authentication.AuthenticationManager
import com.bratalix.skysportsff.authentication.AuthenticationService
import com.bratalix.skysportsff.authentication.DataService
import com.bratalix.skysportsff.authentication.TransferService
import com.bratalix.skysportsff.data.AssertResponse
import com.bratalix.skysportsff.data.AuthenticateResponse
import com.bratalix.skysportsff.data.DataMgr
import com.bratalix.skysportsff.data.DataResponse
import com.bratalix.skysportsff.data.ProductRedirectResponse
import com.bratalix.skysportsff.data.TokenInfoResponse
import com.bratalix.skysportsff.data.TokenResponse
import com.bratalix.skysportsff.data.TokenRevokeResponse
import com.bratalix.skysportsff.data.TransferTokenResponse
import com.bratalix.skysportsff.data.UserAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : ViewModel() {
    /**
     * Receives the results of getTokenRefresh when longLived is true; the refresh flag picks this
     * field or slTokenRefreshResponse.
     */
    val llTokenRefreshResponse = MutableLiveData<DataResponse<TokenResponse>>()
    /**
     * Receives the results of getTokenRefresh when longLived is false.
     */
    val slTokenRefreshResponse = MutableLiveData<DataResponse<TokenResponse>>()
    val authenticateResponse = MutableLiveData<DataResponse<AuthenticateResponse>>()
    val assertResponse = MutableLiveData<DataResponse<AssertResponse>>()
    val tokenExchangeResponse = MutableLiveData<DataResponse<TokenResponse>>()
    val tokenInfoResponse = MutableLiveData<DataResponse<TokenInfoResponse>>()
    val tokenRevokeResponse = MutableLiveData<DataResponse<TokenRevokeResponse>>()
    val productRedirectResponse = MutableLiveData<DataResponse<ProductRedirectResponse>>()
    val transferTokenResponse = MutableLiveData<DataResponse<TransferTokenResponse>>()

    val user = MutableLiveData<UserAuth>()
    var isAuthenticating = false

    var hasSignedOutFromMyAccount = false

    /**
     * Sends idToken through DataService and posts to authenticateResponse. Success here depends on
     * the response's code, not on an error field as in the AuthenticationService calls.
     */
    suspend fun getAuthentication(idToken: String) {
        viewModelScope.launch(getCoroutineExceptionHandler(authenticateResponse)) {

            // The network call runs on the IO dispatcher, so results are delivered with postValue.
            // postValue hands the value to the main thread, whereas setValue called from a
            // background thread would throw.
            withContext(Dispatchers.IO) {
                authenticateResponse.postValue(DataResponse.loading())

                val authenticateService = DataService.create()
                val response = authenticateService.getAuthentication(idToken)

                // Only a code equal to EOK's raw value counts as success, and the server's own
                // message is passed along with it. Any other code becomes an error, falling back
                // to the generic text when the message is null.
                if (response.code == DataMgr.ResponseCodes.EOK.raw) {
                    authenticateResponse.postValue(
                        DataResponse.success(
                            null,
                            response.message,
                            response
                        )
                    )
                } else {
                    authenticateResponse.postValue(
                        DataResponse.error(
                            response.message ?: "Something went wrong; Please try again."
                        )
                    )
                }
            }
        }
    }

    /**
     * A null assertion skips the network call entirely and posts an error straight away from the
     * caller's thread. Observers therefore see an error with no loading state before it.
     */
    suspend fun getTokenExchange(assertion: String?) {
        if (assertion != null) {
            // These form fields ask the token endpoint for a JWT-bearer grant, using the given
            // assertion as the credential.
            val map: HashMap<String, Any?> = hashMapOf(
                "grant_type" to "urn:ietf:params:oauth:grant-type:jwt-bearer",
                "assertion" to assertion,
                "client_id" to "YOUR_CLIENT_ID",
            )

            viewModelScope.launch(getCoroutineExceptionHandler(tokenExchangeResponse)) {

                withContext(Dispatchers.IO) {
                    tokenExchangeResponse.postValue(DataResponse.loading())

                    val tokenExchangeService = AuthenticationService.create()
                    val response = tokenExchangeService.getTokenExchange(map)

                    // The outcome is decided by whether the parsed body carries an error field.
                    // When error_description is null, the generic message is used instead.
                    if (response.error != null) {
                        tokenExchangeResponse.postValue(
                            DataResponse.error(
                                response.error_description
                                    ?: "Something went wrong; Please try again."
                            )
                        )
                    } else {
                        tokenExchangeResponse.postValue(
                            DataResponse.success(
                                null,
                                "TOKEN EXCHANGE SUCCESS",
                                response
                            )
                        )
                    }
                }
            }
        } else {
            tokenExchangeResponse.postValue(
                DataResponse.error(
                    "Something went wrong; Please try again."
                )
            )
        }
    }

    /**
     * longLived selects both the client id sent and the LiveData that receives the result.
     * refreshToken is not null-checked, so a null value is placed in the map as is.
     */
    suspend fun getTokenRefresh(refreshToken: String?, longLived: Boolean) {
        val clientId = if (longLived) "YOUR_DELEGATED_CLIENT_ID" else "YOUR_CLIENT_ID"

        val map: HashMap<String, Any?> = hashMapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "client_id" to clientId
        )
        // The two branches differ only in which LiveData they post to. A caller observing the
        // wrong one will never see the result.
        if (longLived) {
            viewModelScope.launch(getCoroutineExceptionHandler(llTokenRefreshResponse)) {

                withContext(Dispatchers.IO) {
                    llTokenRefreshResponse.postValue(DataResponse.loading())

                    val tokenRefreshService = AuthenticationService.create()
                    val response = tokenRefreshService.getTokenRefresh(map)

                    if (response.error != null) {
                        llTokenRefreshResponse.postValue(
                            DataResponse.error(
                                response.error_description
                                    ?: "Something went wrong; Please try again."
                            )
                        )
                    } else {
                        llTokenRefreshResponse.postValue(
                            DataResponse.success(
                                null,
                                "TOKEN REFRESH SUCCESS",
                                response
                            )
                        )
                    }
                }
            }
        } else {
            viewModelScope.launch(getCoroutineExceptionHandler(slTokenRefreshResponse)) {

                withContext(Dispatchers.IO) {
                    slTokenRefreshResponse.postValue(DataResponse.loading())

                    val tokenRefreshService = AuthenticationService.create()
                    val response = tokenRefreshService.getTokenRefresh(map)

                    if (response.error != null) {
                        slTokenRefreshResponse.postValue(
                            DataResponse.error(
                                response.error_description
                                    ?: "Something went wrong; Please try again."
                            )
                        )
                    } else {
                        slTokenRefreshResponse.postValue(
                            DataResponse.success(
                                null,
                                "TOKEN REFRESH SUCCESS",
                                response
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Requests an assertion for the given access token. That assertion's value is what
     * getTokenExchange expects as its input.
     */
    suspend fun getAssertion(accessToken: String?) {
        if (accessToken != null) {
            // The access token is sent under both a type hint and its own key, together with the
            // client id.
            val map: HashMap<String, Any?> = hashMapOf(
                "token_type_hint" to "access_token",
                "access_token" to accessToken,
                "client_id" to "YOUR_CLIENT_ID"
            )

            viewModelScope.launch(getCoroutineExceptionHandler(assertResponse)) {

                withContext(Dispatchers.IO) {
                    assertResponse.postValue(DataResponse.loading())

                    val assertService = AuthenticationService.create()
                    val response = assertService.getAssertion(map)

                    if (response.error != null) {
                        assertResponse.postValue(
                            DataResponse.error(
                                response.error_description
                                    ?: "Something went wrong; Please try again."
                            )
                        )
                    } else {
                        assertResponse.postValue(DataResponse.success(null, "ASSERT SUCCESS", response))
                    }
                }
            }
        } else {
            assertResponse.postValue(
                DataResponse.error(
                    "Something went wrong; Please try again."
                )
            )
        }
    }

    /**
     * Looks up details of an access token. A null token posts "TOKEN INFO FAILURE" without any
     * request, unlike the generic text used by the other guards.
     */
    suspend fun getTokenInfo(accessToken: String?) {
        if (accessToken != null) {
            // The key here is "token", not "access_token" as in getAssertion.
            val map: HashMap<String, Any?> = hashMapOf(
                "client_id" to "YOUR_CLIENT_ID",
                "token_type_hint" to "access_token",
                "token" to accessToken
            )

            viewModelScope.launch(getCoroutineExceptionHandler(tokenInfoResponse)) {

                withContext(Dispatchers.IO) {
                    tokenInfoResponse.postValue(DataResponse.loading())

                    val tokenInfoService = AuthenticationService.create()
                    val response = tokenInfoService.getTokenInfo(map)

                    if (response.error != null) {
                        tokenInfoResponse.postValue(
                            DataResponse.error(
                                response.error_description
                                    ?: "Something went wrong; Please try again."
                            )
                        )
                    } else {
                        tokenInfoResponse.postValue(DataResponse.success(null, "TOKEN INFO SUCCESS", response))
                    }
                }
            }
        } else {
            tokenInfoResponse.postValue(
                DataResponse.error(
                    "TOKEN INFO FAILURE"
                )
            )
        }
    }

    /**
     * Unlike the other calls, no loading state is posted, so observers see only the final success
     * or error. hint and clientId may be null and are placed in the map unchanged. Only a null
     * token stops the request.
     */
    suspend fun getTokenRevoke(token: String?, hint: String?, clientId: String?) {
        if (token != null) {
            val map: HashMap<String, Any?> = hashMapOf(
                "client_id" to clientId,
                "token_type_hint" to hint,
                "token" to token
            )

            viewModelScope.launch(getCoroutineExceptionHandler(tokenRevokeResponse)) {

                // The same error-field test as the other AuthenticationService calls decides the
                // outcome.
                withContext(Dispatchers.IO) {
                    val tokenRevokeService = AuthenticationService.create()
                    val response = tokenRevokeService.getTokenRevoke(map)

                    if (response.error != null) {
                        tokenRevokeResponse.postValue(
                            DataResponse.error(
                                response.error_description
                                    ?: "Something went wrong; Please try again."
                            )
                        )
                    } else {
                        tokenRevokeResponse.postValue(DataResponse.success(null, "TOKEN REVOKE SUCCESS", response))
                    }
                }
            }
        } else {
            tokenRevokeResponse.postValue(
                DataResponse.error(
                    "TOKEN REVOKE FAILURE - NO TOKEN"
                )
            )
        }
    }

    /**
     * Neither argument is null-checked before the request. Success is judged only by the response
     * carrying a non-empty url, and the success posts a null message.
     */
    suspend fun getProductLink(loggedInLink: String?, accessToken: String?) {
        viewModelScope.launch(getCoroutineExceptionHandler(productRedirectResponse)) {

            withContext(Dispatchers.IO) {
                productRedirectResponse.postValue(DataResponse.loading())

                val productRedirectService = AuthenticationService.create()
                // The access token is passed with a "Bearer " prefix and loggedInLink is passed
                // unchanged.
                val response = productRedirectService.getProductRedirect(loggedInLink, "Bearer $accessToken")

                if (response.url.isNullOrEmpty()) {
                    productRedirectResponse.postValue(DataResponse.error("Something went wrong; Please try again."))
                } else {
                    productRedirectResponse.postValue(DataResponse.success(null, null, response))
                }
            }
        }
    }

    /**
     * upgrade.username and upgrade.pin are passed as-is under "username" and "pin".
     */
    suspend fun getTransferToken(upgrade: AuthenticationManager.BioUpgrade) {
        // The user fields are nested under "params" inside a JSON-RPC 2.0 style envelope that
        // names the remote method. This goes through TransferService rather than
        // AuthenticationService.
        val paramsMap = hashMapOf(
            "username" to upgrade.username,
            "pin" to upgrade.pin,
            "consumer" to "YOUR_CONSUMER_ID"
        )
        val params = hashMapOf<String, Any?>(
            "method" to "biometricAppCredentialExchangeSupport",
            "jsonrpc" to "2.0",
            "params" to paramsMap
        )

        viewModelScope.launch(getCoroutineExceptionHandler(transferTokenResponse)) {

            withContext(Dispatchers.IO) {
                transferTokenResponse.postValue(DataResponse.loading())

                val tokenTransferService = TransferService.create()
                val response = tokenTransferService.getTransferToken(params)

                // Success requires every step of result, data and ssoTransferToken to be non-null.
                // A missing result, a missing data, or a null token all fall through to the error
                // branch, which posts response.error or the generic text.
                if (response.result?.data?.ssoTransferToken != null) {
                    transferTokenResponse.postValue(DataResponse.success(null, "TOKEN REFRESH SUCCESS", response))
                } else {
                    transferTokenResponse.postValue(
                        DataResponse.error(
                            response.error
                                ?: "Something went wrong; Please try again."
                        )
                    )
                }
            }
        }
    }
}
