package com.vellatra.weather.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper

import com.vellatra.weather.utils.SPUtil

/**
 * Finds the device's position, turns it into an address, stores its city as N_Locality and its
 * province as N_Area, and tells MainActivity with the Main_Broadcast broadcast of type
 * now_location. SplashActivity starts it once the location permission is granted.
 */
class LocationService : Service() {

    private var locationManager: LocationManager? = null

    /**
     * The geocoding service that names the position, one for the service's life.
     */
    val geocoder by lazy { Geocoder(this) }
    private val listener = LocationListener { location -> onLocation(location) }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager = manager
        val providers = manager.getProviders(true)
        // The last known position answers at once; otherwise one update is asked for.
        val last = providers.mapNotNull { manager.getLastKnownLocation(it) }.firstOrNull()
        if (last != null) {
            onLocation(last)
        } else if (providers.isNotEmpty()) {
            manager.requestSingleUpdate(providers[0], listener, Looper.getMainLooper())
        }
        return START_NOT_STICKY
    }

    private fun onLocation(location: Location) {
        val address = geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        if (address?.locality != null) {
            SPUtil.put(this, "N_Locality", address.locality)
            SPUtil.put(this, "N_Area", address.adminArea ?: "")
            val intent = Intent("Main_Broadcast")
            intent.putExtra("type", "now_location")
            sendBroadcast(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        locationManager?.removeUpdates(listener)
    }
}
