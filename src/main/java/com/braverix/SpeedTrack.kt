/*
 * Models a line's scroll speed over time as straight segments between keyframes. build precomputes
 * the area under the curve up to each keyframe, so a lookup only has to handle one segment.
 * heightAt finds the segment by binary search and adds its trapezoid area. timeAtHeight scans for
 * the segment whose cumulative range holds the target and solves that segment's quadratic. Before
 * the first keyframe and after the last, the speed stays at the nearest keyframe's value.
 */
package com.braverix

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Piecewise-linear speed track built from a line's keyframes.
 *
 *  - the scroll distance up to a time is the trapezoid area under the speed curve
 *    (`heightAt`);
 *  - the inverse (`timeAtHeight`) finds where the track has accumulated a target
 *    distance.
 *
 * Time in ms.
 */
class SpeedTrack private constructor(
    private val times: LongArray,       // keyframe times, ascending
    private val s0: FloatArray,         // speed at the start of each segment
    private val s1: FloatArray,         // speed at the end of each segment
    private val cum: DoubleArray        // cumulative area up to each keyframe
) {
    /** True when no keyframe carries a negative speed. */
    val monotonic: Boolean = times.indices.none { s0[it] < 0f || s1[it] < 0f }

    /**
     * When t precedes every keyframe, ans is never set and index 0 is returned; heightAt handles
     * that case first and speedAt clamps its fraction to 0.
     */
    private fun idxOf(t: Long): Int {
        // last keyframe whose time <= t
        var lo = 0; var hi = times.size - 1; var ans = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (times[mid] <= t) { ans = mid; lo = mid + 1 } else hi = mid - 1
        }
        return ans
    }

    /** Speed at time [t], linearly interpolated within its segment. */
    fun speedAt(t: Long): Float {
        val i = idxOf(t)
        // After the last keyframe the speed stays at that keyframe's value.
        if (i >= times.size - 1) return s0[i]
        val span = (times[i + 1] - times[i]).coerceAtLeast(1L)
        val a = ((t - times[i]).toFloat() / span).coerceIn(0f, 1f)
        return s0[i] + (s1[i] - s0[i]) * a
    }

    /** Area under the speed curve from t=0 to [t]. */
    fun heightAt(t: Long): Double {
        if (times.isEmpty()) return 0.0
        // The speed is held at s0[0] before the first keyframe, consistent with cum[0] =
        // s0[0]·times[0].
        if (t <= times[0]) return s0[0].toDouble() * t
        val i = idxOf(t)
        if (i >= times.size - 1) return cum[i] + s0[i].toDouble() * (t - times[i])
        val span = (times[i + 1] - times[i]).coerceAtLeast(1L)
        val d = (t - times[i]).toDouble()
        // Linear speed integrates to s0·d + (s1−s0)·d²/(2·span); with keyframes (0 ms, 1) and
        // (1000 ms, 3), t = 500 gives 500 + 2·250000/2000 = 750.
        return cum[i] + s0[i] * d + (s1[i] - s0[i]) * d * d / (2.0 * span)
    }

    /** The time at which cumulative height reaches [h] — inverse of [heightAt].
     *  Solves the quadratic per segment. */
    fun timeAtHeight(h: Double): Double {
        if (times.isEmpty()) return 0.0
        if (h <= 0.0) return 0.0
        if (h <= cum[0]) {      // before the first keyframe: constant s0[0]
            return if (s0[0] > 1e-9f) (h / s0[0]).coerceAtLeast(0.0) else 0.0
        }
        for (i in 0 until times.size - 1) {
            // Both bounds are tested because negative speeds make the cumulative area fall within
            // a segment; on non-monotonic tracks the first matching segment wins.
            if (h > max(cum[i], cum[i + 1]) || h < min(cum[i], cum[i + 1])) continue   // outside this segment
            val span = (times[i + 1] - times[i]).coerceAtLeast(1L).toDouble()
            val v0 = s0[i].toDouble(); val dv = (s1[i] - s0[i]).toDouble()
            val need = h - cum[i]
            if (abs(dv) < 1e-9) {
                if (abs(v0) < 1e-9) return times[i].toDouble()
                return times[i] + (need / v0).coerceIn(0.0, span)
            }
            val aa = dv / (2.0 * span)
            // Solves aa·x² + v0·x − need = 0 for the offset x into the segment; for h = 750 in the
            // example above, aa = 0.001, disc = 1 + 3 = 4 and x = (−1 + 2)/0.002 = 500.
            val disc = v0 * v0 + 4.0 * aa * need
            // A zero (or rounded-negative) discriminant means the double root −v0/(2·aa), e.g. the
            // end of a segment slowing to zero.
            if (disc <= 0.0) return times[i] + (-v0 / (2.0 * aa)).coerceIn(0.0, span)
            val sq = sqrt(disc)
            val t1 = (-v0 + sq) / (2.0 * aa)
            val t2 = (-v0 - sq) / (2.0 * aa)
            // A root inside the segment is preferred; otherwise t1 is taken and clamped to the
            // span.
            val root = when {
                t1 in 0.0..span -> t1
                t2 in 0.0..span -> t2
                else -> t1
            }
            return times[i] + root.coerceIn(0.0, span)
        }
        val last = times.size - 1
        // Past the last keyframe the final constant speed extends the area linearly; a zero final
        // speed pins the result to the last keyframe time.
        return if (s0[last] > 1e-9f) times[last] + (h - cum[last]) / s0[last]
        else times[last].toDouble()
    }

    companion object {
        /**
         * A flat track: constant [speed] forever, `heightAt(t) = speed·t`.
         * [build] returns this for an empty keyframe list.
         */
        fun constant(speed: Float): SpeedTrack {
            // Negative or non-finite speeds become 1.
            val s = if (speed.isFinite() && speed >= 0f) speed else 1f
            return SpeedTrack(longArrayOf(0L), floatArrayOf(s), floatArrayOf(s), doubleArrayOf(0.0))
        }

        /**
         * Build a track from a line's keyframes. A keyframe with a non-finite speed falls
         * back to [baseSpeed]. The curve is clamped at each end (speedAt before first /
         * after last = nearest).
         */
        fun build(keyframes: List<LineKeyframe>, baseSpeed: Float): SpeedTrack {
            val base = if (baseSpeed.isFinite() && baseSpeed >= 0f) baseSpeed else 1f
            if (keyframes.isEmpty()) return constant(base)
            // Sorting makes input order irrelevant; keyframes with equal times form zero-length
            // segments, and the 1 ms span floor elsewhere keeps those from dividing by zero.
            val sorted = keyframes.sortedBy { it.timeMs }
            val n = sorted.size
            val times = LongArray(n) { i -> sorted[i].timeMs }
            val speeds = FloatArray(n) { i -> if (sorted[i].speed.isFinite()) sorted[i].speed else base }
            // speedsAfter: the speed at the end of each segment = the next keyframe's
            // speed; the last keyframe keeps its own.
            val speedsAfter = FloatArray(n) { i ->
                if (i < n - 1) {
                    val a = sorted[i + 1].speed
                    if (a.isFinite()) a else base
                } else speeds[i]
            }
            val cum = DoubleArray(n)
            // area from t=0 to the first keyframe at the first keyframe's speed
            cum[0] = speeds[0].toDouble() * times[0]
            for (i in 0 until n - 1) {
                val dt = (times[i + 1] - times[i]).toDouble()
                // Each segment adds its trapezoid area: the mean of its two end speeds times its
                // length.
                cum[i + 1] = cum[i] + (speeds[i] + speedsAfter[i]) / 2.0 * dt
            }
            return SpeedTrack(times, speeds, speedsAfter, cum)
        }
    }
}
