/*
 * Follows the app from its splash screen to the weather shown for the device's position. The first
 * test steps the splash through its permission request and pins the timing of MainActivity's
 * start. The second drives LocationService by hand, feeding it a geocoded address. Both rely on
 * the shared server from TestSupport and on SPUtil values that persist within a test.
 */
package com.vellatra.weather

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vellatra.weather.service.LocationService
import com.vellatra.weather.ui.SplashActivity
import com.vellatra.weather.utils.SPUtil

import java.time.Duration
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the main looper, whose clock the tests advance by hand to release delayed posts.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun splashAsksForLocationThenOpensMain() {
        // Reading the lazy server starts it and sets weather.api.url before the splash reads that
        // setting.
        server
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash stores the card-state reply in SPUtil, so this waits for that network round
        // trip to finish.
        waitUntil { SPUtil.get(app, "splash_state_url", "").endsWith("/page/card.html") }
        assertTrue(SPUtil.get(app, "splash_state", false))

        val request = shadowOf(splash).lastRequestedPermission
        // This drops what was started so far, so the later checks on nextStartedActivity see only
        // what follows the grant.
        shadowOf(splash).clearNextStartedActivities()
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // A second passes with no grant, and a back press follows, so neither the passing of time
        // nor going back may start the service or finish the splash.
        looper.idleFor(Duration.ofSeconds(1))
        splash.onBackPressed()
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(splash.isFinishing)

        // Both the shadow's grant and the result array are needed: the first answers later
        // permission checks, and the second is what the activity's callback reads.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // MainActivity starts exactly 500 ms after the grant: nothing is started at 499 ms, and it
        // is started one millisecond later.
        looper.idleFor(Duration.ofMillis(499))
        assertNull(shadowOf(splash).nextStartedActivity)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun locationNamesTheCityWhoseWeatherShows() {
        val controller = launchMain()
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val service = Robolectric.buildService(LocationService::class.java).create()
        shadowOf(service.get().geocoder).setFromLocation(listOf(Address(Locale.CHINA).apply {
            locality = "广州市"
            adminArea = "广东省"
        }))
        // Flags 0 and start id 1, as on a first start of the service.
        service.startCommand(0, 1)
        // The default equals the expected value, so this holds whether N_Locality is unset or
        // holds that name. The point is that it hasn't yet become the geocoded city.
        assertEquals("上海", SPUtil.get(app, "N_Locality", "上海"))
        // No last known position: the service waits for the next one.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 23.13
            longitude = 113.26
        })
        val activity = controller.get()
        // The screen shows the name without the trailing 市 that SPUtil keeps for N_Locality.
        waitUntil { activity.findViewById<TextView>(R.id.tvMain_address).text == "广州" }
        assertEquals("广州市", SPUtil.get(app, "N_Locality", ""))
        assertEquals("广东省", SPUtil.get(app, "N_Area", ""))
        val slot = activity.findViewById<RecyclerView>(R.id.rvMain_city).findViewHolderForAdapterPosition(0)!!
        assertEquals("广州市", slot.itemView.findViewById<TextView>(R.id.tvLayout_city).text)

        controller.destroy()
        service.destroy()
        // The shadow application records stopService calls. After both are destroyed,
        // LocationService must have been stopped.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
