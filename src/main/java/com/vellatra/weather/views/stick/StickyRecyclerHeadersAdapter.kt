package com.vellatra.weather.views.stick

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter whose rows fall into groups: rows with the same header id share one header.
 */
interface StickyRecyclerHeadersAdapter<VH : RecyclerView.ViewHolder> {
    fun getHeaderId(position: Int): Long

    fun onCreateHeaderViewHolder(parent: ViewGroup): VH

    fun onBindHeaderViewHolder(holder: VH, position: Int)
}
