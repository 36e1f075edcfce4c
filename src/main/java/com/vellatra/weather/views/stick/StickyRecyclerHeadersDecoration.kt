/*
 * Reserves room for group headers in a RecyclerView whose adapter implements
 * StickyRecyclerHeadersAdapter, and paints them. getItemOffsets pushes each group's first row down
 * by its header's height. onDrawOver then draws the headers over the rows, pins the top one, and
 * records where each one was drawn in headerRects for the touch listener. Header views are built,
 * bound and measured once per header id and kept until invalidateHeaders. Rows of one group must
 * therefore share an id.
 */
package com.vellatra.weather.views.stick

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a header above the first row of each group of a vertical list, and keeps the header of the
 * group at the top pinned there until the next group's header pushes it up.
 */
class StickyRecyclerHeadersDecoration<VH : RecyclerView.ViewHolder>(
    private val adapter: StickyRecyclerHeadersAdapter<VH>?
) : RecyclerView.ItemDecoration() {

    /**
     * Cache keyed by header id: a header's content is bound from the first position that asked for
     * that id.
     */
    private val headerViews = HashMap<Long, View>()

    /**
     * Where each header was last drawn, by the adapter position of its group's first shown row.
     */
    val headerRects = HashMap<Int, Rect>()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Only a row that opens a group gets the top gap: position 0, or a row whose header id
        // differs from the row before.
        if (adapter != null && position != RecyclerView.NO_POSITION && hasNewHeader(position)) {
            outRect.top = getHeaderView(parent, position).height
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Cleared every frame, so a tap is tested against headers where they are now, not where an
        // earlier scroll put them.
        headerRects.clear()
        if (adapter == null) return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // The first visible child always gets a header, even in the middle of a group, because
            // it carries the pinned one. Later children get one only when they open a group.
            if (position == RecyclerView.NO_POSITION || (i > 0 && !hasNewHeader(position))) continue
            val header = getHeaderView(parent, position)
            var top = child.top - header.height
            if (i == 0) {
                // A header whose row has scrolled above the padding is held at paddingTop.
                top = maxOf(top, parent.paddingTop)
                for (j in 1 until parent.childCount) {
                    val next = parent.getChildAt(j)
                    val nextPosition = parent.getChildAdapterPosition(next)
                    if (nextPosition != RecyclerView.NO_POSITION && hasNewHeader(nextPosition)) {
                        // The next group's header pushes the pinned one up: if the next row's top
                        // is 100 and both headers are 40 high, top is at most 20.
                        top = minOf(top, next.top - getHeaderView(parent, nextPosition).height - header.height)
                        break
                    }
                }
            }
            canvas.save()
            canvas.translate(parent.paddingLeft.toFloat(), top.toFloat())
            header.draw(canvas)
            canvas.restore()
            headerRects[position] = Rect(parent.paddingLeft, top, parent.paddingLeft + header.width, top + header.height)
        }
    }

    /**
     * Drops the cached header views, so that they are made again for the adapter's current rows.
     */
    fun invalidateHeaders() {
        headerViews.clear()
    }

    fun getHeaderId(position: Int): Long {
        return adapter!!.getHeaderId(position)
    }

    fun getHeaderView(parent: RecyclerView, position: Int): View {
        return headerViews.getOrPut(adapter!!.getHeaderId(position)) {
            val holder = adapter.onCreateHeaderViewHolder(parent)
            adapter.onBindHeaderViewHolder(holder, position)
            val header = holder.itemView
            val widthSpec = View.MeasureSpec.makeMeasureSpec(
                parent.width - parent.paddingLeft - parent.paddingRight, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            // The width is fixed to the list's inner width, while the height is left to the
            // header's own layout params.
            header.measure(
                ViewGroup.getChildMeasureSpec(widthSpec, 0, header.layoutParams.width),
                ViewGroup.getChildMeasureSpec(heightSpec, 0, header.layoutParams.height))
            // Laid out at the origin, because onDrawOver places it by translating the canvas.
            header.layout(0, 0, header.measuredWidth, header.measuredHeight)
            header
        }
    }

    private fun hasNewHeader(position: Int): Boolean {
        return position == 0 || adapter!!.getHeaderId(position) != adapter.getHeaderId(position - 1)
    }
}
