/*
 * Keeps a single process-wide listener on the phone's call state and forwards idle and ringing
 * transitions to optional callbacks; other states such as off-hook are ignored. Callers get the
 * shared instance through getInstance, then assign onRinging or onIdle; events that arrive before
 * a callback is assigned invoke nothing.
 */
package app.telephony

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

class TelephonyHelper private constructor(val context: Context) {

    private val telephonyManager
            = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val telephonyListener = TelephonyListener()
    var onRinging: (() -> Unit)? = null
    var onIdle: (() -> Unit)? = null

    /**
     * Registration happens once, during construction, and this class contains no unregistration,
     * so the listener stays registered as long as the instance exists.
     */
    init { telephonyManager.listen(telephonyListener, PhoneStateListener.LISTEN_CALL_STATE) }

    inner class TelephonyListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                // Call is Idle
                TelephonyManager.CALL_STATE_IDLE -> {
                    Log.d("TelephonyHelper", "Call Idle")
                    onIdle?.invoke()
                }
                // Call is Ringing
                TelephonyManager.CALL_STATE_RINGING -> {
                    Log.d("TelephonyHelper", "Call Ringing")
                    onRinging?.invoke()
                }
            }
        }
    }

    companion object {
        @Volatile private var instance: TelephonyHelper? = null
        fun getInstance(context: Context): TelephonyHelper {
            // The lock makes the null check and the creation one step, so concurrent first calls
            // build only one helper; the context passed on the first call is the one kept for
            // every later call.
            synchronized(this) {
                if (instance == null) instance = TelephonyHelper(context)
                return instance!!
            }
        }
    }
}
