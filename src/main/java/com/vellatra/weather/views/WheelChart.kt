/*
 * Draws a horizontally scrollable line chart. Each entry gets a vertical grid line, a label under
 * the bottom line, and a dot whose height comes from the rank of its num among the distinct
 * values, with the dots joined by a polyline. setData stores the list and requests layout.
 * onLayout then derives the plot height, column step and right scroll bound from the view size and
 * entry count, and sets up the paints that onDraw uses. mData must be set before the first layout,
 * because onLayout and onDraw dereference it with !!.
 */
package com.vellatra.weather.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Scroller
import java.util.TreeSet

class WheelChart : View {
    /**
     * Only text, the column label, and num, the plotted value, are read by the chart.
     */
    data class Entry(val x: Int, val y: Int, val text: String, val num: Int?)

    companion object {
        private const val BEZIER_RADIAN = 0.16f
        private const val TAG = "WheelChart"
        private const val INVALID_ID = -1
    }

    var mData: ArrayList<Entry>? = null
    private val mLineColor = Color.WHITE
    private val mBLineColor = Color.parseColor("#888888")
    private var mXDown: Float = 0f
    private var mXLastMove: Float = 0f
    private var mXMove: Float = 0f
    /**
     * Pixel width covered by all columns, plus a 20 px margin; it is recomputed on every draw from
     * the entry count.
     */
    private var maxLine: Float = 0f
    private val mTextSize = 36f
    private var lineSpace = 22
    private val mBackgroundPaint = Paint()
    private val mLinePaint = Paint()
    private val mNumPaint = Paint()
    private val mBottomPaint = Paint()
    private val mCircleYPoint = ArrayList<Int>()
    private val mLinePath = Path()
    private val set = TreeSet<Int>()
    private var lineHeight = 82f
    private var heightNum = 8
    private var mMinPosition = 0
    private var mMaxPosition = 0
    private var mScroller: Scroller? = null
    private var mTouchSlop: Int = 0


    constructor(context: Context) : super(context, null) {
        mScroller = Scroller(context)
        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledPagingTouchSlop
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        mScroller = Scroller(context)
        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledPagingTouchSlop
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        mScroller = Scroller(context)
        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledPagingTouchSlop
    }


    fun setData(mData: ArrayList<Entry>) {
        this.mData = mData
        // Lays out again, since onLayout works out the right scroll bound from the entry count.
        requestLayout()
        invalidate()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Reserves the text size plus 20 px below the plot for the labels.
        lineHeight = height - mTextSize - 20
        lineSpace = width / 8 - 2
        // Example: width 800 gives lineSpace 800/8 - 2 = 98, and 10 entries give maxLine 980 + 20
        // = 1000 > 800, so mMaxPosition is 1000 and scrollX can reach 200.
        maxLine = (lineSpace * mData?.size!! + 20).toFloat()
        mMaxPosition = if (maxLine > width) maxLine.toInt() else width

        mBackgroundPaint.apply {
            color = mBLineColor
            strokeWidth = 2f
        }
        mLinePaint.apply {
            color = mLineColor
            strokeWidth = 2f
            style = Paint.Style.STROKE
        }
        mLinePath.apply {
            fillType = Path.FillType.WINDING
        }
        mLinePaint.isAntiAlias = true
        mNumPaint.apply {
            color = mLineColor
            isAntiAlias = true
        }
        mBottomPaint.apply {
            color = mLineColor
            textSize = mTextSize
            isAntiAlias = true
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        maxLine = (lineSpace * mData?.size!! + 20).toFloat()
        canvas?.drawLine(0f, 0f, maxLine, 0f, mBackgroundPaint)
        canvas?.drawLine(0f, lineHeight, maxLine, lineHeight, mBackgroundPaint)
        set.clear()
        for (i in mData?.indices!!) {
            // Every entry needs a non-null num. The TreeSet keeps distinct values in ascending
            // order, so equal nums share one row.
            set.add(mData!![i].num!!)
        }
        heightNum = set.size
        // Example: lineHeight 400 with 4 distinct values gives rowHeight 100, so ranks 0 to 3 are
        // drawn at y = 400, 300, 200 and 100.
        val rowHeight = (lineHeight / heightNum).toInt()
        mLinePath.apply {
            reset()
        }
        for (i in mData?.indices!!) {
            val entry = mData!![i]
            // The 18 px offset keeps the first dot and grid line off the left edge; moveTo below
            // starts the path at the same x.
            val x = (i * lineSpace).toFloat() + 18

            canvas?.drawLine(x, 0f, x, lineHeight, mBackgroundPaint)

            // The label starts mTextSize pixels left of the column line and sits 10 px below the
            // label band's top.
            canvas?.drawText(mData!![i].text, x - mTextSize, lineHeight + mTextSize + 10, mBottomPaint)

            // Rank of this entry's value among the distinct values decides its row
            var y = 0
            for (j in set.withIndex()) {
                if (mData!![i].num != null && mData!![i].num!! == j.value) {
                    y = j.index
                }
            }
            // Rank 0 (smallest) lands at heightNum * rowHeight, near the bottom line; the largest
            // sits one row below the top.
            canvas?.drawCircle(x, (heightNum - y) * rowHeight.toFloat(), 8f, mNumPaint)
            // The value is printed 18 px above its dot.
            canvas?.drawText(entry.num.toString(), (x - 8), rowHeight*(heightNum-y)-18f, mBottomPaint)
            if (i == 0) {
                mLinePath.moveTo(18f, (heightNum - y) * rowHeight.toFloat())
                continue
            }
            mLinePath.lineTo(x, (heightNum - y) * rowHeight.toFloat())
        }
        canvas?.drawPath(mLinePath, mLinePaint)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                mXDown = event.x
                mXLastMove = mXDown
            }
            MotionEvent.ACTION_MOVE -> {
                mXMove = event.x
                // Dragging the finger right gives a negative diffX, which moves the content toward
                // scrollX 0.
                val diffX = (mXLastMove - mXMove).toInt()
                mXLastMove = mXMove
                // Example: scrollX 10 and diffX -30 would go below 0, so the view snaps to
                // mMinPosition instead of scrolling past it.
                if (scrollX + diffX <= mMinPosition) {
                    scrollTo(mMinPosition, 0)
                    return true
                } else if (scrollX + width + diffX > mMaxPosition) {
                    scrollTo(mMaxPosition - width, 0)
                    return true
                }

                scrollBy(diffX, 0)
            }
            MotionEvent.ACTION_UP -> {

            }
            else -> {
            }
        }
        // Returning true for every action, ACTION_DOWN included, keeps the following move events
        // coming to this view.
        return true
    }


    override fun computeScroll() {
        super.computeScroll()
        // While the scroller is still animating, this copies its current position into the view
        // and asks for another frame, so the next call can advance it again.
        if (mScroller!!.computeScrollOffset()) {
            scrollTo(mScroller!!.currX, mScroller!!.currY)
            postInvalidate()
        }
    }
}
