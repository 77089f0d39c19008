/*
 * Checks that DraftCodec writes the visibleTime of a note with speed 2 as the last field of its
 * line, as the whole number 999999.
 */
package com.braverix

import org.junit.Assert.assertTrue
import org.junit.Test

class DraftCodecTest {
    @Test
    fun largeVisibleTimeIsWrittenWhole() {
        // speed ≠ 1 让附加字段写出，visibleTime 是行尾字段
        val text = DraftCodec.encode(listOf(RecordedNote(1, 100, 100, 0f, speed = 2f)), emptyList(), 0f, 0f, 0f, 1f)
        // The text itself is the failure message, so a mismatch shows the full encoded draft.
        assertTrue(text, text.contains(" 999999\n"))
    }
}
