/*
 * Robolectric tests for the forecast and air tabs and their custom charts: the week chart and its
 * article list, drag-and-snap paging in WeatherView and WheelChart, and the air stations' coloured
 * badges. Small helpers read a row by adapter position, the text of a TextView, and the fill
 * colour of a row's tvLayout_c badge. lay and drag drive a chart by hand at 320 by 300 pixels.
 */
package com.vellatra.weather

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vellatra.weather.adapter.FlyAdapter
import com.vellatra.weather.adapter.MainAdapter
import com.vellatra.weather.model.FlyData
import com.vellatra.weather.model.LifeData
import com.vellatra.weather.ui.WebActivity
import com.vellatra.weather.views.WeatherView
import com.vellatra.weather.views.WheelChart

import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForecastTest {

    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The badge is expected to be a GradientDrawable, and its solid colour is compared with GREEN,
     * YELLOW and RED.
     */
    private fun badge(row: View) = (row.findViewById<View>(R.id.tvLayout_c).background as GradientDrawable).color!!.defaultColor

    @Test
    fun forecastTabShowsTheWeekAndArticles() {
        val activity = launchMain().get()
        activity.findViewById<View>(R.id.lyList).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val week = activity.findViewById<WeatherView>(R.id.vWeather_chart).list
        assertEquals(7, week.size)
        // The first day is expected to carry today's date as MM-dd and the reply's values for that
        // day.
        assertEquals(WeatherView.WeatherData(SimpleDateFormat("MM-dd").format(Date()), getWeather(4), getWeather(9),
            14, 8, "东北", "3级"), week[0])

        val articles = activity.findViewById<RecyclerView>(R.id.rvWeather)
        // Articles can arrive after the layout, so the test waits until both rows exist and row 0
        // has a holder.
        waitUntil { articles.adapter!!.itemCount == 2 && articles.findViewHolderForAdapterPosition(0) != null }
        assertEquals("冬季出行防寒指南", articles.row(0).text(R.id.tvLayout_title))
        assertEquals("寒潮来临，出门记得添衣保暖。", articles.row(0).text(R.id.tvLayout_content))
        articles.row(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        // The article url is expected to be the server's base, everything before /weather, plus
        // the page path.
        assertEquals(server.url.substringBefore("/weather") + "/page/article-1.html", intent.getStringExtra("url"))
    }

    private fun View.lay() {
        measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY))
        layout(0, 0, 320, 300)
    }

    private fun View.drag(from: Float, to: Float): Int {
        // A down, a move and an up at the same height make a horizontal drag. Idling for a second
        // and then computeScroll lets a fling or snap finish, so scrollX is final.
        onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10f, 0))
        onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 10f, 0))
        onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        computeScroll()
        return scrollX
    }

    @Test
    fun weekChartDragsAndSnapsToWholePages() {
        val chart = WeatherView(RuntimeEnvironment.getApplication())
        chart.lay()
        // A drag to the right at the start stays at 0. A 100 px drag to the left snaps back to 0,
        // and a 200 px drag turns one 320 px page.
        assertEquals(0, chart.drag(100f, 200f))
        assertEquals(0, chart.drag(300f, 200f))
        assertEquals(320, chart.drag(300f, 100f))
        // Seven columns end at 1821: the snap stops at the last column, not on the next page.
        assertEquals(1501, chart.drag(300f, -2000f))
        chart.list = ArrayList(List(10) { WeatherView.WeatherData("", 0, 0, 0, 0, "", "") })
        chart.lay()
        // With ten columns the content is wider, and a long drag is expected to stop at 2240,
        // seven widths of 320.
        assertEquals(2240, chart.drag(300f, -3000f))
    }

    @Test
    fun hourChartReachesEntriesSetAfterLayout() {
        val chart = WheelChart(RuntimeEnvironment.getApplication())
        val entries = { n: Int -> ArrayList(List(n) { WheelChart.Entry(0, 0, "", it) }) }
        chart.setData(entries(12))
        chart.lay()
        // Data is set once before layout and again after, to check that the scroll range follows
        // the second, larger set.
        chart.setData(entries(24))
        chart.lay()
        // 24 entries 38 px apart, plus 20, less the view's width.
        assertEquals(24 * 38 + 20 - 320, chart.drag(300f, -3000f))
    }

    @Test
    fun airTabListsStationsOnBadges() {
        val activity = launchMain().get()
        activity.findViewById<View>(R.id.lyCollect).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val stations = activity.findViewById<RecyclerView>(R.id.rvFly_ce)
        // Row 0 is a title row, so four rows hold three stations.
        assertEquals(4, stations.adapter!!.itemCount)
        assertEquals("监测站点", stations.row(0).text(R.id.tvLayout_title))
        // The title row's badge is a plain ColorDrawable of colour 0, with no coloured
        // GradientDrawable.
        assertEquals(0, (stations.row(0).findViewById<View>(R.id.tvLayout_c).background as ColorDrawable).color)
        assertEquals("浦东川沙", stations.row(1).text(R.id.tvLayout_title))
        assertEquals("56", stations.row(1).text(R.id.tvLayout_c))
        assertEquals("38", stations.row(1).text(R.id.tvLayout_e))
        assertEquals(listOf(GREEN, YELLOW, RED), (1..3).map { badge(stations.row(it)) })
        val life = (activity.findViewById<RecyclerView>(R.id.rvFly_s).adapter as MainAdapter).list
        assertEquals(14, life.size)
        assertEquals(LifeData(R.mipmap.traffic, "交通", "良好", "天气较好，路面干燥，交通顺畅。"), life[9])
    }

    @Test
    fun airBadgeBandsMeetAtTheirEdges() {
        val context = RuntimeEnvironment.getApplication()
        // The values sit on each band's edges: 0 and 60 are expected green, 61 and 80 yellow, and
        // 81 and -1 red.
        val values = listOf(0, 60, 61, 80, 81, -1)
        val adapter = FlyAdapter(context, ArrayList(values.map { FlyData("站", it, "1") }))
        val colours = values.indices.map {
            val holder = adapter.createViewHolder(FrameLayout(context), 0)
            // Positions are shifted by one, since position 0 is the title row seen in the air tab.
            adapter.bindViewHolder(holder, it + 1)
            badge(holder.itemView)
        }
        assertEquals(listOf(GREEN, GREEN, YELLOW, YELLOW, RED, RED), colours)
    }

    companion object {
        private const val GREEN = 0xFF2E7D32.toInt()
        private const val YELLOW = 0xFFF9A825.toInt()
        private const val RED = 0xFFC62828.toInt()
    }
}
