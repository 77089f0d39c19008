/*
 * Converts between vertical drag distance in pixels and timeline milliseconds, scaled by view
 * height, a zoom factor and the line's speed. Drag-to-time uses scrubPxPerMs, which floors the
 * speed and clamps the result. Time-to-pixel uses renderPxPerMs with the raw absolute speed, so
 * the two match only when |speed| is at least 0.5. Accumulator keeps state across calls to turn
 * fractional results into whole-ms steps.
 */
package com.braverix

import kotlin.math.abs

/**
 * Shared math mapping drag pixels to timeline milliseconds and back.
 */
object ScrubMath {

    /**
     * Floor for the absolute line speed used when mapping drag pixels to time.
     */
    const val MIN_SCRUB_SPEED = 0.5f

    /**
     * Clamp px/ms to this floor so a degenerate (zero-height) view can't divide by zero.
     */
    const val MIN_PX_PER_MS = 0.004f

    /**
     * Non-finite speeds count as 1 and speeds below 0.5 are raised to it, so a near-stopped line
     * still scrubs at half rate.
     */
    fun effectiveSpeed(lineSpeed: Float): Float {
        val s = abs(lineSpeed)
        return (if (s.isFinite()) s else 1f).coerceAtLeast(MIN_SCRUB_SPEED)
    }

    fun renderPxPerMs(heightPx: Int, timelineScale: Float, lineSpeed: Float): Float {
        val s = abs(lineSpeed)
        return pxPerMs(heightPx, timelineScale) * (if (s.isFinite()) s else 1f)
    }

    fun scrubPxPerMs(heightPx: Int, timelineScale: Float, lineSpeed: Float = 1f): Float =
        (pxPerMs(heightPx, timelineScale) * effectiveSpeed(lineSpeed)).coerceAtLeast(MIN_PX_PER_MS)

    fun msForPixels(dyPx: Float, heightPx: Int, timelineScale: Float, lineSpeed: Float = 1f): Float =
        dyPx / scrubPxPerMs(heightPx, timelineScale, lineSpeed)

    fun pixelsForMs(dtMs: Float, heightPx: Int, timelineScale: Float, lineSpeed: Float = 1f): Float =
        dtMs * renderPxPerMs(heightPx, timelineScale, lineSpeed)

    /**
     * At 720 px height and scale 1 this is 0.16 px/ms, so a 16 px drag at speed 1 is 100 ms, and
     * at speed 0.2 (floored to 0.5) it is 200 ms.
     */
    fun pxPerMs(heightPx: Int, timelineScale: Float): Float =
        heightPx / 720f * 0.16f * timelineScale

    /**
     * Carries sub-ms remainders across frames.
     *
     * Slow pans produce pixel deltas < 1 ms; without an accumulator those collapse
     * to 0 every call and the view freezes. With one, each call returns the integer
     * ms to move and holds the fractional remainder for the next — so very slow
     * drags eventually cross over and start moving.
     */
    class Accumulator {
        private var remainderMs = 0f

        fun push(dyPx: Float, heightPx: Int, timelineScale: Float, lineSpeed: Float = 1f): Int {
            remainderMs += msForPixels(dyPx, heightPx, timelineScale, lineSpeed)
            // Math.round goes to the nearest integer, so the remainder stays within ±0.5 and can
            // turn negative; three calls of 0.3 ms emit 0, 1, 0, leaving −0.1.
            val whole = Math.round(remainderMs)
            remainderMs -= whole
            return whole
        }

        fun reset() { remainderMs = 0f }

        /** The un-emitted sub-ms remainder. */
        fun remainderMs(): Float = remainderMs
    }
}
