/*
 * Starts each MediaPlayer as soon as it finishes preparing, so playback begins without a separate
 * start call.
 */
package app.pause.sound

import android.media.MediaPlayer

object PlaybackStartListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer) = mediaPlayer.start()
}
