/*
 * Holds a parsed chart in a neutral form: metadata, timing, initial line placement and per-line
 * data. notes merges every line's notes into one list sorted by start time, built once when the
 * chart is constructed. lineCount and keyframes read lines again on each access.
 */
package com.braverix

/** Parsed chart, neutral format. */
class ImportedChart(
    val name: String,
    val composer: String,
    /** Charter credit. */
    val charter: String,
    /** Difficulty label, e.g. "SP Lv.6" / "IN Lv.15" / "SP Lv.12". */
    val level: String,
    val bpm: Double,
    /** Number of BPM changes in the source. */
    val bpmChanges: Int,
    val speed: Double,
    val linePosPct: Int,
    /** Initial line offset. */
    val lineMoveX: Float,
    val lineMoveY: Float,
    val lineRotate: Float,
    val lines: List<ImportedLine>,
    val hLines: Int,
    val vLines: Int,
    val musicName: String?,
    val imageName: String?,
    val warnings: List<String>,
    /** Raw BPM segments. */
    val bpmSegments: List<BpmSegment> = emptyList(),
    val noiseAreas: List<NoiseArea> = emptyList(),
    val videos: List<VideoBg> = emptyList(),
    /** Free-form extra effects. */
    val extraEffects: String = ""
) {
    /** All notes across lines, merged by start time. */
    val notes: List<RecordedNote> = lines.flatMap { it.notes }.sortedBy { it.startMs }
    /**
     * Counted from lines, separately from the stored hLines and vLines values.
     */
    val lineCount: Int get() = lines.size

    /** Keyframes of the first line, or empty if there are no lines. */
    val keyframes: List<LineKeyframe> get() = lines.firstOrNull()?.keyframes ?: emptyList()
}
