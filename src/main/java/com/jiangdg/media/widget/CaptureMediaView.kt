package com.jiangdg.media.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** The round shutter button of the camera screen. */
class CaptureMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    init {
        isClickable = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = (64 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = minOf(width, height) / 2f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius / 8
        canvas.drawCircle(width / 2f, height / 2f, radius - paint.strokeWidth, paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(width / 2f, height / 2f, radius * 0.7f, paint)
    }
}
