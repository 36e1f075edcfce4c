package com.vellatra.weather.model

/**
 * Equality, hashCode and copy() cover all three fields: title, num and e.
 */
data class FlyData(val title: String, val num: Int, val e: String)
