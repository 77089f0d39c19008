/*
 * Wraps a call to RecordActivity.transformRecordedNote as a Function1 over RecordedNote. The
 * constructor captures fourteen values, and invoke passes them plus each note. The counter is a
 * mutable Ref.IntRef, so it can carry state from one call to the next.
 */
package com.braverix

import kotlin.jvm.internal.Ref

class RecordActivityNoteFunction(private val float1: Float?, private val long1: Long?, private val flag: Boolean, private val float2: Float?, private val float3: Float?, private val float4: Float?, private val float5: Float?, private val float6: Float?, private val float7: Float?, private val float8: Float?, private val float9: Float?, private val text1: String?, private val activity: RecordActivity, private val text2: String?, private val counter: Ref.IntRef) : Function1<RecordedNote, Any?> {
    override fun invoke(note: RecordedNote): Any? = RecordActivity.transformRecordedNote(float1, long1, flag, float2, float3, float4,
            float5, float6, float7, float8, float9, text1, activity, text2,
            counter, note)
}
