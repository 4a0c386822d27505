/*
 * Fetches the app state for a version on an IO thread and publishes loading, then the result,
 * through observable LiveData.
 */
package com.bratalix.skysportsff.activities.locationcheck

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bratalix.skysportsff.authentication.DataService
import com.bratalix.skysportsff.getCoroutineExceptionHandler
import com.bratalix.skysportsff.data.AppState
import com.bratalix.skysportsff.data.DataResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationCheckViewModel : ViewModel() {

    val appState = MutableLiveData<DataResponse<AppState>>()


    suspend fun getAppState(version: String) {
        // Returns without waiting for the request; uncaught failures go to the handler built from
        // appState.
        viewModelScope.launch(getCoroutineExceptionHandler(appState)) {
            withContext(Dispatchers.IO) {
                // postValue, not setValue, since this runs off the main thread.
                appState.postValue(DataResponse.loading())
                val service = DataService.create()
                // The platform is always sent as android.
                val response = service.getAppState(version, "android")
                appState.postValue(DataResponse.success(null, "APP STATE RESPONSE", response))
            }
        }
    }

}
