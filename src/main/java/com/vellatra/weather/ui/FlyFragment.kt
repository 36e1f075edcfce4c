/*
 * Shows two lists built from one JSON weather response: life-suggestion rows and air-quality
 * stations. onActivityCreated seeds the suggestion list with placeholder rows, wraps both lists in
 * adapters and binds them to the two RecyclerViews. setData later parses the response, refills the
 * suggestion list in place and swaps in a new station list. Both lists are fragment fields, so
 * setData can run before or after the adapters exist. The strings given to newInstance are read
 * back into param1 and param2 in onCreate.
 */
package com.vellatra.weather.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.vellatra.weather.R
import com.vellatra.weather.adapter.FlyAdapter
import com.vellatra.weather.adapter.MainAdapter
import com.vellatra.weather.model.FlyData
import com.vellatra.weather.model.LifeData

import kotlinx.android.synthetic.main.fragment_fly.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [FlyFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FlyFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null


    /**
     * A val, so MainAdapter and setData always work on this same instance for the fragment's
     * lifetime.
     */
    private val life = ArrayList<LifeData>()
    /**
     * Replaced by a new list each time setData reaches the stations array; FlyAdapter is given the
     * current instance both when it is built and at the end of setData.
     */
    private var fly = ArrayList<FlyData>()
    /**
     * Both adapters stay null until onActivityCreated, which is why every use in setData goes
     * through a safe call.
     */
    private var mFlyAdapter :FlyAdapter?=null
    private var mMainAdapter :MainAdapter?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the fragment is created without newInstance; both params then
        // stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fly, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs before the adapters are built, so MainAdapter starts with either placeholder rows
        // or rows that an earlier setData already filled.
        initData()
        mMainAdapter = MainAdapter(activity!!,life)
        mFlyAdapter =FlyAdapter(activity!!, fly)


        // rvFly_ce shows the air stations through FlyAdapter; rvFly_s below shows the suggestions
        // through MainAdapter.
        rvFly_ce.layoutManager = LinearLayoutManager(activity!!)
        rvFly_ce.adapter = mFlyAdapter
        // With nested scrolling and focus turned off, this list neither scrolls on its own inside
        // a scrolling parent nor takes focus.
        rvFly_ce.isNestedScrollingEnabled = false
        rvFly_ce.isFocusable = false

        rvFly_s.layoutManager = LinearLayoutManager(activity!!)
        rvFly_s.adapter =mMainAdapter
        rvFly_s.isNestedScrollingEnabled = false
        rvFly_s.isFocusable = false
    }

    /**
     * Expects data.weather_now, data.life_suggestion and data.air_now, each with a non-empty
     * results array. Only element 0 of each is read. A missing key or an empty array throws
     * JSONException, which is logged, and the station list is left as it was. May be called before
     * onActivityCreated: the adapters are still null then, and the filled lists are picked up when
     * they are built.
     */
    fun setData(d: String)
    {
        try{
            val json = JSONObject(d)
            val data = json.getJSONObject("data")
            val weatherNow= data.getJSONObject("weather_now")
            val nowResults = weatherNow.getJSONArray("results")
            val nowResult = nowResults.getJSONObject(0)
            val now =nowResult.getJSONObject("now")
            val lifeSuggestion = data.getJSONObject("life_suggestion")
            val suggestionResults = lifeSuggestion.getJSONArray("results")
            val suggestionResult = suggestionResults.getJSONObject(0)
            val suggestion = suggestionResult.getJSONObject("suggestion")
            // Cleared in place rather than replaced, since MainAdapter may already hold this list. It
            // is told at once, so it still matches the list when a missing key throws below.
            life.clear()
            mMainAdapter?.notifyDataSetChanged()

            // Each row pairs an icon and a fixed label with the brief and details of one
            // suggestion key; a missing key or field throws JSONException and stops the fill
            // partway through.
            life.add(LifeData(R.mipmap.dressing,"穿衣",
                suggestion.getJSONObject("dressing").getString("brief"),
                suggestion.getJSONObject("dressing").getString("details")))
            life.add(LifeData(R.mipmap.comfortable,"舒适度",
                suggestion.getJSONObject("comfort").getString("brief"),
                suggestion.getJSONObject("comfort").getString("details")))
            life.add(LifeData(R.mipmap.car,"洗车",
                suggestion.getJSONObject("car_washing").getString("brief"),
                suggestion.getJSONObject("car_washing").getString("details")))
            life.add(LifeData(R.mipmap.motion,"运动",
                suggestion.getJSONObject("sport").getString("brief"),
                suggestion.getJSONObject("sport").getString("details")))
            life.add(LifeData(R.mipmap.ultravioletrays,"紫外线",
                suggestion.getJSONObject("uv").getString("brief"),
                suggestion.getJSONObject("uv").getString("details")))
            life.add(LifeData(R.mipmap.makeup,"化妆",
                suggestion.getJSONObject("makeup").getString("brief"),
                suggestion.getJSONObject("makeup").getString("details")))
            life.add(LifeData(R.mipmap.drying,"晾晒",
                suggestion.getJSONObject("airing").getString("brief"),
                suggestion.getJSONObject("airing").getString("details")))
            life.add(LifeData(R.mipmap.umbrella,"雨伞",
                suggestion.getJSONObject("umbrella").getString("brief"),
                suggestion.getJSONObject("umbrella").getString("details")))
            life.add(LifeData(R.mipmap.cold,"感冒",
                suggestion.getJSONObject("flu").getString("brief"),
                suggestion.getJSONObject("flu").getString("details")))
            life.add(LifeData(R.mipmap.traffic,"交通",
                suggestion.getJSONObject("traffic").getString("brief"),
                suggestion.getJSONObject("traffic").getString("details")))
            life.add(LifeData(R.mipmap.airconditioner,"空调开启",
                suggestion.getJSONObject("ac").getString("brief"),
                suggestion.getJSONObject("ac").getString("details")))
            life.add(LifeData(R.mipmap.shopping,"逛街",
                suggestion.getJSONObject("shopping").getString("brief"),
                suggestion.getJSONObject("shopping").getString("details")))
            life.add(LifeData(R.mipmap.date,"约会",
                suggestion.getJSONObject("dating").getString("brief"),
                suggestion.getJSONObject("dating").getString("details")))
            life.add(LifeData(R.mipmap.sunscreen,"防晒",
                suggestion.getJSONObject("sunscreen").getString("brief"),
                suggestion.getJSONObject("sunscreen").getString("details")))
         val airNow = data.getJSONObject("air_now")
            val airResults = airNow.getJSONArray("results")
            val airResult = airResults.getJSONObject(0)
            val air = airResult.getJSONObject("air")
            val stations = air.getJSONArray("stations")
            // A fresh list rather than a cleared one, so the loop fills a list the adapter does
            // not hold yet; it is handed over after the loop.
            fly= ArrayList()

               // Each station is parsed in its own try, so one bad entry is dropped and the rest
               // are kept. For example, with station A at aqi "58" and station B at aqi "-", toInt
               // throws NumberFormatException for B, and the list ends with A alone.
               for (i in 0 until stations.length())
               {
                   try {
                       val station = stations.getJSONObject(i)
                       val name = station.getString("station")
                       val pm25 = station.getString("pm25")
                       val aqi = station.getString("aqi")
                       // aqi is stored as an Int, while pm25 keeps the string from the JSON.
                       fly.add(FlyData(name,aqi.toInt(),pm25))
                   }
                   catch (e: Exception)
                   {
                       e.printStackTrace()
                   }
               }
            // Empties the list the adapter held, then points the adapter at the new fly, so the
            // old station rows are no longer shown.
            mFlyAdapter?.list?.clear()
            mFlyAdapter?.list =fly
            mFlyAdapter?.notifyDataSetChanged()


            // life is the same instance MainAdapter was built with, so this assignment leaves it
            // in place, and the notify shows the 14 new rows.
            mMainAdapter?.list=life
            mMainAdapter?.notifyDataSetChanged()

        }catch (e : JSONException)
        {
            e.printStackTrace()
        }
    }

    private fun initData() {
        // Placeholders go only into an empty list, so a second onActivityCreated, or a setData
        // that ran earlier, keeps the rows already there.
        if (life.isEmpty())
        {
            // Ten identical rows stand in until setData replaces them with real suggestions.
            life.add(LifeData(R.mipmap.tornado,"穿衣","冷",""))
            life.add(LifeData(R.mipmap.tornado,"穿衣","冷",""))
            life.add(LifeData(R.mipmap.tornado,"穿衣","冷",""))
            life.add(LifeData(R.mipmap.tornado,"穿衣","冷",""))
            life.add(LifeData(R.mipmap.tornado,"穿衣","冷",""))
            life.add(LifeData(R.mipmap.tornado,"穿衣","冷",""))
            life.add(LifeData(R.mipmap.tornado,"穿衣","冷",""))
            life.add(LifeData(R.mipmap.tornado,"穿衣","冷",""))
            life.add(LifeData(R.mipmap.tornado,"穿衣","冷",""))
            life.add(LifeData(R.mipmap.tornado,"穿衣","冷",""))

        }

    }

    companion object {

        /**
         * Stores both strings in the arguments Bundle, which the framework keeps when the fragment
         * is recreated, and onCreate reads them back.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FlyFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
