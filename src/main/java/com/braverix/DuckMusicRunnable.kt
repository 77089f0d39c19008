/*
 * Volume ramp driven by RecordActivity.handler; it clears activity.duckRunnable once finished.
 */
package com.braverix

import android.media.MediaPlayer
import android.os.SystemClock

// Плавно поднимает громкость музыки с 0.35 до 1.0 за [dur] мс, шагая каждые 30 мс.
class DuckMusicRunnable(
    private val dur: Long,
    private val mp: MediaPlayer,
    private val activity: RecordActivity
) : Runnable {
    /**
     * Set on the first run only, so a finished instance posted again ends in one step.
     */
    private var t0 = 0L
    override fun run() {
        if (t0 == 0L) t0 = SystemClock.elapsedRealtime()
        val frac = ((SystemClock.elapsedRealtime() - t0).toFloat() / dur).coerceIn(0f, 1f)
        try {
            // Example: halfway through dur, frac is 0.5, so gain is 0.675.
            val g = 0.65f * frac + 0.35f
            mp.setVolume(g, g)
        } catch (_: Exception) {}
        if (frac < 1f) activity.handler.postDelayed(this, 30L) else activity.duckRunnable = null
    }
}
