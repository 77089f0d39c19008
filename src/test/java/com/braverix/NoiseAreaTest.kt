/*
 * Checks that a NoiseArea keyed by rectangles at 0, 1000 and 2000 ms keeps its size after a JSON
 * round trip.
 */
package com.braverix

import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.abs

class NoiseAreaTest {
    @Test
    fun keyedAreaKeepsItsSizeThroughJsonRoundTrip() {
        val area = NoiseArea(dirty = true, rectKeys = listOf(
            NoiseArea.RectKey(0, -100f, -50f, 100f, 50f),
            NoiseArea.RectKey(1000, -200f, -100f, 200f, 100f),
            NoiseArea.RectKey(2000, -50f, -50f, 50f, 50f)))
        val back = NoiseArea.parseAllAuto(NoiseArea.toJson(listOf(area))).single()
        // The runtime samples the parsed copy, while rectAt is read from the original area.
        val rt = NoiseRuntime(listOf(back))
        // 图表与屏幕同为 1350×900，屏幕尺寸即世界尺寸
        for (t in doubleArrayOf(0.0, 500.0, 1000.0, 1500.0)) {
            val r = area.rectAt(t)
            val s = rt.sample(back, t, 1350f, 900f, 1350f, 900f)!!
            assertEquals(r[2] - r[0], s.xs[1] - s.xs[0], 0.01f)
            assertEquals(r[3] - r[1], abs(s.ys[0] - s.ys[2]), 0.01f)
        }
    }
}
