/*
 * A dialog fragment that loads a url into a WebView and offers agree and disagree buttons.
 * newInstance puts the url into the arguments bundle and onCreateView reads it back, so a
 * recreated fragment shows the same page.
 */
package com.vellatra.weather.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.vellatra.weather.R

private const val ARG_URL = "url"

/**
 * Shows the privacy terms at the given url. Agreeing stores app_private_protocol = "1", which
 * MainActivity reads to stop showing it; disagreeing only closes it.
 */
class ProtocolDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_protocol, container, false)
        // This requires that the fragment be built through newInstance: a fragment without the url
        // argument throws here.
        view.findViewById<WebView>(R.id.wvProtocol).loadUrl(requireArguments().getString(ARG_URL)!!)
        view.findViewById<Button>(R.id.btnProtocol_agree).setOnClickListener {
            SPUtil.put(requireContext(), "app_private_protocol", "1")
            dismiss()
        }
        view.findViewById<Button>(R.id.btnProtocol_disagree).setOnClickListener {
            dismiss()
        }
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String) =
            ProtocolDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                }
            }
    }
}
