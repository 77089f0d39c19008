/*
 * Records one undoable edit as a list of note operations plus optional before/after snapshots of
 * lines, clipboard, noise, videos and timing metadata. While editing, the caller logs changes
 * through noteAdded, noteRemoved and noteModified, then calls captureAfter once with the final
 * note list to fill in the new values. redoNotes replays the ops in order and undoNotes replays
 * them in reverse. The snapshot fields are set from outside, and snapRefs weighs them by size.
 */
package com.braverix

class UndoEntry {
    // 노트 연산 (전체 사본 대신 연산만 기록)
    sealed interface Op {
        class Added(val note: RecordedNote) : Op
        class Removed(val index: Int, val note: RecordedNote) : Op
        /**
         * newNote stays null until captureAfter fills it, and redo skips a Modified op whose
         * newNote is still null.
         */
        class Modified(val index: Int, val old: RecordedNote, var newNote: RecordedNote? = null) : Op
    }
    val ops = ArrayList<Op>()
    private val modifiedIdx = HashSet<Int>()   // 같은 노트 재수정 시 중복 기록 방지
    var activeLineBefore = -1   // 편집 전 활성 라인
    var activeLineAfter = -1
    // 연산 외 변화 스냅샷: 라인·클립 등
    var linesBefore: List<LineSnap>? = null
    var linesAfter: List<LineSnap>? = null
    var clipBefore: List<RecordView.ClipEntry>? = null
    var clipAfter: List<RecordView.ClipEntry>? = null
    // 노이즈 전체 스냅샷 — 영역 + 레이어 선언 키
    var noiseBefore: NoiseSnap? = null
    var noiseAfter: NoiseSnap? = null
    var videosBefore: VideoSnap? = null
    var videosAfter: VideoSnap? = null
    var metaBefore: MetaSnap? = null
    var metaAfter: MetaSnap? = null

    // 박자·타이밍 메타 스냅(bpm·segments·offset) + 가로·세로선 단위
    class MetaSnap(
        val bpm: Double,
        val bpmOffsetMs: Double,
        val hLines: Int,
        val vLines: Int,
        val bpmSegments: List<BpmSegment> = emptyList(),
        val speed: Float = 0f,   // 노트 낙하속도 배율
    )

    // colorEvents = 색 이벤트 스냅, cover = 커버 라인 여부.
    // scaleX/scaleY = 라인 가로·세로 배율, 기본값 1·1.
    class LineSnap(val id: Int, val posPct: Int, val moveX: Float, val moveY: Float,
                   val rotate: Float, val speed: Float, val name: String,
                   val keyframes: List<LineKeyframe>,
                   val fatherId: Int = -1, val rotWithFather: Boolean = false,
                   val ctrlY: List<CtrlEvent> = emptyList(),
                   val ctrlPos: List<CtrlEvent> = emptyList(),
                   val ctrlSize: List<CtrlEvent> = emptyList(),
                   val ctrlAlpha: List<CtrlEvent> = emptyList(),
                   val incline: List<InclineEvent> = emptyList(),
                   val texture: String = "",
                   val lineText: String = "",
                   val scaleX: Float = 1f, val scaleY: Float = 1f,
                   val zOrder: Int = 0, val alpha: Float = 1f,
                   val text: List<TextEvent> = emptyList(),
                   val textEnterFx: Int = 0, val textExitFx: Int = 0,
                   val textEnterMs: Long = 300L, val textExitMs: Long = 300L,
                   val colorEvents: List<ColorEvent> = emptyList(),
                   val cover: Boolean = false)

    // areas = 노이즈 영역, declaredLayers = 레이어 선언 집합, order = 선 순서.
    class NoiseSnap(val areas: List<NoiseArea>,
                    val declaredLayers: Set<String> = emptySet(),
                    val order: List<String> = emptyList())

    // 배경 동영상 목록 전체 스냅
    class VideoSnap(val items: List<VideoBg>)

    /**
     * Sums, for both sides, each line snapshot's keyframes plus text events, the noise areas, the
     * video items and the clip notes; a null snapshot counts 0. For example, one line with 3
     * keyframes and 2 text events on each side gives 10.
     */
    fun snapRefs(): Long =
        (linesBefore?.sumOf { it.keyframes.size.toLong() + it.text.size } ?: 0L) +
        (linesAfter?.sumOf { it.keyframes.size.toLong() + it.text.size } ?: 0L) +
        (noiseBefore?.areas?.size?.toLong() ?: 0L) + (noiseAfter?.areas?.size?.toLong() ?: 0L) +
        (videosBefore?.items?.size?.toLong() ?: 0L) + (videosAfter?.items?.size?.toLong() ?: 0L) +
        (clipBefore?.sumOf { it.notes.size.toLong() } ?: 0L) + (clipAfter?.sumOf { it.notes.size.toLong() } ?: 0L)

    /**
     * Only the ops and the before-side snapshots decide emptiness.
     */
    fun isEmpty() = ops.isEmpty() && linesBefore == null && clipBefore == null && noiseBefore == null &&
        videosBefore == null && metaBefore == null
    fun noteAdded(n: RecordedNote) { ops.add(Op.Added(n)) }
    fun noteRemoved(index: Int, n: RecordedNote) {
        ops.add(Op.Removed(index, n))
        // 이 idx의 수정 기록 표시 해제 — 다음 수정이 새로 기록되도록
        modifiedIdx.remove(index)
    }
    // 수정: 노트당 첫 1회만 old 보관
    fun noteModified(index: Int, old: RecordedNote) {
        // HashSet.add returns false for an index already marked, so a second modify of index 5
        // adds nothing and the first old value is kept.
        if (modifiedIdx.add(index)) ops.add(Op.Modified(index, old))
    }
    // 최종 상태로 수정분 새값 채움
    fun captureAfter(notes: MutableList<RecordedNote>) {
        // getOrNull gives null when the index is past the end of the final list, which leaves that
        // op without a new value.
        for (op in ops) if (op is Op.Modified) op.newNote = notes.getOrNull(op.index)
        // Clearing the marks lets a later edit on the same entry record fresh old values.
        modifiedIdx.clear()
    }
    fun redoNotes(notes: MutableList<RecordedNote>) {
        // Added always appends to the end of the list, and Removed or Modified ops with an
        // out-of-range index are skipped.
        for (op in ops) when (op) {
            is Op.Added -> notes.add(op.note)
            is Op.Removed -> if (op.index in 0 until notes.size) notes.removeAt(op.index)
            is Op.Modified -> op.newNote?.let { if (op.index in 0 until notes.size) notes[op.index] = it }
        }
    }
    /**
     * Added is undone by dropping the last element, which matches the appending done in redo.
     * Removed reinserts at the index clamped to 0..size, so index 7 on a 4-note list inserts at 4.
     */
    fun undoNotes(notes: MutableList<RecordedNote>) {
        // 역순으로 되돌림
        for (op in ops.asReversed()) when (op) {
            is Op.Added -> if (notes.isNotEmpty()) notes.removeAt(notes.lastIndex)
            is Op.Removed -> notes.add(op.index.coerceIn(0, notes.size), op.note)
            is Op.Modified -> if (op.index in 0 until notes.size) notes[op.index] = op.old
        }
    }
}
