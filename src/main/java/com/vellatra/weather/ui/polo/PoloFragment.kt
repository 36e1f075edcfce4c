/*
 * Shows the polo_fragment layout and nothing else: it binds no views and reads no arguments, and
 * newInstance only builds a fresh fragment for callers that use the factory style.
 */
package com.vellatra.weather.ui.polo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.vellatra.weather.R

class PoloFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.polo_fragment, container, false)
    }

    companion object {
        @JvmStatic
        fun newInstance() = PoloFragment()
    }
}
