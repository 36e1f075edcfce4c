/*
 * Checks four unrelated app features under Robolectric: the web page screen, the Polo screen, the
 * lunar date text and the pixel/dip conversions. Each test builds what it needs and asserts on the
 * result.
 */
package com.vellatra.weather

import android.webkit.WebView

import androidx.lifecycle.ViewModelProvider

import com.vellatra.weather.ui.PoloActivity
import com.vellatra.weather.ui.WebActivity
import com.vellatra.weather.ui.polo.PoloFragment
import com.vellatra.weather.ui.polo.PoloViewModel
import com.vellatra.weather.utils.Lunar

import java.util.GregorianCalendar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PagesTest {

    @Test
    fun webPageLoadsItsUrl() {
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
            .putExtra("url", "http://page.test/a")
        // setup() takes the activity through create, start and resume, so any loadUrl made in
        // those steps has already happened.
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        // The WebView shadow records the last URL given to loadUrl, so this checks that the "url"
        // extra was loaded unchanged.
        assertEquals("http://page.test/a", shadowOf(activity.findViewById<WebView>(R.id.wvWeb)).lastLoadedUrl)
    }

    @Test
    fun poloScreenHoldsItsFragment() {
        val activity = Robolectric.buildActivity(PoloActivity::class.java).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is PoloFragment)
        assertTrue(ViewModelProvider(activity).get(PoloViewModel::class.java) is PoloViewModel)
    }

    @Test
    fun lunarDates() {
        // GregorianCalendar months count from zero, so m - 1 lets each case be written as a plain
        // date; lunar(2025, 1, 29) is 29 January 2025.
        val lunar = { y: Int, m: Int, d: Int -> Lunar(GregorianCalendar(y, m - 1, d)).toString() }
        assertEquals("冬月初九", lunar(2026, 12, 17))
        assertEquals("正月初一", lunar(2025, 1, 29))
        // 1 January 2000 falls before that year's lunar new year, so it is named within the
        // previous lunar year's months.
        assertEquals("冬月廿五", lunar(2000, 1, 1))
        assertEquals("闰二月初一", lunar(2023, 3, 22))
        assertEquals("腊月三十", lunar(2024, 2, 9))
        assertEquals("正月初十", lunar(2024, 2, 19))
        assertEquals("六月二十", lunar(2024, 7, 25))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun pixelsAndDipsConvertByDensity() {
        val context = RuntimeEnvironment.getApplication()
        // The xhdpi qualifier gives a density of 2, so 20 px converts to 10 dip and 10 dip back to
        // 20 px, as exact floats.
        assertEquals(10f, context.px2dip(20f))
        assertEquals(20f, context.dip2px(10f))
    }
}
