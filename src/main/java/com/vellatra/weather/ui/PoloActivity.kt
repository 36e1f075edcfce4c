/*
 * Shows PoloFragment inside R.id.container and gets the activity-scoped PoloViewModel.
 */
package com.vellatra.weather.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import com.vellatra.weather.R
import com.vellatra.weather.ui.polo.PoloFragment
import com.vellatra.weather.ui.polo.PoloViewModel

class PoloActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.polo_activity)
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so adding it again would create a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, PoloFragment.newInstance())
                .commitNow()
        }
        val viewModel = ViewModelProviders.of(this).get(PoloViewModel::class.java)
    }

}
