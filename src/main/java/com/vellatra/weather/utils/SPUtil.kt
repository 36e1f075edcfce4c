package com.vellatra.weather.utils

import android.content.Context

/**
 * The app's settings, kept in one SharedPreferences file. A value is read back typed like the
 * default it is asked with.
 */
object SPUtil {
    private const val FILE_NAME = "weather"

    fun put(context: Context, key: String, value: Any) {
        val editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
        }
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(context: Context, key: String, default: T): T {
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        return when (default) {
            is String -> sp.getString(key, default)
            is Boolean -> sp.getBoolean(key, default)
            else -> default
        } as T
    }
}
