/*
 * Holds app-wide helpers: toast shortcuts for fragments and contexts, conversions between dp and
 * pixels using the screen's display metrics, and a lookup from numeric weather codes to mipmap
 * icon resources. Each helper works on its own and keeps no state.
 */
package com.vellatra.weather

import android.content.Context
import android.util.TypedValue
import android.widget.Toast

import androidx.fragment.app.Fragment

/**
 * Uses the hosting activity's application context. It returns the toast after showing it, so
 * callers keep a handle to it.
 */
fun Fragment.showToast(content: String): Toast {
    val toast = Toast.makeText(activity?.applicationContext, content, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

fun Context.showToast(content: String): Toast {
    val toast = Toast.makeText(this, content, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

/**
 * applyDimension in DIP units multiplies by the screen density: 10dp at density 2.0 gives 20px.
 */
fun Context.dip2px(dipValue: Float): Float {
    val scale = this.resources.displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, scale)
}


/**
 * Divides by density, the reverse of dip2px: 30px at density 3.0 gives 10dp.
 */
fun Context.px2dip(pxValue: Float): Float {
    val scale = this.resources.displayMetrics
    return pxValue / scale.density
}

/**
 * Maps a weather condition code to its icon; unknown codes fall back to the sunny icon.
 */
fun getWeather(code: Int): Int {
    // Several codes share an icon: 1 and 3, 4 and 9, 5 and 7, 6 and 8. Code 2 has no branch, so it
    // gets the fallback icon, as do 0, negative codes and codes above 37.
    return when (code) {
        1 -> R.mipmap.clear_fair
        3 -> R.mipmap.clear_fair
        4 -> R.mipmap.cloudy_overcast_cold
        5 -> R.mipmap.partlycloudy_mostlycloudy__1
        6 -> R.mipmap.partlycloudy_mostlycloudy_2
        7 -> R.mipmap.partlycloudy_mostlycloudy__1
        8 -> R.mipmap.partlycloudy_mostlycloudy_2
        9 -> R.mipmap.cloudy_overcast_cold
        10 -> R.mipmap.shower
        11 -> R.mipmap.thundershower
        12 -> R.mipmap.thundershowerwithhail
        13 -> R.mipmap.lightrain
        14 -> R.mipmap.moderaterain
        15 -> R.mipmap.heavyrain
        16 -> R.mipmap.storm
        17 -> R.mipmap.heavystorm
        18 -> R.mipmap.severestorm
        19 -> R.mipmap.icerain
        20 -> R.mipmap.sleet
        21 -> R.mipmap.snowflurry
        22 -> R.mipmap.lightsnow
        23 -> R.mipmap.moderatesnow
        24 -> R.mipmap.heavysnow
        25 -> R.mipmap.snowstorm
        26 -> R.mipmap.dust
        27 -> R.mipmap.sand
        28 -> R.mipmap.duststorm
        29 -> R.mipmap.sandstorm
        30 -> R.mipmap.foggy
        31 -> R.mipmap.haze
        32 -> R.mipmap.windy
        33 -> R.mipmap.blustery
        34 -> R.mipmap.hurricane
        35 -> R.mipmap.tropicalstorm
        36 -> R.mipmap.tornado
        37 -> R.mipmap.cold
        else -> R.mipmap.sunny_fair_hot
    }
}
