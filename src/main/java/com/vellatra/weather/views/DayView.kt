/*
 * Draws a day-arc widget: a baseline near the bottom, a dashed upper semicircle spanning the width
 * less one text size on each side, start and end labels in the bottom corners, and a scaled sun
 * icon placed on the arc at mCurrentAngle. Each onDraw recomputes the geometry from the current
 * width and height and calls createShader, which builds a bitmap greying the strip left of the
 * sun; the circle is then filled through it. Paints, matrices and the sun bitmap are set up once
 * in whichever constructor runs and reused on every draw.
 */
package com.vellatra.weather.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.vellatra.weather.R

class DayView : View{

    /**
     * Labels drawn under the left and right ends of the baseline.
     */
    private var mStartTime = "06:54"
    private var mEndTime = "17:09"
    /**
     * Sets the label size and also the side margin of the arc and the gap below the baseline.
     */
    private var mTextSize = 42f
    /**
     * Sun position in degrees along the arc: 0 is the left end of the baseline, 90 the top, 180
     * the right end.
     */
    private var mCurrentAngle = 40f
    /**
     * Reused on each draw to hold the arc's bounding square, so onDraw allocates no rect.
     */
    private val r = RectF()
    private var mLinePaint: Paint? = Paint()
    private var mDashLinePaint : Paint?= null
    private var mShadePaint : Paint?= null
    private var mTextPaint : Paint?= null
    private var mBitmapMatrix: Matrix?= null //位图矩阵
    private var mShader: BitmapShader? = null
    private var mShaderMatrix: Matrix? = null
    private var mSunBitmap: Bitmap? = null
    /**
     * Every constructor applies the same setup: the dashed paint draws 10px dashes with 10px gaps,
     * and only the shade paint is anti-aliased.
     */
    constructor(context: Context):super(context,null) {
        mLinePaint?.color = Color.WHITE
        mLinePaint?.strokeWidth = 2f
        mDashLinePaint = Paint()
        mShadePaint = Paint()
        mDashLinePaint?.color = Color.WHITE
        mShadePaint?.color = Color.WHITE
        mDashLinePaint?.strokeWidth = 2f
        mDashLinePaint?.pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
        mDashLinePaint?.style = Paint.Style.STROKE
        mShadePaint?.isAntiAlias = true
        mTextPaint = Paint()
        mTextPaint?.color = Color.WHITE
        mTextPaint?.textSize = mTextSize
        //位图矩阵
        mShaderMatrix = Matrix()
        mBitmapMatrix = Matrix()
        mSunBitmap = BitmapFactory.decodeResource(
            context.resources,
            R.mipmap.sunny_fair_hot
        )
    }
    constructor(context: Context,attributeSet: AttributeSet?):super(context,attributeSet,0) {
        mLinePaint?.color = Color.WHITE
        mLinePaint?.strokeWidth = 2f
        mDashLinePaint = Paint()
        mShadePaint = Paint()
        mDashLinePaint?.color = Color.WHITE
        mShadePaint?.color = Color.WHITE
        mDashLinePaint?.strokeWidth = 2f
        mDashLinePaint?.pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
        mDashLinePaint?.style = Paint.Style.STROKE
        mShadePaint?.isAntiAlias = true
        mTextPaint = Paint()
        mTextPaint?.color = Color.WHITE
        mTextPaint?.textSize = mTextSize
        //位图矩阵
        mShaderMatrix = Matrix()
        mBitmapMatrix = Matrix()
        mSunBitmap = BitmapFactory.decodeResource(
            context.resources,
            R.mipmap.sunny_fair_hot
        )
    }
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr:Int):super(context,attributeSet,defStyleAttr) {
        mLinePaint?.color = Color.WHITE
        mLinePaint?.strokeWidth = 2f
        mDashLinePaint = Paint()
        mShadePaint = Paint()
        mDashLinePaint?.color = Color.WHITE
        mShadePaint?.color = Color.WHITE
        mDashLinePaint?.strokeWidth = 2f
        mDashLinePaint?.pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
        mDashLinePaint?.style = Paint.Style.STROKE
        mShadePaint?.isAntiAlias = true
        mTextPaint = Paint()
        mTextPaint?.color = Color.WHITE
        mTextPaint?.textSize = mTextSize
        //位图矩阵
        mShaderMatrix = Matrix()
        mBitmapMatrix = Matrix()
        mSunBitmap = BitmapFactory.decodeResource(
            context.resources,
            R.mipmap.sunny_fair_hot
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.save()
        // With height 600 and text size 42 the baseline is at 548, leaving room for the labels
        // below it.
        val offYAxis = height - mTextSize - 10f
        canvas?.drawLine(0f, offYAxis, width.toFloat(), offYAxis, mLinePaint!!)
        // Width 1080 gives radius 498 and centre x 540.
        val radius = (this.width - mTextSize * 2)/2
        r.set(mTextSize,offYAxis-radius,width-mTextSize, offYAxis+ radius)

        // A sweep of -180 from 0 degrees runs counter-clockwise on screen, so only the half above
        // the baseline is drawn.
        canvas?.drawArc(r,0f,-180f,false,mDashLinePaint!!)
        createShader()
        // mShaderMatrix is never altered after construction, so bitmap pixels map one-to-one onto
        // canvas coordinates, repeating beyond the bitmap's edges.
        mShader?.setLocalMatrix(mShaderMatrix)
        val centerX = mTextSize + radius
        // The circle shows grey only where the shader bitmap has drawn pixels; elsewhere the
        // bitmap is transparent and the dashed arc shows through.
        canvas?.drawCircle(centerX, offYAxis, radius,mShadePaint!!)
        canvas?.drawText(mStartTime,0f,height.toFloat(),mTextPaint!!)
        // The end label starts two text sizes plus 20px from the right edge, at 976 for width
        // 1080; both labels use the bottom edge as baseline.
        canvas?.drawText(mEndTime,width-mTextSize*2-20,height.toFloat(),mTextPaint!!)

        // sunY is the sun's vertical coordinate and sunX its horizontal one. At 40 degrees with
        // radius 498, the point is about 320 above the horizon and 381 left of centre.
        val sunY = if (mCurrentAngle>90) {
            (offYAxis - Math.cos((mCurrentAngle-90) * Math.PI / 180) * radius).toFloat()
        } else {
            (offYAxis - Math.sin(mCurrentAngle * Math.PI / 180) * radius).toFloat()
        }
        // Both branches equal centerX minus cos(angle) times radius, since sin(a-90) is -cos(a);
        // at 40 degrees this gives 540 - 381 = 159.
        val sunX =if (mCurrentAngle>90)
            (centerX+ Math.sin((mCurrentAngle-90) * Math.PI / 180) * radius).toFloat()
        else
            (centerX- Math.cos(mCurrentAngle * Math.PI / 180) * radius).toFloat()
        // half the size of the scaled sun bitmap, used to center it on the arc point
        val sunOffset = mSunBitmap?.let { it.width * 0.18 / 2 }
        mBitmapMatrix?.reset()
        // Scaling before translating keeps the offset in unscaled canvas pixels: a 200px icon
        // becomes 36px and is shifted back 18px.
        mBitmapMatrix?.postScale(0.18f, 0.18f)
        mBitmapMatrix?.postTranslate((sunX - sunOffset!!).toFloat(), (sunY - sunOffset).toFloat())
        // The sun is drawn last, so it sits above the arc, shade and labels.
        canvas?.drawBitmap(mSunBitmap!!, mBitmapMatrix!!, mTextPaint)
        canvas?.restore()
    }
    /**
     * 创建着色器
     */
    private fun createShader() {
        // Repeats onDraw's geometry so the grey strip ends exactly at the sun's x position.
        var radius = (this.width - mTextSize * 2)/2
        var offYAxis = height - mTextSize - 10f
        // Bitmap.createBitmap throws if the view is no wider than two text sizes, because the side
        // is then zero or negative.
        val bitmap = Bitmap.createBitmap(
            (width - mTextSize * 2).toInt(),
            (width - mTextSize * 2).toInt(), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.strokeWidth = 1F
        paint.isAntiAlias = true
        paint.color = Color.LTGRAY
        val centerX = mTextSize + radius

        val startX = (if (mCurrentAngle > 90) centerX + Math.sin(
            (mCurrentAngle-90)*Math.PI/180 ) * radius else centerX - Math.cos(mCurrentAngle*Math.PI/180) * radius).toFloat()

        // If the sun lies left of mTextSize the range is empty and no grey is drawn.
        for (i in  mTextSize.toInt()..startX.toInt()) {
            canvas.drawLine(i.toFloat(), (offYAxis-radius), i.toFloat(), offYAxis, paint)
        }
        // A new bitmap and shader replace the previous ones on every draw, and the shade paint
        // takes the new shader before onDraw fills the circle.
        mShader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        mShadePaint?.setShader(mShader)
    }
}
