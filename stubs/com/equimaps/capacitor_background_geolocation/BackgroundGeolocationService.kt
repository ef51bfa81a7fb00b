// Stand-in for the background-geolocation Capacitor plug-in's service (not served by a reachable
// registry): an Android service whose static W is the action of its location broadcast.
package com.equimaps.capacitor_background_geolocation

import android.app.Service
import android.content.Intent
import android.os.IBinder

class BackgroundGeolocationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @JvmField
        val W: String = BackgroundGeolocationService::class.java.name + ".broadcast"
    }
}
