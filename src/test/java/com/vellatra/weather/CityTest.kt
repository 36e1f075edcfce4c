/*
 * Robolectric tests for picking a city: from the main screen's drawer, from the hot list, from the
 * located city, and from the full list, which is grouped by initial under sticky headers and
 * filtered by a search box. picked() checks what every successful choice must leave behind: a
 * finishing activity, an OK result carrying the city, and the city and area stored in settings.
 */
package com.vellatra.weather

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vellatra.weather.ui.CityActivity
import com.vellatra.weather.utils.SPUtil
import com.vellatra.weather.views.stick.AnimalsAdapter
import com.vellatra.weather.views.stick.StickyRecyclerHeadersAdapter
import com.vellatra.weather.views.stick.StickyRecyclerHeadersDecoration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun city(): CityActivity {
        val activity = Robolectric.buildActivity(CityActivity::class.java).setup().get()
        // Idling the main looper lets anything posted during setup run before the views are read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun picked(activity: Activity, city: String, area: String) {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(city, shadowOf(activity).resultIntent.getStringExtra("city"))
        // The pick is saved under Address_Locality and Address_AdminArea. These keys are separate
        // from N_Locality and N_Area, which LocationService writes.
        assertEquals(city, SPUtil.get(app, "Address_Locality", ""))
        assertEquals(area, SPUtil.get(app, "Address_AdminArea", ""))
    }

    @Test
    fun pickedCityJoinsTheDrawerOnce() {
        val main = launchMain().get()
        main.findViewById<View>(R.id.tvMain_add_city).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // Building CityActivity from the intent that the main screen started lets its result be
        // handed back through receiveResult.
        val activity = Robolectric.buildActivity(CityActivity::class.java, request.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        tap(activity.findViewById(R.id.rvAddress), 0)
        // Row 0 of the full list is expected to be 澳门, with 澳门特别行政区 as its area.
        picked(activity, "澳门", "澳门特别行政区")

        // The same result is delivered twice to check that a city already in the drawer is not
        // added again, so the list stays 上海 then 澳门.
        repeat(2) { shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).resultIntent) }
        val cities = main.findViewById<RecyclerView>(R.id.rvMain_city)
        assertEquals(listOf("上海", "澳门"), (cities.adapter as com.vellatra.weather.adapter.MainCityAdapter).list)
    }

    @Test
    fun hotAndLocatedCitiesArePicked() {
        var activity = city()
        // Before any location is stored the label reads 定位中..., and tapping it picks nothing.
        assertEquals("定位中...", activity.findViewById<TextView>(R.id.tvAddress_now).text)
        activity.findViewById<View>(R.id.tvAddress_now).performClick()
        assertFalse(activity.isFinishing)
        // The hot city at index 4 is expected to be 广州, in 广东省.
        tap(activity.findViewById(R.id.rvAddress_hot), 4)
        picked(activity, "广州", "广东省")

        // This stores what LocationService would store. A newly built activity then makes the
        // label pick that city.
        SPUtil.put(app, "N_Locality", "杭州市")
        SPUtil.put(app, "N_Area", "浙江省")
        activity = city()
        activity.findViewById<View>(R.id.tvAddress_now).performClick()
        picked(activity, "杭州市", "浙江省")
    }

    @Test
    fun listIsGroupedByInitialAndSearchedInChinese() {
        val activity = city()
        val list = activity.findViewById<RecyclerView>(R.id.rvAddress)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as AnimalsAdapter<RecyclerView.ViewHolder>
        val headers = adapter as StickyRecyclerHeadersAdapter<*>
        val all = activity.resources.getStringArray(R.array.countries).toList()
        assertEquals(all.sorted(), (0 until adapter.itemCount).map { adapter.getItem(it) }.sorted())
        // Header ids are read as character codes, so ids already in sorted order mean the rows are
        // in initial order.
        val initials = (0 until adapter.itemCount).map { headers.getHeaderId(it).toInt().toChar() }
        assertEquals(initials.sorted(), initials)
        val beijing = (0 until adapter.itemCount).first { adapter.getItem(it) == "北京" }
        assertEquals('B', initials[beijing])
        // Only the first row of a group makes room for its header (rows 1 to 3 all start with B).
        for (top in listOf(0, 2)) {
            list.scrollToPosition(top)
            shadowOf(Looper.getMainLooper()).idle()
            for (child in (0 until list.childCount).map { list.getChildAt(it) }) {
                val position = list.getChildAdapterPosition(child)
                val opensGroup = position == 0 || initials[position] != initials[position - 1]
                // getTopDecorationHeight is the outRect.top that getItemOffsets set, so only a row
                // that opens a group has a gap.
                assertEquals(opensGroup, list.layoutManager!!.getTopDecorationHeight(child) > 0)
            }
        }
        // Scrolled into the B group, its header stays pinned at the top.
        list.draw(Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888)))
        // Drawing the list ran onDrawOver, which filled headerRects for the rows now on screen.
        val first = list.getChildAt(0)
        val pinned = (list.getItemDecorationAt(0) as StickyRecyclerHeadersDecoration<*>).headerRects[list.getChildAdapterPosition(first)]!!
        // After scrolling to row 2, the first visible row's own header would start above the list,
        // yet it is drawn at the top.
        assertTrue(first.top - pinned.height() < 0)
        assertEquals(0, pinned.top)

        val search = activity.findViewById<EditText>(R.id.etAddress_search)
        val shown = { (0 until adapter.itemCount).map { adapter.getItem(it) }.toSet() }
        search.setText("州")
        assertEquals(all.filter { it.contains("州") }.toSet(), shown())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rvAddress_hot).visibility)
        search.setText("guangzhou")
        // Search matches only the Chinese names, so a pinyin query finds nothing.
        assertEquals(emptySet<String>(), shown())
        search.setText("")
        assertEquals(all.toSet(), shown())
        // Clearing the search brings back every city and shows the hot list again.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rvAddress_hot).visibility)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
