/*
 * Plays alarm kinds on the module from the app's host and reads the tones Robolectric recorded,
 * stepping the paused main looper to time them. "delayed" plays three 520 ms error tones 650 ms
 * apart, "READY" two 420 ms ack tones, and "late" four 420 ms error tones.
 */
package com.eltetia.myposug

import android.media.ToneGenerator
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MyPosAlarmModuleTest {
    private val alarm get() = reactHost().getNativeModule("MyPosAlarm") as MyPosAlarmModule
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration().toMillis() }

    @Test
    fun delayedPlaysThreeErrorTones650MsApart() {
        alarm.play("delayed")
        // The first tone plays as soon as queued work runs. After 649 ms the second has not
        // played, and at 650 ms it has.
        looper.idle()
        assertEquals(1, tones().size)
        looper.idleFor(Duration.ofMillis(649))
        assertEquals(1, tones().size)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(2, tones().size)
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(List(3) { ToneGenerator.TONE_SUP_ERROR to 520L }, tones())
    }

    @Test
    fun readyPlaysTwoAckTonesAndOtherKindsFourErrorTones() {
        alarm.play("READY")
        looper.idle()
        // Still one tone 559 ms after the first, so the second READY tone is posted later than
        // that.
        looper.idleFor(Duration.ofMillis(559))
        assertEquals(1, tones().size)
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(List(2) { ToneGenerator.TONE_PROP_ACK to 420L }, tones())

        alarm.play("late")
        looper.idleFor(Duration.ofSeconds(5))
        // drop(2) skips the two READY tones, because the recorder keeps every tone played in this
        // test.
        assertEquals(List(4) { ToneGenerator.TONE_SUP_ERROR to 420L }, tones().drop(2))
    }
}
