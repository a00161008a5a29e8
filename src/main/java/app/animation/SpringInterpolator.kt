/*
 * Maps animation progress onto a damped oscillation: input 0 gives 0, then values can overshoot
 * and settle toward 1 as the exponential decay shrinks each swing.
 */
package app.animation

import android.view.animation.Interpolator
import kotlin.math.cos
import kotlin.math.pow

/**
 *  Damped spring curve: 1 - e^(-input / decayFactor) * cos(frequency * input)
 */

class SpringInterpolator(
    private val decayFactor: Double,
    private val frequency: Double
) : Interpolator {
    override fun getInterpolation(input: Float): Float {
        return (-1 * Math.E.pow(-input / decayFactor) * cos(frequency * input) + 1).toFloat()
    }
}
