/*
 * Exchanges a CodeExchangeItem for a token set off the main thread and reports the outcome through
 * tokenResponse. Observers see a loading value first, then either an error or a success that
 * carries the whole TokenResponse.
 */
package com.bratalix.skysportsff.activities.auth

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bratalix.skysportsff.getCoroutineExceptionHandler
import com.bratalix.skysportsff.authentication.AuthenticationService
import com.bratalix.skysportsff.data.CodeExchangeItem
import com.bratalix.skysportsff.data.DataResponse
import com.bratalix.skysportsff.data.TokenResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthViewModel : ViewModel() {

    /**
     * Written only with postValue, because the work below runs on an IO thread.
     */
    val tokenResponse: MutableLiveData<DataResponse<TokenResponse>> = MutableLiveData()

    suspend fun getTokenSet(item: CodeExchangeItem) {
        viewModelScope.launch(getCoroutineExceptionHandler(tokenResponse)) {
            withContext(Dispatchers.IO) {
                tokenResponse.postValue(DataResponse.loading())
                val service = AuthenticationService.create()
                val response = service.retrieveTokenSet(item)
                // Any non-null error field counts as failure. If error_description is missing, the
                // fixed message is used instead.
                if (response.error != null) {
                    tokenResponse.postValue(DataResponse.error(response.error_description ?: "Something went wrong; Please try again."))
                } else {
                    tokenResponse.postValue(DataResponse.success(null, "TOKEN SUCCESS", response))
                }
            }
        }
    }
}
