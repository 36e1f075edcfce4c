/*
 * Loads one web page into the WebView of activity_web, taking its address from the url extra; a
 * missing extra loads an empty string instead of failing.
 */
package com.vellatra.weather.ui

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.vellatra.weather.R

/**
 * Shows the page at the "url" extra.
 */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        findViewById<WebView>(R.id.wvWeb).loadUrl(intent.getStringExtra("url") ?: "")
    }
}
