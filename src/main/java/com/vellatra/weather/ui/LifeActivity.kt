/*
 * Shows a title and a body text taken from the starting Intent, under a toolbar whose navigation
 * button closes the screen. On Lollipop and later, the status bar is transparent and the layout is
 * drawn beneath it.
 */
package com.vellatra.weather.ui

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_life.*

class LifeActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.vellatra.weather.R.layout.activity_life)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 获取DecorView
            val decorView = window.decorView
// 改变系统UI显示
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The light status bar flag is not available below Android M, so dark status icons
                // are requested only on this branch.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
// 设置状态栏颜色
            window.statusBarColor = Color.TRANSPARENT
        }
        toolbar_life.title = intent.getStringExtra("title")
        setSupportActionBar(toolbar_life)

        toolbar_life.setNavigationOnClickListener {
            finish()
        }
        // getStringExtra returns null for a missing extra, which leaves the text empty.
        tvLife_content.text =intent.getStringExtra("content")
    }

}
