package com.braverix

import org.junit.Assert.assertEquals
import org.junit.Test

class SpeedTrackTest {
    @Test
    fun heightReachedAtTheEndOfASlowdownToZeroMapsBackToTheEnd() {
        // 0..1000ms 由速度 1 减到 0：高度 500 处判别式为 0，重根在段末
        val slow = listOf(LineKeyframe(0, 0f, 0f, 0f, speed = 1f), LineKeyframe(1000, 0f, 0f, 0f, speed = 0f))
        val track = SpeedTrack.build(slow, 1f)
        assertEquals(1000.0, track.timeAtHeight(track.heightAt(1000)), 0.5)
    }
}
