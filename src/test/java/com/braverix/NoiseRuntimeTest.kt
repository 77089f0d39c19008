/*
 * Checks that NoiseRuntime hit-tests a finger against the block as enlarged by its scale tracks.
 */
package com.braverix

import org.junit.Assert.assertTrue
import org.junit.Test

class NoiseRuntimeTest {
    @Test
    fun touchInsideAreaEnlargedByScaleTrackHits() {
        // One event scales from 1 to 3 over 0–1000 ms and is used for both axes.
        val grow = listOf(NoiseArea.NoiseEvent(0.0, 1000.0, 1f, 3f))
        val area = NoiseArea(left = -50f, bottom = -50f, right = 50f, top = 50f,
            intervals = listOf(NoiseArea.Interval(0.0, 5000.0)),
            tracks = mapOf("scaleXEvents" to grow, "scaleYEvents" to grow))
        // 1000ms 时放大到 ±150；世界 (120, 0) 在放大后的块内，但在未放大的半对角线圆（≈71）外
        assertTrue(NoiseRuntime(listOf(area)).updateFinger(1, true, 675f + 120f, 450f, 1000.0, 1350f, 900f, 1350f, 900f))
    }
}
