/*
 * Draws a ProgressBar as a ring on the canvas rather than through the stock drawable.
 * onSizeChanged computes the radius and square arc bounds that onDraw reads, so nothing is sized
 * until the first layout pass. In indeterminate mode onDraw derives a growing then shrinking arc
 * from elapsed time, rotates the canvas, and calls invalidate to schedule the next frame.
 * Otherwise it sweeps progress/max of a circle clockwise from the top, over a background ring of
 * the remainder.
 */
package com.brarelix.focus.utils.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.ProgressBar
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

class CircularProgressBar : ProgressBar {
    @Suppress("unused")
    constructor(context: Context) : super(context)
    @Suppress("unused")
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    @Suppress("unused")
    constructor(context: Context, attributeSet: AttributeSet, style: Int) : super(context, attributeSet, style)

    private val paint: Paint = Paint()
    private val arcBounds: RectF = RectF()
    private var backgroundColor: Int = 0
    private var progressColor: Int = Color.rgb(0x33, 0xB5, 0xE5)
    private val text: String? = null
    private var radius = 0f
    private val strokeRatio = 5f
    private val textBounds: Rect = Rect()
    /// show indicator dot
    private val indicatorEnabled = false
    /// indeterminate mode
    private var startAngle = 0f
    // a negative value means the origin is taken from the current start angle
    private var arcOrigin = 0f
    /**
     * Zero means not started; set on the first indeterminate frame and not reset afterwards, so
     * elapsed keeps growing across cycles.
     */
    private var startTime: Long = 0

    override fun onDraw(canvas: Canvas) {
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        if (isIndeterminate) {
            // BEGIN ANIMATION CODE

            val currentTime = SystemClock.uptimeMillis()
            if (startTime == 0L) {
                startTime = currentTime
            }
            val elapsed = currentTime - startTime
            // Elapsed time modulo 1333 ms mapped to 0..1 and eased; for example, elapsed 2000
            // gives 667/1333, about 0.5004.
            val interpolation = easeInOutQuart(
                elapsed % MAX_ANIMATION_DURATION / MAX_ANIMATION_DURATION.toFloat()
            )

            val arcSweep: Float
            // First half: the arc grows from 0 to 280 degrees from a fixed start, and arcOrigin is
            // reset so the next shrink captures the current start.
            if (interpolation < 0.5f) {
                arcOrigin = -1f
                arcSweep = interpolation * 2 * ARC_ANGLE
            } else {
                // Second half: the tail advances while the sweep shrinks, and start plus sweep
                // stays at arcOrigin + 280, so the head holds still; each cycle moves startAngle
                // on by 280 degrees.
                if (arcOrigin < 0f) {
                    arcOrigin = startAngle
                }
                arcSweep = (1 - interpolation) * 2 * ARC_ANGLE
                startAngle = (interpolation - 0.5f) * 2 * ARC_ANGLE + arcOrigin
            }

            // One full turn every 2200 ms, independent of the 1333 ms arc cycle; elapsed 1100
            // gives 180 degrees.
            val rotation = elapsed % MAX_ROTATION_DURATION / MAX_ROTATION_DURATION.toFloat() * 360
            canvas.rotate(rotation, (width / 2).toFloat(), (height / 2).toFloat())

            paint.isAntiAlias = true

            if (backgroundColor != Color.TRANSPARENT) {
                paint.color = backgroundColor
                paint.style = Paint.Style.STROKE
                // Draw background
                canvas.drawArc(arcBounds, 0f, 360f, false, paint)
            }

            paint.color = progressColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = radius / strokeRatio
            // Draw progress
            canvas.drawArc(arcBounds, startAngle, arcSweep, false, paint)
            // invalidate this component to periodically initiate this method call.
            invalidate()
            // END ANIMATION CODE
        } else {
            paint.style = Paint.Style.STROKE
            if (backgroundColor != Color.TRANSPARENT) {
                paint.strokeWidth = radius / strokeRatio
                paint.color = backgroundColor
                // Starts where the progress arc ends (+270 equals -90) and covers the rest;
                // progress 25 of 100 gives a start of 360 and a sweep of 270.
                canvas.drawArc(
                    arcBounds, progress * 360f / max + 270,
                    360 - progress * 360f / max, false, paint
                )
            }
            paint.strokeWidth = radius / strokeRatio
            paint.color = progressColor
            canvas.drawArc(arcBounds, -90f, progress * 360f / max, false, paint)
            if (indicatorEnabled) {
                paint.color = backgroundColor
                paint.style = Paint.Style.FILL
                // Places the dot at fraction progress/max of a turn clockwise from the top: x uses
                // sin and y subtracts cos.
                canvas.drawCircle(
                    (arcBounds.centerX() + radius
                            * sin(progress * (2 * Math.PI / max))).toFloat(),
                    (arcBounds.centerY() - radius
                            * cos(progress * (2 * Math.PI / max))).toFloat(), 10f, paint
                )
            }
            if (text != null) {
                paint.color = Color.BLUE
                paint.textAlign = Paint.Align.CENTER
                paint.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                paint.getTextBounds(text, 0, text.length, textBounds)
                paint.style = Paint.Style.FILL
                // The baseline sits half the text height below the center, which vertically
                // centers the text.
                canvas.drawText(
                    text, 0, text.length, arcBounds.centerX(), arcBounds.centerY()
                            + textBounds.height() * .5f, paint
                )
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Half the smaller padded side, then reduced by 30%; a 200x300 view without padding gives
        // 100, then 70. The bounds are centered on the whole view, not the padded area.
        radius = min(
            w - paddingLeft - paddingRight,
            h - paddingTop - paddingBottom
        ) / 2f
        radius = radius - (0.3f * radius)
        val translationX = (w / 2).toFloat()
        val translationY = (h / 2).toFloat()
        arcBounds.set(
            translationX - radius, translationY - radius, translationX
                    + radius, translationY + radius
        )
    }

    fun setProgressBarColor(value: Int) {
        progressColor = value
    }

    fun setProgressBarBackgroundColor(value: Int) {
        backgroundColor = value
    }

    companion object {
        /**
         * Both durations are in milliseconds and match the uptimeMillis arithmetic in onDraw.
         */
        const val MAX_ROTATION_DURATION: Long = 2200L
        const val MAX_ANIMATION_DURATION: Long = 1333L
        const val ARC_ANGLE: Int = 280

        /**
         * Maps 0, 0.5 and 1 to 0, 0.5 and 1. Each half is a sine raised to the fourth power; 0.25
         * gives 0.5·sin(π/4)^4 = 0.125.
         */
        fun easeInOutQuart(time: Float): Float {
            val doubled = time * 2
            return if (doubled < 1) {
                (0.5 * sin(Math.PI * doubled / 2).pow(4.0)).toFloat()
            } else {
                (0.5 * sin(Math.PI * (doubled - 1) / 2).pow(4.0) + 0.5).toFloat()
            }
        }
    }
}
