/*
 * Shows a weather screen: current conditions, fourteen life-suggestion rows, an hourly temperature
 * chart and an optional banner ad. onActivityCreated first fills placeholder data through
 * initData, then builds the MainAdapter over the life list and hands list to the WheelChart. Later
 * the host passes in data: setData takes a JSON response string and setBannerAD takes a JSON
 * object, and both write straight into the views that already exist. The fragment owns both lists
 * and changes them in place, so the adapter keeps working on the same life object. setData and
 * setBannerAD both call requireView, so they must only run once onCreateView has returned a view.
 */
package com.vellatra.weather.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.vellatra.weather.R
import com.vellatra.weather.adapter.MainAdapter
import com.vellatra.weather.model.LifeData
import com.vellatra.weather.views.WheelChart

import org.json.JSONException
import org.json.JSONObject

/**
 * Bundle keys under which newInstance stores its two string arguments and onCreate reads them
 * back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [MainFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MainFragment : Fragment() {

    /**
     * Copied from the arguments in onCreate; they stay null when the fragment was created without
     * arguments.
     */
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Hourly chart points. initData fills them with placeholder hours, and setData replaces them
     * with the "weather_hourly" entries.
     */
    private val list = ArrayList<WheelChart.Entry>()
    /**
     * Life-suggestion rows shown by mAdapter. The same list object is given to the adapter in
     * onActivityCreated and set on it again in setData.
     */
    private val life = ArrayList<LifeData>()

    /**
     * Null until onActivityCreated runs. If setData is called before that, it still rebuilds life,
     * but the ?. calls notify no adapter.
     */
    private var mAdapter: MainAdapter? = null
    /**
     * Set by setBannerAD from the first banner's "linkurl"; the ad click does nothing while this
     * is null.
     */
    private var linkUrl : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Passing false leaves attaching the inflated view to the fragment manager rather than adding
     * it to container here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * Expects a "data" object holding "weather_now", "life_suggestion" and "weather_hourly", and
     * takes element 0 of each one's "results" array. A missing key or input that is not JSON
     * throws JSONException out of the method, and any views already updated keep their new values.
     */
    @SuppressLint("SetTextI18n")
    @Throws(JSONException::class)
    fun setData(d:String){
        val json = JSONObject(d).getJSONObject("data")
        val now = json.getJSONObject("weather_now").getJSONArray("results").getJSONObject(0).getJSONObject("now")
        val su = json.getJSONObject("life_suggestion").getJSONArray("results").getJSONObject(0).getJSONObject("suggestion")
        val ho = json.getJSONObject("weather_hourly").getJSONArray("results").getJSONObject(0).getJSONArray("hourly")

        // Values are shown as received with a unit appended, so a feels_like of "12" becomes
        // "12°C"; nothing is parsed as a number here.
        requireView().findViewById<TextView>(R.id.tvMain_tin).text = "${now.getString("feels_like")}°C"
        requireView().findViewById<TextView>(R.id.tvMain_shin).text = "${now.getString("humidity")}%"
        requireView().findViewById<TextView>(R.id.tvMain_qin).text = "${now.getString("pressure")}hpa"
        requireView().findViewById<TextView>(R.id.tvMain_nengn).text = "${now.getString("visibility")}km"
        requireView().findViewById<TextView>(R.id.tvMain_zin).text = now.getString("wind_direction")

        // Rows are rebuilt in the same order and with the same icons and titles as the
        // placeholders in initData. A missing suggestion key throws partway through, leaving life
        // partly filled; the adapter is told of the clear at once, so it still matches the list.
        life.clear()
        mAdapter?.notifyDataSetChanged()
        val dr = su.getJSONObject("dressing").getString("brief")
        val dd = su.getJSONObject("dressing").getString("details")
        life.add(LifeData(R.mipmap.dressing,"穿衣",dr,dd))
        val cr = su.getJSONObject("comfort").getString("brief")
        val cd = su.getJSONObject("comfort").getString("details")
        life.add(LifeData(R.mipmap.comfortable,"舒适度",cr,cd))
        val car = su.getJSONObject("car_washing").getString("brief")
        val card = su.getJSONObject("car_washing").getString("details")
        life.add(LifeData(R.mipmap.car,"洗车",car,card))
        val sr = su.getJSONObject("sport").getString("brief")
        val sd = su.getJSONObject("sport").getString("details")
        life.add(LifeData(R.mipmap.motion,"运动",sr,sd))
        val ur = su.getJSONObject("uv").getString("brief")
        val ud = su.getJSONObject("uv").getString("details")
        life.add(LifeData(R.mipmap.ultravioletrays,"紫外线",ur,ud))
        val mr = su.getJSONObject("makeup").getString("brief")
        val md = su.getJSONObject("makeup").getString("details")
        life.add(LifeData(R.mipmap.makeup,"化妆",mr,md))
        val ar = su.getJSONObject("airing").getString("brief")
        val ad = su.getJSONObject("airing").getString("details")
        life.add(LifeData(R.mipmap.drying,"晾晒",ar,ad))
        val ur1 = su.getJSONObject("umbrella").getString("brief")
        val ud1 = su.getJSONObject("umbrella").getString("details")
        life.add(LifeData(R.mipmap.umbrella,"雨伞",ur1,ud1))
        val fr = su.getJSONObject("flu").getString("brief")
        val fd= su.getJSONObject("flu").getString("details")
        life.add(LifeData(R.mipmap.cold,"感冒",fr,fd))
        val tr = su.getJSONObject("traffic").getString("brief")
        val td = su.getJSONObject("traffic").getString("details")
        life.add(LifeData(R.mipmap.traffic,"交通",tr,td))
        val ar1 = su.getJSONObject("ac").getString("brief")
        val ad1 = su.getJSONObject("ac").getString("details")
        life.add(LifeData(R.mipmap.airconditioner,"空调开启",ar1,ad1))
        val sr1 = su.getJSONObject("shopping").getString("brief")
        val sd1 = su.getJSONObject("shopping").getString("details")
        life.add(LifeData(R.mipmap.shopping,"逛街",sr1,sd1))
        val dr2 = su.getJSONObject("dating").getString("brief")
        val dd2 = su.getJSONObject("dating").getString("details")
        life.add(LifeData(R.mipmap.date,"约会",dr2,dd2))
        val sr2 = su.getJSONObject("sunscreen").getString("brief")
        val sd2 = su.getJSONObject("sunscreen").getString("details")
        life.add(LifeData(R.mipmap.sunscreen,"防晒",sr2,sd2))
        // Points the adapter at life again (the same list it already holds); the notify then
        // redraws all fourteen rebuilt rows.
        mAdapter?.list = life
        mAdapter?.notifyDataSetChanged()

        list.clear()
        // One chart entry is made for each hourly element, kept in array order.
        val length = ho.length()
        for (i in 0 until length){
            // "time" is an ISO timestamp; characters 11..16 hold HH:mm
            val time = ho.getJSONObject(i).getString("time").subSequence(11,16).toString()
            // A temperature that is not a whole number, such as "8.5", makes toInt throw
            // NumberFormatException.
            val temperature = ho.getJSONObject(i).getString("temperature").toInt()

            // The first two Entry arguments are 0 here, just as in initData.
            list.add(WheelChart.Entry(0, 0, time, temperature))
        }
        // Hands the rebuilt list to the chart so it draws the new hours.
        requireView().findViewById<WheelChart>(R.id.vMain_chart).setData(list)

    }

    /**
     * initData must run before the adapter and chart are bound, so both show placeholder content
     * until setData arrives.
     */
    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initData()
        mAdapter = MainAdapter(activity!!, life)
        requireView().findViewById<RecyclerView>(R.id.rvMain_s).layoutManager = LinearLayoutManager(activity!!)
        requireView().findViewById<RecyclerView>(R.id.rvMain_s).adapter = mAdapter
        // Turns off nested scrolling so the list does not scroll apart from an enclosing scrolling
        // parent.
        requireView().findViewById<RecyclerView>(R.id.rvMain_s).isNestedScrollingEnabled = false

        requireView().findViewById<WheelChart>(R.id.vMain_chart).setData(list)

        // Opens WebActivity with the banner link under the "url" extra. Until setBannerAD supplies
        // a link, taps are ignored.
        requireView().findViewById<ImageView>(R.id.ivMain_ad).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                linkUrl?.let{
                       val intent = Intent(activity, WebActivity::class.java)
                    intent.putExtra("url",it)
                    startActivity(intent)
                }
            }
        })
        // Hides the banner image and both of its text views. setBannerAD sets only the two text
        // views back to VISIBLE.
        requireView().findViewById<TextView>(R.id.tvMain_close).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<TextView>(R.id.tvMain_close).visibility=View.GONE
                requireView().findViewById<ImageView>(R.id.ivMain_ad).visibility=View.GONE
                requireView().findViewById<TextView>(R.id.tvMain_ad).visibility=View.GONE
            }
        })

    }

    /**
     * Each list is filled only when it is empty, so running this again after setData keeps the
     * loaded data. The placeholder life rows use the same icons and titles as setData, with empty
     * brief and details strings, so the row order stays the same once real data arrives.
     */
    private fun initData() {
        if (list.isEmpty()) {
            list.add(WheelChart.Entry(0, 0, "11:00", 8))
            list.add(WheelChart.Entry(0, 0, "12:00", 2))
            list.add(WheelChart.Entry(0, 0, "13:00", 4))
            list.add(WheelChart.Entry(0, 0, "14:00", 1))
            list.add(WheelChart.Entry(0, 0, "15:00", 7))
            list.add(WheelChart.Entry(0, 0, "17:00", 4))
            list.add(WheelChart.Entry(0, 0, "18:00", 5))
            list.add(WheelChart.Entry(0, 0, "19:00", 6))
            list.add(WheelChart.Entry(0, 0, "20:00", 1))
            list.add(WheelChart.Entry(0, 0, "21:00", 8))
            list.add(WheelChart.Entry(0, 0, "22:00", 2))
            list.add(WheelChart.Entry(0, 0, "23:00", 9))
            list.add(WheelChart.Entry(0, 0, "00:00", 3))
        }
        if (life.isEmpty()){
            life.add(LifeData(R.mipmap.dressing,"穿衣","",""))
            life.add(LifeData(R.mipmap.comfortable,"舒适度","",""))
            life.add(LifeData(R.mipmap.car,"洗车","",""))
            life.add(LifeData(R.mipmap.motion,"运动","",""))
            life.add(LifeData(R.mipmap.ultravioletrays,"紫外线","",""))
            life.add(LifeData(R.mipmap.makeup,"化妆","",""))
            life.add(LifeData(R.mipmap.drying,"晾晒","",""))
            life.add(LifeData(R.mipmap.umbrella,"雨伞","",""))
            life.add(LifeData(R.mipmap.cold,"感冒","",""))
            life.add(LifeData(R.mipmap.traffic,"交通","",""))
            life.add(LifeData(R.mipmap.airconditioner,"空调开启","",""))
            life.add(LifeData(R.mipmap.shopping,"逛街","",""))
            life.add(LifeData(R.mipmap.date,"约会","",""))
            life.add(LifeData(R.mipmap.sunscreen,"防晒","",""))
        }
    }

    /**
     * Reads "success" first; if it is false, or if "data" is an empty array, nothing changes.
     * Otherwise only element 0 is used: its "linkurl" becomes the click target, and Glide loads
     * its "imgurl", center-cropped, into the banner image.
     */
    @SuppressLint("SetTextI18n")
    @Throws(JSONException::class)
    fun setBannerAD(jsonObject:JSONObject){
        val success = jsonObject.getBoolean("success")
        if (success){
            val data = jsonObject.getJSONArray("data")
           if(data.length()>0){
               val obj = data.getJSONObject(0)
                linkUrl = obj.getString("linkurl")
               Glide.with(activity!!)
                   .load(obj.getString("imgurl"))
                   .apply(RequestOptions.centerCropTransform())
                   .into(requireView().findViewById<ImageView>(R.id.ivMain_ad))

               requireView().findViewById<TextView>(R.id.tvMain_close).visibility=View.VISIBLE
               requireView().findViewById<TextView>(R.id.tvMain_ad).visibility=View.VISIBLE
            }
        }
    }

    override fun onDetach() {
        super.onDetach()

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MainFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MainFragment().apply {
                // newInstance stores both strings in the arguments bundle, which the fragment
                // manager keeps when it recreates the fragment, so onCreate can read them again.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
