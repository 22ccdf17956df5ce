/*
 * Exposes a React Native method, MyPosAlarm.play, that plays a short alarm tone sequence chosen by
 * a kind string. The work is posted to the main looper. A tone generator on the alarm stream at
 * maximum volume starts one tone of the pattern, then posts the next step after a fixed interval.
 * The generator is released once the pattern ends. Each call builds its own generator, so
 * overlapping calls play at the same time.
 */
package com.eltetia.myposug

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class MyPosAlarmModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "MyPosAlarm"

    @ReactMethod
    fun play(kind: String) {
        Handler(Looper.getMainLooper()).post {
            val toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            val normalizedKind = kind.lowercase()
            // Kind is matched case-insensitively: "delayed" gives three error tones, "ready" gives
            // two acknowledgment tones, and any other string gives four error tones.
            val pattern = when (normalizedKind) {
                "delayed" -> listOf(
                        ToneGenerator.TONE_SUP_ERROR,
                        ToneGenerator.TONE_SUP_ERROR,
                        ToneGenerator.TONE_SUP_ERROR,
                )
                "ready" -> listOf(
                        ToneGenerator.TONE_PROP_ACK,
                        ToneGenerator.TONE_PROP_ACK,
                )
                else -> listOf(
                        ToneGenerator.TONE_SUP_ERROR,
                        ToneGenerator.TONE_SUP_ERROR,
                        ToneGenerator.TONE_SUP_ERROR,
                        ToneGenerator.TONE_SUP_ERROR,
                )
            }
            // For "delayed", a 520 ms tone starts every 650 ms, leaving a 130 ms gap; for other
            // kinds, a 420 ms tone starts every 560 ms, leaving a 140 ms gap.
            val toneDuration = when (normalizedKind) {
                "delayed" -> 520
                else -> 420
            }
            val toneInterval = when (normalizedKind) {
                "delayed" -> 650L
                else -> 560L
            }
            val handler = Handler(Looper.getMainLooper())

            // The index moves one step per post; for "ready" it plays at 0 and 1, then at 2 the
            // generator is released.
            fun playTone(index: Int) {
                if (index >= pattern.size) {
                    toneGenerator.release()
                    return
                }
                toneGenerator.startTone(pattern[index], toneDuration)
                handler.postDelayed({ playTone(index + 1) }, toneInterval)
            }

            // Only a failure in the first, synchronous tone is caught here; later steps run from
            // the handler, outside this try.
            try {
                playTone(0)
            } catch (_: Exception) {
                toneGenerator.release()
            }
        }
    }
}
