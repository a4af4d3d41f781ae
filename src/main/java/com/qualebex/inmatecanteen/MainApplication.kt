/*
 * Starts the OneSignal SDK with this app's ID when the application process launches, before any
 * activity is created.
 */
package com.qualebex.inmatecanteen

import android.app.Application
import com.onesignal.OneSignal

class MainApplication: Application() {
    companion object {
        private const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"
    }

    override fun onCreate() {
        super.onCreate()

        // Initializing OneSignal
        OneSignal.initWithContext(applicationContext, ONESIGNAL_APP_ID)
    }
}
