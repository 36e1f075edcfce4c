package com.vellatra.weather.ui

import android.content.Context

import net.sourceforge.pinyin4j.PinyinHelper

import org.json.JSONObject

/**
 * The city data behind CityActivity: the provinces with their cities, and the initial letter a
 * city is sorted and grouped under.
 */
class CityUtil {
    /**
     * Province (or municipality) → its cities, from assets/province.json.
     */
    val mCitisDatasMap = HashMap<String, List<String>>()

    fun getAreaInfo(context: Context) {
        val text = context.assets.open("province.json").bufferedReader().use { it.readText() }
        val json = JSONObject(text)
        for (province in json.keys()) {
            val cities = json.getJSONArray(province)
            mCitisDatasMap[province] = List(cities.length()) { cities.getString(it) }
        }
    }

    /**
     * The upper-case initial of the name's pinyin, e.g. 北京 → B; a name that does not start with
     * a Chinese character gives its own first letter.
     */
    fun getAlphabet(name: String): String {
        val pinyin = PinyinHelper.toHanyuPinyinStringArray(name[0])?.firstOrNull() ?: name
        return pinyin.substring(0, 1).uppercase()
    }
}
