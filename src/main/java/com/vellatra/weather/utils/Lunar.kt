/*
 * Converts a Gregorian date to its Chinese lunar month and day by counting whole days from a fixed
 * base date and walking a table with one entry per year. The constructor takes off whole lunar
 * years, then months, putting a leap month after the ordinary month of the same number. It leaves
 * month, day and leap set for toString, which writes them in Chinese numerals. monthDays, leapDays
 * and yearDays all read the same table entry for a year, so the year loop and the month loop agree
 * on lengths.
 */
package com.vellatra.weather.utils

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * The Chinese lunar month and day of a date from 1900-01-31 (正月初一 of 1900) to the end of 2049,
 * e.g. 冬月初九; a leap month is named with 闰.
 */
class Lunar(cal: Calendar) {
    private var month = 1
    private var day = 1
    private var leap = false

    init {
        val utc = TimeZone.getTimeZone("UTC")
        // Both calendars are in UTC with every field cleared, so only year, month and day count.
        // Their millisecond difference then divides evenly by 86400000 into whole days, with no
        // daylight shift to leave a remainder.
        val base = GregorianCalendar(utc).apply { clear(); set(1900, 0, 31) }
        val date = GregorianCalendar(utc).apply {
            clear()
            set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        }
        // Days since the base date: 1900-01-31 itself gives 0, which ends as day 1 of month 1.
        var offset = ((date.timeInMillis - base.timeInMillis) / 86400000L).toInt()
        var year = 1900
        while (offset >= yearDays(year)) {
            offset -= yearDays(year)
            year++
        }
        // The low four bits give the leap month's number. 0 means no leap month, and since month
        // starts at 1 it never matches.
        val leapMonth = LUNAR_INFO[year - 1900] and 0xf
        while (true) {
            val days = if (leap) leapDays(year) else monthDays(year, month)
            if (offset < days) break
            offset -= days
            // The leap month follows the ordinary month of the same number.
            if (!leap && month == leapMonth) {
                leap = true
            } else {
                leap = false
                month++
            }
        }
        // offset is now the zero-based day within the found month, so one is added.
        day = offset + 1
    }

    override fun toString(): String {
        val dayName = when (day) {
            10 -> "初十"
            20 -> "二十"
            30 -> "三十"
            else -> "初十廿三"[day / 10] + NUMBERS[day % 10 - 1].toString()
        }
        return (if (leap) "闰" else "") + MONTHS[month - 1] + "月" + dayName
    }

    companion object {
        private const val NUMBERS = "一二三四五六七八九十"
        private val MONTHS = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")

        /**
         * One entry a year from 1900: bits 15..4 say which of months 1..12 have 30 days, bits 3..0
         * give the leap month (0 for none), and bit 16 says whether that leap month has 30 days.
         */
        private val LUNAR_INFO = intArrayOf(
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0
        )

        private fun monthDays(year: Int, month: Int): Int {
            // 0x10000 shr month tests bit 16 minus month, so month 1 checks bit 15 and month 12
            // checks bit 4.
            return if (LUNAR_INFO[year - 1900] and (0x10000 shr month) != 0) 30 else 29
        }

        private fun leapDays(year: Int): Int {
            // A year without a leap month adds zero days here, so yearDays counts only the twelve
            // ordinary months.
            if (LUNAR_INFO[year - 1900] and 0xf == 0) return 0
            return if (LUNAR_INFO[year - 1900] and 0x10000 != 0) 30 else 29
        }

        private fun yearDays(year: Int): Int {
            return (1..12).sumOf { monthDays(year, it) } + leapDays(year)
        }
    }
}
