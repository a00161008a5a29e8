/*
 * Draws the image clipped to a circle centred in the view. When the shadow is on, a white disc
 * with a shadow layer is drawn behind the image first. Each setter stores its value and redraws.
 */
package com.brarelix.focus.utils.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

/**
 * An image cut to a shape, with an optional shadow around it.
 */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    enum class Shape { CIRCLE }

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val clip = Path()
    private var shadowVisible = false
    private var shadowRadius = 0f
    private var shadowColor = Color.GRAY
    private var shape = Shape.CIRCLE

    fun setSizeToFit(fit: Boolean) {
        scaleType = if (fit) ScaleType.CENTER_CROP else ScaleType.FIT_CENTER
    }

    fun setShadowVisible(visible: Boolean) { shadowVisible = visible; invalidate() }

    fun setShadowRadius(radius: Float) { shadowRadius = radius; invalidate() }

    fun setShadowColor(color: Int) { shadowColor = color; invalidate() }

    fun setImageViewShape(shape: Shape) { this.shape = shape; invalidate() }

    override fun onDraw(canvas: Canvas) {
        // The shadow radius is taken off the circle so the shadow stays inside the view; for
        // example, a 200x100 view with radius 8 gives 50 - 8 = 42.
        val radius = min(width, height) / 2f - (if (shadowVisible) shadowRadius else 0f)
        if (shadowVisible) {
            // Before API 28, shadow layers on drawn shapes need software rendering on a
            // hardware-accelerated canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, shadowPaint)
            shadowPaint.setShadowLayer(shadowRadius, 0f, 0f, shadowColor)
            canvas.drawCircle(width / 2f, height / 2f, radius, shadowPaint)
        }
        clip.reset()
        clip.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW)
        // save and restore keep the clip from carrying over into later drawing on the same canvas.
        canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restore()
    }
}
