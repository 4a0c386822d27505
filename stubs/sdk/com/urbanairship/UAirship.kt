// Stand-in for the Airship push SDK (com.urbanairship), which no reachable registry serves. It
// holds only what the app calls: take-off, the notification switch, the named contact and
// analytics. Nothing is sent anywhere.
package com.urbanairship

import android.app.Application
import com.urbanairship.analytics.Analytics

class UAirship private constructor() {
    val pushManager = PushManager()
    val contact = Contact()
    val analytics = Analytics()

    class PushManager {
        var userNotificationsEnabled = false
    }

    /**
     * The named user the push service knows this device by, or null once reset.
     */
    class Contact {
        var namedUserId: String? = null
            private set

        fun identify(namedUserId: String) {
            this.namedUserId = namedUserId
        }

        fun reset() {
            namedUserId = null
        }
    }

    companion object {
        private var instance: UAirship? = null

        /**
         * The application is ignored; Airship's takeOff reads its config and starts its services
         * from it.
         */
        fun takeOff(application: Application) {
            instance = UAirship()
        }

        fun shared(): UAirship = instance ?: throw IllegalStateException("UAirship.takeOff has not been called")
    }
}
