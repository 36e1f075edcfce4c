package com.vellatra.weather.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Today's date and weekday in Chinese, e.g. 12月17日 and 星期四.
 */
object DateUtil {

    fun getDate(): String {
        return SimpleDateFormat("M月d日", Locale.CHINA).format(Date())
    }

    fun getWeek(): String {
        return SimpleDateFormat("EEEE", Locale.CHINA).format(Date())
    }
}
