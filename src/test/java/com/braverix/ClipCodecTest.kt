/*
 * Checks that ClipCodec's encode-then-decode round trip keeps a visibleTime of 999999 exactly,
 * with a delta of 0.
 */
package com.braverix

import org.junit.Assert.assertEquals
import org.junit.Test

class ClipCodecTest {
    @Test
    fun largeVisibleTimeSurvivesRoundTrip() {
        // speed ≠ 1 让五个附加字段都写出
        val note = RecordedNote(1, 100, 100, 0f, speed = 2f, visibleTime = 999999f)
        assertEquals(999999f, ClipCodec.decode(ClipCodec.encode(listOf(note))).single().visibleTime, 0f)
    }
}
