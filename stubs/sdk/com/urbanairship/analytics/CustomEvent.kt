// Stand-in for the Airship SDK's analytics (com.urbanairship.analytics): custom events are kept
// in memory and logged, and only while analytics is enabled.
package com.urbanairship.analytics

import android.util.Log
import com.urbanairship.UAirship

class Analytics {
    var isEnabled = false
    val trackedEvents = mutableListOf<CustomEvent>()
}

class CustomEvent private constructor(val eventName: String, val properties: Map<String, String>) {

    fun track() {
        val analytics = UAirship.shared().analytics
        // Events are only stored and logged; Airship's analytics would upload them.
        if (analytics.isEnabled) {
            analytics.trackedEvents.add(this)
            Log.i("UAirship", "Custom event $eventName $properties")
        }
    }

    class Builder(private val eventName: String) {
        private val properties = LinkedHashMap<String, String>()

        fun addProperty(name: String, value: String) = apply { properties[name] = value }

        fun build() = CustomEvent(eventName, properties)
    }

    companion object {
        fun newBuilder(eventName: String) = Builder(eventName)
    }
}
