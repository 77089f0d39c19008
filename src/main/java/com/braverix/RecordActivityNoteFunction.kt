/*
 * Wraps a call to RecordActivity.transformRecordedNote as a Function1 over RecordedNote. The
 * constructor captures fourteen values, and invoke passes them plus each note. The counter is a
 * mutable Ref.IntRef, so it can carry state from one call to the next.
 */
package com.braverix

import kotlin.jvm.internal.Ref

class RecordActivityNoteFunction(private val posX: Float?, private val holdMs: Long?, private val flipSide: Boolean, private val speed: Float?, private val yOffset: Float?, private val alpha: Float?, private val size: Float?, private val visibleTime: Float?, private val judgeArea: Float?, private val shiftMs: Float?, private val shiftX: Float?, private val tint: String?, private val activity: RecordActivity, private val hitsound: String?, private val counter: Ref.IntRef) : Function1<RecordedNote, RecordedNote> {
    override fun invoke(note: RecordedNote): RecordedNote = RecordActivity.transformRecordedNote(posX, holdMs, flipSide, speed, yOffset, alpha,
            size, visibleTime, judgeArea, shiftMs, shiftX, tint, activity, hitsound,
            counter, note)
}
