/*
 * Draws a filled circle that is light gray until check() is called, then a fixed colour with a
 * white tick. check() sets the state once, and there is no way back to unchecked.
 */
package com.brarelix.focus.utils.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * A circle that shows a check mark once [check] is called.
 */
class CheckView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var isChecked = false
        private set
    /**
     * One Paint is reused for both the circle and the tick, so style and colour are set again on
     * every draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 8f; strokeCap = Paint.Cap.ROUND }
    private val mark = Path()

    fun check() {
        isChecked = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        paint.style = Paint.Style.FILL
        paint.color = if (isChecked) Color.rgb(0x43, 0xA0, 0x47) else Color.LTGRAY
        canvas.drawCircle(w / 2, h / 2, minOf(w, h) / 2, paint)
        if (isChecked) {
            mark.reset()
            // The tick points are fractions of width and height, so on a non-square view the tick
            // stretches while the circle keeps the shorter side.
            mark.moveTo(w * 0.28f, h * 0.52f)
            mark.lineTo(w * 0.44f, h * 0.68f)
            mark.lineTo(w * 0.74f, h * 0.36f)
            paint.style = Paint.Style.STROKE
            paint.color = Color.WHITE
            canvas.drawPath(mark, paint)
        }
    }
}
