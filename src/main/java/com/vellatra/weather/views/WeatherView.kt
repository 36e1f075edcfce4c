/*
 * Draws a horizontally scrolling weather forecast chart with one 260-pixel column per WeatherData
 * entry: a weekday label, day and night icons, day and night temperatures plotted as points joined
 * by two polylines, and wind text under each column. Assigning list triggers layout, where
 * onLayout derives the right scroll limit from the column count, and a redraw, where onDraw ranks
 * all temperatures and collects point coordinates in entryPaints before stroking the lines.
 * onTouchEvent drags the content by scrollX within those limits. On release it hands a snap
 * animation to the Scroller, which computeScroll drives frame by frame through repeated
 * invalidation.
 */
package com.vellatra.weather.views

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Scroller
import java.util.TreeSet

class WeatherView:View{
    companion object {
        private const val TAG = "WeatherView"
        private const val INVALID_ID = -1
    }

    /**
     * One forecast column: dayImage and nightImage are drawable resource ids passed to
     * BitmapFactory.decodeResource, and day and night are temperatures printed with a degree sign
     * and ranked on the chart.
     */
    data class WeatherData(
        var weeks: String,
        var dayImage: Int,
        var nightImage: Int,
        val day: Int,
        val night: Int,
        val wind: String,
        val windLevel: String
    )
    var list= ArrayList<WeatherData>()
        set(value) {
            field = value
            /**
             * Redraws so a newly assigned list shows up without an explicit invalidate call, and
             * lays out again so the scroll limit follows its length.
             */
            widthNum = value.size
            requestLayout()
            invalidate()
        }
    private val entryPaints= ArrayList<EntryPaint>()
    /**
     * Screen coordinates of one column's day point (x, y) and night point (x2, y2), gathered
     * during onDraw so both polylines can be stroked after all columns are drawn.
     */
    data class EntryPaint(val x:Float,val y:Float,val x2:Float,val y2:Float)
    private val mPath=Path()
    /**
     * Width of one column in pixels; column i, counted from 1, is centred at i * 260 - 130, so the
     * first centres fall at 130, 390 and 650.
     */
    private val widthSpace = 260f
    private var widthNum = 7
    /**
     * Number of distinct temperatures across the list, recomputed on each draw; the curve area is
     * split into this many equal steps.
     */
    private var heightNum = 14
    private val mTextSize = 44f
    private val mTextPaint = Paint()
    private val mDayTextPaint = Paint()
    private val mNightTextPaint = Paint()
    private val mLinePaint = Paint()
    /**
     * Sorted distinct day and night temperatures; an entry's position in this ascending order, not
     * its degree value, sets its height on the chart.
     */
    private val set = TreeSet<Int>()
    private var mDayMatrix:Matrix? = Matrix()
    private var mNightMatrix:Matrix? = Matrix()
    private var mScroller: Scroller? = null
    private var mTouchSlop = 0
    private var mXMove = 0f
    private var mXLastMove = 0f
    private var mXDown = 0f
    /**
     * Right edge of the scrollable content in pixels, set in onLayout; mMinPosition stays 0 as the
     * left limit.
     */
    private var mMaxPosition = 0
    private var mMinPosition = 0

    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)
    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle)

    init {
        mTextPaint.isAntiAlias = true
        mTextPaint.textAlign = Paint.Align.CENTER
        mTextPaint.textSize = mTextSize
        mTextPaint.color = Color.WHITE
        mDayTextPaint.textAlign = Paint.Align.CENTER
        mDayTextPaint.textSize = 28f
        mDayTextPaint.color = Color.WHITE
        mNightTextPaint.textAlign = Paint.Align.CENTER
        mNightTextPaint.textSize = 28f
        mNightTextPaint.color = Color.WHITE
        mLinePaint.color = Color.WHITE
        mLinePaint.isAntiAlias = true
        mLinePaint.style = Paint.Style.STROKE
        mScroller = Scroller(context)
        // 获取TouchSlop值
        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledPagingTouchSlop

    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Uses widthNum as it stands at layout time, which is 7 until a list is set, then list.size.
        // Seven columns give 7 * 260 + 1 = 1821.
        mMaxPosition = (widthNum * widthSpace + 1).toInt()

    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    }
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val halfSpace = widthSpace / 2
        // Cleared on each draw so temperatures from a previously assigned list do not leave extra
        // rows.
        set.clear()
        if (list.isNotEmpty()) {
            list.indices.forEach { position ->
                set.add(list[position].day)
                set.add(list[position].night)
            }
            heightNum = set.size
            // Both counts are recomputed here from the list, so drawing does not rely on values
            // left by the setter or by an earlier list.
            widthNum = list.size
            entryPaints.clear()

            for (i in 1..widthNum) {
                canvas?.save()
                val data = list[i - 1]
                val weekX = i * widthSpace - halfSpace
                canvas?.drawText(data.weeks, weekX, 22 + mTextSize / 2, mTextPaint)
                val dayImage = BitmapFactory.decodeResource(context?.resources, data.dayImage)
                mDayMatrix?.reset()
                mDayMatrix?.setScale(0.18f, 0.18f)
                // Half the icon width after the 0.18 scale; subtracting it from weekX centres the
                // icon on the column. The scale is set before postTranslate, so the offset is
                // applied in unscaled screen pixels.
                var dayWidth = dayImage?.width?.times(0.18)?.div(2)
                mDayMatrix?.postTranslate((weekX - dayWidth!!).toFloat(), 32f + mTextSize)
                canvas?.drawBitmap(dayImage ,mDayMatrix!!,mTextPaint)

                val nightImage =
                    BitmapFactory.decodeResource(context?.resources, data.nightImage)
                mNightMatrix?.reset()
                mNightMatrix?.setScale(0.18f, 0.18f)
                var nightWidth = nightImage?.width?.times(0.18)?.div(2)
                // Works out to nightImageY = height - 152 - 2 * nightWidth, so the night icon and
                // the two wind lines below it end near the bottom edge; the full scaled width,
                // twice the half-width, serves as each icon's vertical extent.
                val nightY = height - (16 * 4 + mTextSize * 3) - dayWidth!! * 2 - nightWidth!! * 2
                // top of the night icon
                val nightImageY = mTextSize + nightY.toFloat() + dayWidth.toFloat() * 2
                mNightMatrix?.postTranslate(
                    (weekX - nightWidth).toFloat(),
                    nightImageY)
                // temperature curve area: top edge and the height of one step
                val lineTop = mTextSize + 96f + dayWidth.toFloat() * 2
                // The span from lineTop down to 40 pixels above the night icon is cut into
                // heightNum steps.
                val lineSpace = (nightImageY - 40 - lineTop) / heightNum
                var dayIndex = 0
                var nightIndex = 0
                var index = 0
                // Walks the ascending set to find each temperature's rank. With temperatures {10,
                // 15, 20}, heightNum is 3, so 20 gets index 2 and sits at lineTop, while 10 gets
                // index 0 and sits two steps lower at lineTop + 2 * lineSpace; equal temperatures
                // share one row.
                set.forEach {
                    if (data.day == it) dayIndex = index
                    if (data.night == it) nightIndex = index
                    index ++
                }
                entryPaints.add(
                    EntryPaint(
                        weekX,
                        (heightNum - dayIndex - 1) * lineSpace + lineTop,
                        weekX,
                        (heightNum - nightIndex - 1) * lineSpace + lineTop
                    )
                )
                canvas?.drawCircle(
                    weekX, (heightNum - dayIndex - 1) * lineSpace + lineTop,
                    8f, mTextPaint)
                canvas?.drawCircle(
                    weekX, (heightNum - nightIndex - 1) * lineSpace + lineTop,
                    8f, mTextPaint)
                // The day label sits 22 pixels above its point and the night label 38 pixels below
                // its point, which keeps the text off the two lines.
                canvas?.drawText("${data.day}°",
                    weekX,
                    (heightNum - dayIndex - 1) * lineSpace + lineTop - 22f,
                    mDayTextPaint)
                canvas?.drawText("${data.night}°",
                    weekX,
                    lineTop + lineSpace * (heightNum - nightIndex - 1) + 38f,
                    mNightTextPaint)
                canvas?.drawBitmap(nightImage, mNightMatrix!!, mTextPaint)
                canvas?.drawText(data.wind, weekX, nightImageY + nightWidth.toFloat() * 2 + 46, mTextPaint)
                canvas?.drawText(data.windLevel, weekX, nightImageY + nightWidth.toFloat() * 2 + 58 + mTextSize, mTextPaint)
                canvas?.restore()
            }
            if (entryPaints.isNotEmpty()) {
                mPath.reset()
                // Day points are joined left to right in column order.
                entryPaints.indices.forEach {
                    if (it == 0)
                        mPath.moveTo(entryPaints[0].x, entryPaints[0].y)
                    else
                        mPath.lineTo(entryPaints[it].x, entryPaints[it].y)
                }
                canvas?.drawPath(mPath, mLinePaint)
                mPath.reset()
                // Night points are walked from the last column back to the first and stroked as a
                // separate path, so the day line and the night line are never joined to each
                // other.
                var i = entryPaints.size - 1
                while (i >= 0) {
                    if (i == entryPaints.size - 1)
                        mPath.moveTo(entryPaints[i].x2, entryPaints[i].y2)
                    else
                        mPath.lineTo(entryPaints[i].x2, entryPaints[i].y2)
                    i--
                }
                canvas?.drawPath(mPath, mLinePaint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN-> {
                mXDown = event.x
                mXLastMove = mXDown
            }
            MotionEvent.ACTION_MOVE-> {
                mXMove = event.x
                // Moving the finger left gives a positive diffX, which raises scrollX and shifts
                // the content left.
                val diffX = (mXLastMove - mXMove).toInt()
                mXLastMove = mXMove
                // Clamps instead of scrolling past either end. With a width of 1080 and an
                // mMaxPosition of 1821, a scrollX of 700 and a diffX of 50 would put the right
                // edge at 1830, so the view is pinned at 741.
                if (scrollX + diffX <= mMinPosition) {
                    scrollTo(mMinPosition, 0)
                    return true
                } else if (scrollX + width + diffX > mMaxPosition) {
                    scrollTo(mMaxPosition - width, 0)
                    return true
                }
                scrollBy(diffX, 0)
            }
            MotionEvent.ACTION_UP-> {
                val xView = width
                // Integer division rounds scrollX to the nearest whole multiple of the view width.
                // With a width of 1080, a scrollX of 600 snaps to 1080 and 500 snaps back to 0; the
                // snap stops at the last column, mMaxPosition - width, and never goes below 0.
                val smoothToX = minOf((scrollX + xView / 2) / xView * xView, mMaxPosition - xView)
                    .coerceAtLeast(mMinPosition)
                val xDiff = smoothToX - scrollX
                // This only starts the animation; the invalidate leads to computeScroll, which
                // applies the intermediate positions.
                mScroller?.startScroll(scrollX, 0, xDiff, 0)
                invalidate()
            }
        }
        // Returning true for every action, including unhandled ones, keeps the view receiving the
        // rest of the gesture.
        return true
    }

    override fun computeScroll() {
        super.computeScroll()
        mScroller?.let { scroller->
            if (scroller.computeScrollOffset()) {
                // Each frame moves to the scroller's current position and posts another redraw.
                // That redraw calls computeScroll again until computeScrollOffset returns false at
                // the end of the animation.
                scrollTo(scroller.getCurrX(), scroller.getCurrY())
                postInvalidate()
            }
        }
    }
}
