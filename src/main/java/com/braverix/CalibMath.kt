/*
 * Matches tap times to the nearest dip on a repeating grid and rejects taps outside that dip's
 * early/late window. It also gives an integer median for summarising the tap offsets.
 */
package com.braverix

/**
 * Calibration math. Maps real tap times back onto the song's repeating dip grid:
 * off-beat taps land on the nearest repeat, and anything outside the early/late window
 * of a dip is rejected.
 */
object CalibMath {
    /** One accepted tap: the [dipPos] (ms) it was matched to, and its [delta] (tap - dip). */
    class Tap(val dipPos: Long, val delta: Long)

    /**
     * Map [posMs] onto the nearest repeat of the dip grid and decide whether it counts.
     * Accepted iff posMs is no more than earlyMs before the FIRST dip, and the delta to the nearest repeat
     * is within [-earlyMs, +lateMs] of a dip. Returns null for taps before the window opens
     * or too far off.
     */
    fun mapTap(posMs: Long, dipOffsetMs: Long, cycleMs: Long, earlyMs: Long, lateMs: Long): Tap? {
        if (posMs < dipOffsetMs - earlyMs) return null
        /**
         * Index of the nearest dip. For example, offset 1000, cycle 2000 and tap 3080 give k=1,
         * dip 3000 and delta 80, which is accepted when lateMs is at least 80.
         */
        val k = Math.round((posMs - dipOffsetMs).toDouble() / cycleMs)
        val dipPos = dipOffsetMs + k * cycleMs
        val delta = posMs - dipPos
        if (delta < -earlyMs || delta > lateMs) return null
        return Tap(dipPos, delta)
    }

    /** Median of [values]; 0 if empty. */
    fun median(values: List<Long>): Long {
        if (values.isEmpty()) return 0L
        val s = values.sorted()
        val n = s.size
        // An even count averages the two middle values with integer division, so [1, 2] gives 1.
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2
    }
}
