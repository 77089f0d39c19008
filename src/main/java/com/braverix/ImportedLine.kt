package com.braverix

/**
 * One gameplay line imported from an external chart.
 */
class ImportedLine(
    val id: Int,
    val name: String = "",
    val posPct: Int,
    val moveX: Float,
    val moveY: Float,
    val rotate: Float,
    val speed: Float,
    val alpha: Float,
    val keyframes: List<LineKeyframe>,
    val notes: List<RecordedNote>,
    /** Parent line id (-1 = none). */
    val father: Int = -1,
    /** Whether the line follows its father's rotation. */
    val rotWithFather: Boolean = false,
    /** Timeline events per property. */
    val ctrlY: List<CtrlEvent> = emptyList(),
    val ctrlPos: List<CtrlEvent> = emptyList(),
    val ctrlSize: List<CtrlEvent> = emptyList(),
    val ctrlAlpha: List<CtrlEvent> = emptyList(),
    val incline: List<InclineEvent> = emptyList(),
    // ─── Visuals ────────────────────────
    /** Line texture key; empty if none. */
    val texture: String = "",
    val zOrder: Int = 0,
    // ─── Line text ─────────
    val lineText: String = "",
    val textEvents: List<TextEvent> = emptyList(),
    // ─── Per-line scale ─────
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
    // ─── Color ─────────
    val colorEvents: List<ColorEvent> = emptyList(),
    val cover: Boolean = false
)
