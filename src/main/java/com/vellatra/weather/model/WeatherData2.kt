/*
 * Immutable nine-field record compared by value; even isapp, isshare and time are plain strings.
 */
package com.vellatra.weather.model

data class WeatherData2(val imgurl: String, val title: String, val typename: String, val summary: String,
                        val adstype: String, val isapp: String, val linkurl: String, val isshare: String, val time: String)
