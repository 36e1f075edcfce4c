package com.vellatra.weather.model

/**
 * Equality, hashCode and copy() cover all three fields: title, num and pm25.
 */
data class FlyData(val title: String, val num: Int, val pm25: String)
