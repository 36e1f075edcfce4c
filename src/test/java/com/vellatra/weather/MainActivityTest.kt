/*
 * Robolectric tests for the main screen: the current weather and today's details, the life index
 * rows, the banner, the three tabs and recreation, the city drawer, the privacy dialog, the rate
 * button, the card, pressing back twice to exit, and the drawn sun path. Each test starts the
 * screen with launchMain and reads the views once the reply is shown. Small helpers read text by
 * id, click and then idle the main looper, and check that a click started WebActivity and return
 * its url extra.
 */
package com.vellatra.weather

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView

import com.vellatra.weather.adapter.MainAdapter
import com.vellatra.weather.model.LifeData
import com.vellatra.weather.ui.FlyFragment
import com.vellatra.weather.ui.LifeActivity
import com.vellatra.weather.ui.MainFragment
import com.vellatra.weather.ui.WeatherFragment
import com.vellatra.weather.ui.WebActivity
import com.vellatra.weather.utils.DateUtil
import com.vellatra.weather.utils.Lunar
import com.vellatra.weather.utils.ProtocolDialog
import com.vellatra.weather.utils.SPUtil
import com.vellatra.weather.views.DayView
import com.vellatra.weather.views.WheelChart

import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.clickOn(id: Int) {
        findViewById<View>(id).performClick()
        // Idling runs whatever the click posted to the main thread before the next assertion looks
        // at the views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.startedUrl(): String {
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        return intent.getStringExtra("url")!!
    }

    @Test
    fun currentWeatherShowsTheCityAndKeepsItForAnUnknownOne() {
        val activity = launchMain().get()
        assertEquals("上海", activity.text(R.id.tvMain_address))
        assertEquals("多云", activity.text(R.id.tvMain_weather))
        assertEquals("良", activity.text(R.id.tvMain_du))
        assertEquals("12", activity.text(R.id.tvMain_a))
        assertEquals(getWeather(4), shadowOf(activity.findViewById<ImageView>(R.id.ivMain_weather).drawable).createdFromResId)
        // The date line joins DateUtil's date and weekday with Lunar's month and day for the same
        // day, after the word 农历.
        assertEquals(DateUtil.getDate() + " " + DateUtil.getWeek() + " 农历" + Lunar(Calendar.getInstance()),
            activity.text(R.id.tvMain_data))
        val spinner = activity.findViewById<ProgressBar>(R.id.pbMain_loading)
        // The loading spinner is expected to be hidden once the first reply has been shown.
        assertEquals(View.GONE, spinner.visibility)

        // An unknown city is stored as the located one and announced with the same broadcast that
        // LocationService sends.
        SPUtil.put(activity, "N_Locality", "火星")
        activity.sendBroadcast(Intent("Main_Broadcast").putExtra("type", "now_location"))
        val slot = activity.findViewById<RecyclerView>(R.id.rvMain_city)
        // The located name still goes into the drawer's first slot, even though no weather is
        // found for it.
        waitUntil { slot.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvLayout_city).text == "火星" }
        waitUntil { spinner.visibility == View.GONE }
        // The headline keeps 上海, so a failed lookup leaves the current city on screen.
        assertEquals("上海", activity.text(R.id.tvMain_address))
    }

    @Test
    fun todayDetailsShowTheReply() {
        val activity = launchMain().get()
        assertEquals("10°C", activity.text(R.id.tvMain_tin))
        assertEquals("68%", activity.text(R.id.tvMain_shin))
        assertEquals("1021hpa", activity.text(R.id.tvMain_qin))
        assertEquals("16km", activity.text(R.id.tvMain_nengn))
        assertEquals("东北", activity.text(R.id.tvMain_zin))
        val life = (activity.findViewById<RecyclerView>(R.id.rvMain_s).adapter as MainAdapter).list
        assertEquals(14, life.size)
        assertEquals(LifeData(R.mipmap.dressing, "穿衣", "较冷", "建议着厚外套加毛衣等服装。"), life[0])
        assertEquals(LifeData(R.mipmap.traffic, "交通", "良好", "天气较好，路面干燥，交通顺畅。"), life[9])
        // mData holds the hourly points, and the first is expected at the current hour, written as
        // HH:00.
        val hours = activity.findViewById<WheelChart>(R.id.vMain_chart).mData!!
        assertEquals(12, hours.size)
        assertEquals(WheelChart.Entry(0, 0, SimpleDateFormat("HH:00").format(Date()), 12), hours[0])
    }

    @Test
    fun lifeRowOpensItsDetails() {
        val activity = launchMain().get()
        // Tapping a life row starts LifeActivity. Building that activity from the started intent
        // shows the toolbar title and the row's text.
        activity.findViewById<RecyclerView>(R.id.rvMain_s).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LifeActivity::class.java.name, intent.component!!.className)
        val life = Robolectric.buildActivity(LifeActivity::class.java, intent).setup().get()
        val toolbar = life.findViewById<Toolbar>(R.id.toolbar_life)
        assertEquals("今日生活指数", toolbar.title)
        assertEquals("白天天气晴好，早晚偏凉。", life.text(R.id.tvLife_content))
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(life.isFinishing)
    }

    @Test
    fun bannerOpensItsLinkAndCloses() {
        val activity = launchMain().get()
        val image = activity.findViewById<ImageView>(R.id.ivMain_ad)
        // The banner image loads later than the layout, so the test waits for the close button and
        // the drawable.
        waitUntil { activity.findViewById<View>(R.id.tvMain_close).visibility == View.VISIBLE && image.drawable != null }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvMain_ad).visibility)
        activity.clickOn(R.id.ivMain_ad)
        assertEquals(server.url.substringBefore("/weather") + "/page/banner.html", activity.startedUrl())
        activity.clickOn(R.id.tvMain_close)
        // Closing hides the image, its close button and its label together.
        for (id in listOf(R.id.ivMain_ad, R.id.tvMain_close, R.id.tvMain_ad)) {
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun backgroundImageLoads() {
        val activity = launchMain().get()
        waitUntil { activity.findViewById<ImageView>(R.id.ivMain_background).drawable != null }
    }

    @Test
    fun tabsShowTheirFragmentAndMarkTheChosenTab() {
        val controller = launchMain()
        val activity = controller.get()
        val tabs = listOf(
            listOf(R.id.lyList, R.id.ivList, R.id.tvList, R.mipmap.icon_click_prediction, R.mipmap.icon_unclicked_prediction),
            listOf(R.id.lyCollect, R.id.ivCollect, R.id.tvInformation, R.mipmap.icon_click_atmosphere, R.mipmap.icon_unclicked_atmosphere),
            listOf(R.id.lyMain, R.id.ivMain, R.id.tvMain, R.mipmap.icon_click_realtime, R.mipmap.icon_unclicked_realtime))
        val fragments = listOf(WeatherFragment::class.java, FlyFragment::class.java, MainFragment::class.java)
        for ((chosen, tab) in tabs.withIndex()) {
            activity.clickOn(tab[0])
            for ((i, other) in tabs.withIndex()) {
                val icon = shadowOf(activity.findViewById<ImageView>(other[1]).drawable).createdFromResId
                val colour = activity.findViewById<TextView>(other[2]).currentTextColor
                assertEquals(if (i == chosen) other[3] else other[4], icon)
                assertEquals(activity.getColor(if (i == chosen) R.color.colorAccent else R.color.text_black), colour)
                // The chosen tab's fragment is visible, and no other tab's fragment is.
                assertEquals(i == chosen, activity.supportFragmentManager.fragments.any { fragments[i].isInstance(it) && it.isVisible })
            }
        }

        // A rotation recreates the activity: one today screen shows, the one fed the reply.
        controller.recreate()
        val again = controller.get()
        waitUntil { again.text(R.id.tvMain_address).isNotEmpty() }
        // Exactly one visible fragment after recreation shows that restored and new fragments do
        // not both show.
        assertEquals(1, again.supportFragmentManager.fragments.count { it.isVisible })
        assertEquals("10°C", again.text(R.id.tvMain_tin))
    }

    @Test
    fun drawerLoadsDeletesAndAddsCitiesOnce() {
        val activity = launchMain().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.dwMain)
        // The settings icon opens the drawer that holds the city list.
        activity.clickOn(R.id.ivMain_setting)
        // Robolectric draws no frames, so the drawer's slide is stepped here.
        waitUntil { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.START) }

        activity.clickOn(R.id.tvMain_add_city)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The same 北京 result is delivered twice and must be added only once, so the drawer holds
        // two cities.
        repeat(2) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("city", "北京"))
        }
        val cities = activity.findViewById<RecyclerView>(R.id.rvMain_city)
        waitUntil { cities.findViewHolderForAdapterPosition(1) != null }
        assertEquals(2, cities.adapter!!.itemCount)

        tap(cities, 1)
        // Tapping 北京 is expected to show it in the headline and to close the drawer.
        waitUntil { drawer.computeScroll(); activity.text(R.id.tvMain_address) == "北京" && !drawer.isDrawerOpen(Gravity.START) }

        activity.clickOn(R.id.tvMain_edit_city)
        val delete = { position: Int ->
            cities.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.tvLayout_delete)
        }
        // In edit mode the first slot, where the located city goes, has no delete button, while
        // the others do.
        assertEquals(View.GONE, delete(0).visibility)
        assertEquals(View.VISIBLE, delete(1).visibility)
        // Clicking the hidden button on slot 0 must remove nothing. Otherwise slot 1 would no
        // longer exist for the next click.
        delete(0).performClick()
        delete(1).performClick()
        assertEquals(1, cities.adapter!!.itemCount)
        // Leaving edit mode hides the delete buttons again.
        activity.clickOn(R.id.tvMain_edit_city)
        assertEquals(View.GONE, delete(0).visibility)
    }

    @Test
    fun privacyTermsShowUntilAgreed() {
        // The dialog is looked up by its fragment tag, protocol, and is null once dismissed.
        val dialog = { activity: MainActivity ->
            activity.supportFragmentManager.findFragmentByTag("protocol") as ProtocolDialog?
        }
        var activity = launchMain(agreed = false).get()
        val shown = dialog(activity)!!
        // The terms page is loaded from the app's assets, and the asset is checked to hold privacy
        // text.
        assertEquals("file:///android_asset/private_data.html",
            shadowOf(shown.requireView().findViewById<WebView>(R.id.wvProtocol)).lastLoadedUrl)
        assertTrue(activity.assets.open("private_data.html").reader().readText().contains("隐私"))
        shown.requireView().findViewById<View>(R.id.btnProtocol_disagree).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dialog(activity))
        // Disagreeing stores nothing, so the default 0 is read back and the next launch shows the
        // dialog again.
        assertEquals("0", SPUtil.get(activity, "app_private_protocol", "0"))

        activity = launchMain(agreed = false).get()
        dialog(activity)!!.requireView().findViewById<View>(R.id.btnProtocol_agree).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(dialog(activity))
        // Agreeing stores 1 under app_private_protocol.
        assertEquals("1", SPUtil.get(activity, "app_private_protocol", "0"))

        activity = launchMain(agreed = false).get()
        // Once the terms are agreed, a fresh launch no longer shows the dialog, but lyMain_xie
        // still opens it on demand.
        assertNull(dialog(activity))
        activity.clickOn(R.id.lyMain_xie)
        assertTrue(dialog(activity)!!.isVisible)
    }

    @Test
    fun rateOpensTheMarketOrSaysItCannot() {
        val activity = launchMain().get()
        // checkActivities(true) makes starting an activity with no handler throw, as on a device,
        // which leads to the toast.
        shadowOf(activity.application).checkActivities(true)
        activity.clickOn(R.id.lyMain_good)
        assertEquals("无法启动应用市场", ShadowToast.getTextOfLatestToast())

        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vellatra.weather"))
        // Registering a handler for the market url lets the same click start it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "market"; name = "Market" }
        })
        activity.clickOn(R.id.lyMain_good)
        assertEquals(market.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun cardShowsOnlyWhenTheStateIsOn() {
        // With splash_state unset the card is hidden.
        assertEquals(View.GONE, launchMain().get().findViewById<View>(R.id.lyCard).visibility)
        val app = RuntimeEnvironment.getApplication()
        // The state is stored as a Boolean and the url as a String, the two types that SPUtil.put
        // keeps.
        SPUtil.put(app, "splash_state", true)
        SPUtil.put(app, "splash_state_url", "http://card.test/page")
        val activity = launchMain().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lyCard).visibility)
        activity.clickOn(R.id.lyCard)
        assertEquals("http://card.test/page", activity.startedUrl())
    }

    @Test
    fun backTwiceExits() {
        val activity = launchMain().get()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back press shows a toast and keeps the activity open, and a second press right
        // after finishes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(activity.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sunPathIsDrawn() {
        val activity = launchMain().get()
        // A depth-first search of the view tree for the first DayView.
        fun find(view: View): DayView? = view as? DayView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val day = find(activity.window.decorView)!!
        val bitmap = Bitmap.createBitmap(day.width, day.height, Bitmap.Config.ARGB_8888)
        day.draw(Canvas(bitmap))
        // The horizon is expected 52 px above the bottom, and the arc's radius is expected to be
        // half of the width less 84.
        val horizon = day.height - 52
        val radius = (day.width - 84) / 2
        val white = { x: Int, y: Int -> bitmap.getPixel(x, y) == Color.WHITE }
        assertTrue("horizon", white(2, horizon))
        // The dashed arc is checked at its top across a 30 px window, since the dashes leave gaps.
        assertTrue("dashed arc", (0 until 30).any { white(day.width / 2 - 15 + it, horizon - radius) })
        // Time labels are looked for below the horizon, at the left edge.
        assertTrue("times", (0 until 40).any { x -> (horizon + 10 until day.height).any { y -> white(x, y) } })
        // The sun is expected 40 degrees along the arc from its left end, drawn in orange.
        val sunX = day.width / 2 - (Math.cos(Math.toRadians(40.0)) * radius).toInt()
        val sunY = horizon - (Math.sin(Math.toRadians(40.0)) * radius).toInt()
        assertEquals("sun", Color.parseColor("#FF9800"), bitmap.getPixel(sunX, sunY))
    }
}
