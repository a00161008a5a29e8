/*
 * Counts down one break and then passes its service to BreakPauseService.finishBreak. The ticks at
 * each interval are ignored, so only the end of the countdown has an effect.
 */
package app.pause.timer

import android.os.CountDownTimer
import com.brarelix.focus.services.local.pause.BreakPauseService

class BreakPauseTimer(
    private val service: BreakPauseService,
    timeInMillis: Long,
    intervalInMillis: Long
) : CountDownTimer(timeInMillis, intervalInMillis) {
    override fun onFinish() = BreakPauseService.finishBreak(service)

    override fun onTick(millisUntilFinished: Long) {
        // NO-OPS
    }
}
