// Stand-in for the Locus location library (com.birjuvachhani.locus), which no reachable registry
// serves. It asks Android's LocationManager for the device's current fix.
package com.birjuvachhani.locus

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class LocusResult(val location: Location?, val error: Throwable?)

object Locus {
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    private var pending: Pair<LocationManager, LocationListener>? = null

    /**
     * The last fix of an enabled provider at once, or else the next one. Without permission it
     * asks for it (given an activity) and reports an error, as it does with no enabled provider.
     */
    fun getCurrentLocation(context: Context, onResult: (LocusResult) -> Unit) {
        stopLocationUpdates()
        if (permissions.none { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            (context as? Activity)?.let { ActivityCompat.requestPermissions(it, permissions, 1001) }
            return onResult(LocusResult(null, SecurityException("Location permission is not granted")))
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = manager.getProviders(true)
        if (providers.isEmpty()) {
            return onResult(LocusResult(null, IllegalStateException("No location provider is enabled")))
        }
        providers.firstNotNullOfOrNull { manager.getLastKnownLocation(it) }?.let {
            return onResult(LocusResult(it, null))
        }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                stopLocationUpdates()
                onResult(LocusResult(location, null))
            }
        }
        pending = manager to listener
        manager.requestLocationUpdates(providers.first(), 0L, 0f, listener, Looper.getMainLooper())
    }

    fun stopLocationUpdates() {
        pending?.let { (manager, listener) -> manager.removeUpdates(listener) }
        pending = null
    }
}
