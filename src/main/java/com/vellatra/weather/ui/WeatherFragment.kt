package com.vellatra.weather.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vellatra.weather.R
import com.vellatra.weather.adapter.WeatherAdapter
import com.vellatra.weather.getWeather
import com.vellatra.weather.model.WeatherData2
import com.vellatra.weather.views.WeatherView
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [WeatherFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WeatherFragment:Fragment() {
	private var param1:String? = null
	private var param2:String? = null
	private var list:ArrayList<WeatherView.WeatherData> = ArrayList()
	private var articles:ArrayList<WeatherData2> = ArrayList()
	private var mAdapter:WeatherAdapter? = null
	override fun onCreate(savedInstanceState:Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let {
			param1 = it.getString(ARG_PARAM1)
			param2 = it.getString(ARG_PARAM2)
		}
	}

	override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View? {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_weather, container, false)
	}

	override fun onActivityCreated(savedInstanceState:Bundle?) {
		super.onActivityCreated(savedInstanceState)
		initData()
		// The chart shows the week setData stored, or the placeholder week until it comes.
		view!!.findViewById<WeatherView>(R.id.vWeather_chart)?.list = list
		mAdapter = WeatherAdapter(requireActivity(), articles)
		view!!.findViewById<RecyclerView>(R.id.rvWeather)!!.layoutManager = LinearLayoutManager(requireActivity())
		// The list neither handles nested scrolling nor takes focus by itself.
		view!!.findViewById<RecyclerView>(R.id.rvWeather)!!.isNestedScrollingEnabled = false
		view!!.findViewById<RecyclerView>(R.id.rvWeather)!!.isFocusable = false
		view!!.findViewById<RecyclerView>(R.id.rvWeather)!!.adapter = mAdapter
	}

	/**
	 * May be called before the view exists: the list is kept for onActivityCreated.
	 * It expects weather_daily.results[0].daily to be an
	 * array. Codes and temperatures arrive as strings and must parse as Int. A "yyyy-MM-dd" date
	 * keeps "MM-dd", and the wind scale gets a unit suffix.
	 */
	fun setData(d:JSONObject) {
		val daily = d.getJSONObject("weather_daily")
		val results = daily.getJSONArray("results")
		val days = results.getJSONObject(0).optJSONArray("daily")
		// A new list is built each time rather than clearing the one already passed to the chart.
		this.list = ArrayList()
		for (i in 0 until days.length()) {
			val day = days.getJSONObject(i)
			list.add(WeatherView.WeatherData(day.getString("date").substring(5), getWeather(day.getString("code_day").toInt()), getWeather(day.getString("code_night").toInt()), day.getString("high").toInt(), day.getString("low").toInt(), day.getString("wind_direction"), day.getString("wind_scale") + "级"))
		}
		view?.findViewById<WeatherView>(R.id.vWeather_chart)?.list = list
	}

	/**
	 * Every field is required; a missing key throws after articles was cleared, leaving it partly
	 * filled. Before onActivityCreated the adapter is null, so only articles is filled.
	 */
	fun setList(jsonObject:JSONObject) {
		val jsonArray = jsonObject.getJSONArray("data")
		this.articles.clear()
		for (i in 0 until jsonArray.length()) {
			val article = jsonArray.getJSONObject(i)
			articles.add(WeatherData2(article.getString("imgurl"), article.getString("title"), article.getString("typename"), article.getString("summery"), article.getString("adstype"), article.getString("isapp"), article.getString("linkurl"), article.getString("isshare"), article.getString("time")))
		}
		mAdapter?.list = articles
		mAdapter?.notifyDataSetChanged()
	}

	private fun initData() {
		// Placeholder seven-day data shown until setData supplies real values.
		if (list.isEmpty()) {
			list.add(WeatherView.WeatherData("周一", R.mipmap.sunny_fair_hot, R.mipmap.windy, 22, 15, "西北风", "四级"))
			list.add(WeatherView.WeatherData("周二", R.mipmap.sand, R.mipmap.partlycloudy_mostlycloudy_2, 24, 18, "西北风", "三级"))
			list.add(WeatherView.WeatherData("周三", R.mipmap.sunny_fair_hot, R.mipmap.moderaterain, 28, 18, "东北风", "二级"))
			list.add(WeatherView.WeatherData("周四", R.mipmap.sunny_fair_hot, R.mipmap.moderatesnow, 22, 10, "西北风", "一级"))
			list.add(WeatherView.WeatherData("周五", R.mipmap.sunny_fair_hot, R.mipmap.partlycloudy_mostlycloudy_2, 28, 15, "西北风", "六级"))
			list.add(WeatherView.WeatherData("周六", R.mipmap.sunny_fair_hot, R.mipmap.partlycloudy_mostlycloudy_2, 12, 10, "东南风", "八级"))
			list.add(WeatherView.WeatherData("周日", R.mipmap.sunny_fair_hot, R.mipmap.partlycloudy_mostlycloudy_2, 24, 19, "西北风", "七级"))
		}
	}

	companion object {
		/**
		 * Use this factory method to create a new instance of
		 * this fragment using the provided parameters.
		 *
		 * @param param1 Parameter 1.
		 * @param param2 Parameter 2.
		 * @return A new instance of fragment WeatherFragment.
		 */
		@JvmStatic
		fun newInstance(param1:String, param2:String) =
				WeatherFragment().apply {
					// Stored as arguments so the values survive fragment recreation; onCreate
					// reads them back.
					arguments = Bundle().apply {
						putString(ARG_PARAM1, param1)
						putString(ARG_PARAM2, param2)
					}
				}
	}
}
