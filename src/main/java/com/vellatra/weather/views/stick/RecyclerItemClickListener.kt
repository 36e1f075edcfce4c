/*
 * Turns raw touches on a RecyclerView into row taps and long presses through one GestureDetector.
 * onInterceptTouchEvent remembers the list and feeds every event to the detector. A finished
 * single tap is reported there, while a long press is reported from the detector's callback, using
 * the list remembered from an earlier event.
 */
package com.vellatra.weather.views.stick

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Reports a tap on a row as onItemClick and a long press as onLongItemClick, with the row's
 * adapter position.
 */
class RecyclerItemClickListener(context: Context, private val listener: OnItemClickListener) :
    RecyclerView.SimpleOnItemTouchListener() {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)

        fun onLongItemClick(view: View, position: Int)
    }

    private var recyclerView: RecyclerView? = null
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Returning true makes onTouchEvent report the up event of a single tap, which is what
            // onInterceptTouchEvent treats as a click.
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val child = recyclerView?.findChildViewUnder(e.x, e.y) ?: return
            listener.onLongItemClick(child, recyclerView!!.getChildAdapterPosition(child))
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        recyclerView = rv
        val child = rv.findChildViewUnder(e.x, e.y)
        // Returning true claims the gesture for this listener, so it is not passed on to the row's
        // own views.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child))
            return true
        }
        return false
    }
}
