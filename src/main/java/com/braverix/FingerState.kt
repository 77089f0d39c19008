/*
 * Mutable per-finger gesture fields, read and written by touch handling. They include press and
 * current coordinates, play and real times at press, line and note targets, and a scrub
 * accumulator.
 */
package com.braverix

// 单指触摸手势的状态
internal class FingerState {
    var downX = 0f; var downY = 0f; var prevY = 0f; var curX = 0f; var curY = 0f
    var downPlayMs = 0L; var downRealMs = 0L
    var moved = false
    var above = true; var blockedKind: LineKind? = null; var mode = 0
    var lineId = 0; var lineDown = false; var willDelete = false; var lineNear = false
    var groupOrigin: Map<Int, RecordedNote>? = null; var groupDrag = false; var extraDt = 0L
    var active = false
    var targetNote = -1; var lastFillSlot = -1L
    val scrubAcc = ScrubMath.Accumulator()
    var downLineId = 0
    var upPlayMs = 0L     // 松手（ACTION_UP）时的播放位置
    var chainCell = -1
}
