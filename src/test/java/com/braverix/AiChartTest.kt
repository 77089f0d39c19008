/*
 * Drives AiChart edits by feeding single JSON lines to applyJsonLine against a one-line Holder,
 * then checks the changed notes, keyframes and digest text.
 */
package com.braverix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AiChartTest {
    private fun holder(vararg notes: RecordedNote) =
        AiChart.Holder(mutableListOf(Line(0)), notes.toMutableList(), 1)

    @Test
    fun fixToDragKeepsItInstantButHoldIsStretched() {
        val st = holder(RecordedNote(1, 1000, 1000, 0f), RecordedNote(1, 3000, 3000, 0f))
        AiChart.applyJsonLine("""{"fix":0,"type":4}""", st, 10_000, 120.0, 4)
        AiChart.applyJsonLine("""{"fix":1,"note":2}""", st, 10_000, 120.0, 4)
        // The instant note changed to type 4 keeps endMs equal to its start of 1000.
        assertEquals(4 to 1000L, st.notes[0].type to st.notes[0].endMs)
        // The note at 3000 changed to type 2 gets an end 400 ms later.
        assertEquals(2 to 3400L, st.notes[1].type to st.notes[1].endMs)
    }

    @Test
    fun replacingAKeyframeKeepsItsScale() {
        val st = holder()
        st.lines[0].keyframes.add(LineKeyframe(500, 0f, 0f, 0f, 1f, 1f, 2f, 3f))
        AiChart.applyJsonLine("""{"kf":0,"t":500,"x":0.5}""", st, 10_000, 120.0, 4)
        // Only x changes to 0.5, the last two values 2 and 3 survive, and no second keyframe
        // appears at 500.
        assertEquals(LineKeyframe(500, 0.5f, 0f, 0f, 1f, 1f, 2f, 3f), st.lines[0].keyframes.single())
    }

    @Test
    fun copiedLinesKeepTheirLayer() {
        val copies = AiChart.copyLines(listOf(Line(0).apply { zOrder = 3 }))
        // zOrder 3 on the source line shows up as layer=3 in the digest of the copy.
        assertTrue(AiChart.chartDigest(copies, emptyList()).contains(" layer=3；"))
    }
}
