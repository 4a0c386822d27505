/*
 * Publishes as a LiveData Boolean whether at least one network with internet capability is
 * available. While observers are active, onActive registers a callback that adds networks in
 * onAvailable and removes them in onLost. After each change it posts true when the set is
 * non-empty and false when it is empty. onInactive unregisters the callback.
 */
package com.bratalix.skysportsff.data

import android.content.Context
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.lifecycle.LiveData

import java.util.HashSet

class ConnectivityManager(context: Context) : LiveData<Boolean>() {

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
    /**
     * Networks reported available with internet capability, shared between the callback and
     * hasValidNetworks.
     */
    private val validNetworks = HashSet<Network>()
    private lateinit var networkCallback: android.net.ConnectivityManager.NetworkCallback

    fun hasValidNetworks() = validNetworks.size > 0

    private fun checkValidNetworks() {
        // postValue rather than setValue, because network callbacks arrive off the main thread.
        postValue(validNetworks.size > 0)
    }

    override fun onActive() {
        // Networks lost while unregistered were never reported; registering reports the current ones.
        validNetworks.clear()
        networkCallback = createNetworkCallback()
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun onInactive() {
        cm.unregisterNetworkCallback(networkCallback)
    }

    private fun createNetworkCallback(): android.net.ConnectivityManager.NetworkCallback {
        return object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val networkCapabilities = cm.getNetworkCapabilities(network)
                if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    validNetworks.add(network)
                }
                checkValidNetworks()
            }

            override fun onLost(network: Network) {
                // Removing an unknown network does nothing, and an emptied set posts false.
                validNetworks.remove(network)
                checkValidNetworks()
            }
        }
    }

}
