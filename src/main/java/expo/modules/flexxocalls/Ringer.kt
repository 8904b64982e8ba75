/*
 * Plays the ringback tone on the voice-call stream at volume 80, at most one generator at a time.
 */
package expo.modules.flexxocalls

import android.media.AudioManager
import android.media.ToneGenerator

// The ringback a caller hears while the other side rings.
object Ringer {
    private var tone: ToneGenerator? = null

    @Synchronized
    fun startRingback() {
        // A second start while a tone plays is ignored.
        if (tone != null) return
        tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply {
            startTone(ToneGenerator.TONE_SUP_RINGTONE)
        }
    }

    @Synchronized
    fun stopRingback() {
        tone?.run {
            stopTone()
            release()
        }
        tone = null
    }
}
