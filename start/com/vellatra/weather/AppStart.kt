/*
 * Runs the launch path once, end to end, in the order Android would. It gives the GPS provider a
 * last known position, launches whatever activity the manifest names as launcher, and grants its
 * permission request. It then creates LocationService from the very intent the splash started and
 * waits for the 500 ms delay before MainActivity. Finally it starts MainActivity from the queued
 * intent, waits for the weather, and saves and prints the main screen.
 */
package com.vellatra.weather

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView

import com.vellatra.weather.service.LocationService
import com.vellatra.weather.stubs.WeatherApiServer

import java.io.File
import java.time.Duration
import java.util.Locale

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app as Android would, under Robolectric (the Android host here), against the
 * weather API replacement in stubs/. `mvn test -Dtest=AppStart` runs it. It plays the host's part
 * and no more: the device's position and the geocoder's address, the user's grant of the location
 * permission, starting what the app asks to start. Each screen reached is saved under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // This is a server of its own rather than the lazy one in TestSupport, and it is stopped
        // at the end. The setting must be in place before any activity is built.
        val server = WeatherApiServer().start()
        System.setProperty("weather.api.url", server.url)
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With a last known position set, the service can resolve a city at once, unlike
        // StartTest, where it waits for a new fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.90
            longitude = 116.40
        })

        // The launcher class is taken from the manifest's launch intent rather than naming
        // SplashActivity, so the real entry point is what runs.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()
        save(splash, "splash")
        val request = shadowOf(splash).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        // Building from the intent the splash started gives the service the same extras it would
        // get on a device.
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create()
        // The geocoder's reply has to be set after create() and before startCommand(), so that it
        // is in place when the service looks up the position.
        shadowOf(service.get().geocoder).setFromLocation(listOf(Address(Locale.CHINA).apply {
            locality = "北京市"
            adminArea = "北京市"
        }))
        service.startCommand(0, 1)
        // 500 ms is the delay StartTest pins down between the grant and MainActivity's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        // This drains the splash's queue of started intents until MainActivity's intent appears.
        // first() throws if the queue runs out without one.
        val next = generateSequence { shadowOf(splash).nextStartedActivity }
            .first { it.component?.className == MainActivity::class.java.name }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val text = { id: Int -> main.findViewById<TextView>(id).text.toString() }
        waitUntil { text(R.id.tvMain_address).isNotEmpty() }
        save(main, "main")
        println("城市: " + text(R.id.tvMain_address))
        println("天气: " + text(R.id.tvMain_weather) + "  空气: " + text(R.id.tvMain_du))
        println("温度: " + text(R.id.tvMain_a) + "°")
        println("日期: " + text(R.id.tvMain_data))
        // The server is stopped only when every step above succeeded.
        server.stop()
    }

    private fun save(activity: Activity, name: String) {
        val decor = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out. With the NATIVE graphics mode, drawing produces real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        val file = File("target/$name.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: " + file.path)
    }
}
