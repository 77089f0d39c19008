/*
 * Drives CalibrationActivity with Robolectric. A 60 s duration is registered for the calibration
 * WAV in the cache directory, so the activity's player can run in the shadow. Each tap sets the
 * private caliPlayer position through reflection and then dispatches a down and up touch on the
 * calibration view. The tests read the progress, result and apply views and the activity result
 * that follow.
 */
package com.braverix

import android.app.Activity
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CalibrationActivityTest {

    @Before
    fun knownTrack() {
        val wav = File(RuntimeEnvironment.getApplication().cacheDir, "calibration.wav")
        // This must run before the activity is built, because the shadow player needs media info
        // for this path before it can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
    }

    /** 把校准音轨的播放位置放到 [posMs] 再在校准视图上按下。 */
    private fun tapAt(act: Activity, posMs: Long) {
        val f = CalibrationActivity::class.java.getDeclaredField("caliPlayer").apply { isAccessible = true }
        val mp = f.get(act) as MediaPlayer
        // Setting the position to 0 first makes currentPosition 0, so the next call lands exactly
        // on posMs.
        shadowOf(mp).setCurrentPosition(0)
        shadowOf(mp).setCurrentPosition(posMs.toInt() - mp.currentPosition)
        val v = act.findViewById<View>(R.id.calibView)
        // The down and up events share one timestamp and the point (50, 50).
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50f, 50f, 0))
    }

    @Test
    fun tenTapsSuggestTheMedianDelayAndApplyReturnsIt() {
        val ctl = Robolectric.buildActivity(CalibrationActivity::class.java).setup()
        val act = ctl.get()
        val offsets = longArrayOf(40, 60, 80, 100, 120, 50, 70, 90, 110, 130)
        // Tap k lands d ms after 1600 + 2000·k.
        offsets.forEachIndexed { k, d -> tapAt(act, 1600L + 2000L * k + d) }
        assertEquals("10 / 10", act.findViewById<TextView>(R.id.txtCalibProgress).text.toString())
        val apply = act.findViewById<TextView>(R.id.btnApply)
        assertEquals(View.VISIBLE, apply.visibility)
        // The sorted offsets run from 40 to 130, and the two middle values, 80 and 90, give a
        // median of 85.
        assertEquals("应用 85 ms", apply.text.toString())
        apply.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertEquals(85, shadowOf(act).resultIntent.getIntExtra("delay", 0))

        // Retry resets the progress to zero and hides the apply button again.
        act.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals("0 / 10", act.findViewById<TextView>(R.id.txtCalibProgress).text.toString())
        assertEquals(View.GONE, apply.visibility)
    }

    @Test
    fun aSecondTapOnTheSameDipAddsNothing() {
        val act = Robolectric.buildActivity(CalibrationActivity::class.java).setup().get()
        // The tap at 1650 counts as +50 ms.
        tapAt(act, 1650L)
        // A second tap 50 ms later, near the same point, adds no sample and leaves the last result
        // unchanged.
        tapAt(act, 1700L)
        assertEquals("1 / 10", act.findViewById<TextView>(R.id.txtCalibProgress).text.toString())
        assertEquals("最近一次：+50 ms", act.findViewById<TextView>(R.id.txtCalibResult).text.toString())
    }
}
