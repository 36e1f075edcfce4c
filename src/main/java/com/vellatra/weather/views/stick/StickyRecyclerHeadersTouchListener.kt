/*
 * Finds which drawn header a tap fell in by checking the decoration's headerRects. It then hands
 * that header view, its position and its header id to the registered listener. Hits are only as
 * current as the last onDrawOver.
 */
package com.vellatra.weather.views.stick

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Reports a tap on a header that the decoration drew.
 */
class StickyRecyclerHeadersTouchListener(
    private val recyclerView: RecyclerView,
    private val decoration: StickyRecyclerHeadersDecoration<*>
) : RecyclerView.SimpleOnItemTouchListener() {

    interface OnHeaderClickListener {
        fun onHeaderClick(header: View?, position: Int, headerId: Long)
    }

    private var listener: OnHeaderClickListener? = null
    private val gestureDetector = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val position = decoration.headerRects.entries
                .firstOrNull { it.value.contains(e.x.toInt(), e.y.toInt()) }?.key ?: return false
            // getHeaderView returns the cached view for that position's header id, so no new view
            // is built for the click.
            listener?.onHeaderClick(decoration.getHeaderView(recyclerView, position), position, decoration.getHeaderId(position))
            return true
        }
    })

    fun setOnHeaderClickListener(listener: OnHeaderClickListener) {
        this.listener = listener
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // With no listener set, touches pass straight through and the detector never sees them.
        return listener != null && gestureDetector.onTouchEvent(e)
    }
}
