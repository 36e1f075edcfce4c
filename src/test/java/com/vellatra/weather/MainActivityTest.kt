package com.vellatra.weather

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.vellatra.weather.utils.DateUtil
import com.vellatra.weather.utils.Lunar

import java.util.Calendar

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun currentWeatherShowsTheCity() {
        val activity = launchMain().get()
        assertEquals("上海", activity.findViewById<TextView>(R.id.tvMain_address).text)
        assertEquals("多云", activity.findViewById<TextView>(R.id.tvMain_weather).text)
        assertEquals("良", activity.findViewById<TextView>(R.id.tvMain_du).text)
        assertEquals("12", activity.findViewById<TextView>(R.id.tvMain_a).text)
        assertEquals(R.mipmap.cloudy_overcast_cold,
            shadowOf(activity.findViewById<ImageView>(R.id.ivMain_weather).drawable).createdFromResId)
        assertEquals(DateUtil.getDate() + " " + DateUtil.getWeek() + " 农历" + Lunar(Calendar.getInstance()),
            activity.findViewById<TextView>(R.id.tvMain_data).text)
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.pbMain_loading).visibility)
    }
}
