/*
 * Immutable note record holding type, timing, position, and display and judging options; defaults
 * fill every field after posX.
 */
package com.braverix

/**
 * For hasExtExtras, tint 0 counts as set, while -1 or any negative tint does not; hitsound counts
 * only if non-empty.
 */
data class RecordedNote(
    val type: Int,
    val startMs: Long,
    val endMs: Long,
    val posX: Float,
    val pass: Int = 1,
    val lineId: Int = 0,
    val above: Boolean = true,
    val fake: Boolean = false,
    val speed: Float = 1f,
    val yOffset: Float = 0f,
    val alpha: Float = 1f,
    val size: Float = 1f,
    val visibleTime: Float = 999999f,
    val judgeArea: Float = 1f,
    val tint: Int = -1,
    val tintHit: Int = -1,
    val hitsound: String = ""
) {
    // Есть ли у ноты значения, отличные от умолчаний judgeArea/tint/tintHit/hitsound.
    val hasExtExtras: Boolean get() =
        judgeArea != 1f || tint >= 0 || tintHit >= 0 || hitsound.isNotEmpty()
}
