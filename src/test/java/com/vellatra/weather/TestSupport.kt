package com.vellatra.weather

import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView

import java.time.Duration

import androidx.recyclerview.widget.RecyclerView

import com.vellatra.weather.stubs.WeatherApiServer
import com.vellatra.weather.utils.SPUtil

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * One weather API replacement for the whole run; the app's weather.api.url setting points at it.
 */
val server: WeatherApiServer by lazy {
    WeatherApiServer().start().also { System.setProperty("weather.api.url", it.url) }
}

/**
 * Runs the main looper, its clock too, until the condition holds, so that replies from the server
 * are handled and animations end.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/**
 * Starts MainActivity, with the privacy terms agreed unless told otherwise, and waits for the weather.
 */
fun launchMain(agreed: Boolean = true): ActivityController<MainActivity> {
    server
    if (agreed) SPUtil.put(RuntimeEnvironment.getApplication(), "app_private_protocol", "1")
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitUntil { controller.get().findViewById<TextView>(R.id.tvMain_address).text.isNotEmpty() }
    return controller
}

fun tap(recyclerView: RecyclerView, position: Int) {
    val child = recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    val x = child.left + child.width / 2f
    val y = child.top + child.height / 2f
    recyclerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
    recyclerView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
}
