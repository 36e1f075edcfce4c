/*
 * Holds shared request constants and reads the device's Android ID; the private constructor leaves
 * only the companion members usable.
 */
package com.vellatra.weather.api

import android.content.Context
import android.provider.Settings

class Constants private constructor() {

    companion object {
        private const val HTTP = "https://"
        private const val AUTHORITY = "api.weather.example/weather/api/"
        /**
         * Joined at compile time, so this stays a const; HttpRetrofit uses it as the base URL
         * unless weather.api.url is set.
         */
        const val Http_Web = HTTP + AUTHORITY//正式
        fun getAndroidId(context: Context): String {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

        const val DEVICE = "Android"  //设备类型
        const val KEY = "YOUR_API_KEY"         //接口的key
        const val VERSION = "1.1.1"       //应用内部版本号
    }

}
