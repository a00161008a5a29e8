package app.animation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.MotionEvent
import android.view.View
import java.lang.ref.WeakReference

class ScaleTouchAnimator(view: View) {

    /**
     * Held weakly so a pending touch animation does not keep a detached view alive.
     */
    private val viewRef: WeakReference<View> = WeakReference(view)

    init {
        // A no-op click listener keeps the view clickable
        if (!view.hasOnClickListeners())
            view.setOnClickListener(NoOpClickListener)

        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                val motion = event.action
                when (motion) {
                    // When the user holds down the view
                    MotionEvent.ACTION_DOWN -> { createScaleDownAnimator()?.start() }
                    // When the user lifts the finger from the view, or a parent takes the gesture over
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { createScaleUpAnimator()?.start() }
                }
                // return false so the view still handles the event itself (clicks and long clicks)
                return false
            }
        })
    }

    private fun createScaleUpAnimator(): Animator? {
        // Starts from the fixed 0.93 rather than the current scale, so an UP during the down
        // animation jumps to 0.93 first.
        val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.93f, 1.0f)
        val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.93f, 1.0f)
        viewRef.get()?.let {
            val anim = ObjectAnimator.ofPropertyValuesHolder(it, scaleX, scaleY)
            anim.duration = 100L
            return anim
        }
        // Null when the view has been collected; callers skip start() via ?.
        return null
    }

    private fun createScaleDownAnimator(): Animator? {
        val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 0.93f)
        val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 0.93f)
        viewRef.get()?.let {
            val anim = ObjectAnimator.ofPropertyValuesHolder(it, scaleX, scaleY)
            anim.duration = 100L
            return anim
        }
        return null
    }

    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {  }
    }
}
