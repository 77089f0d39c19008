/*
 * The editor canvas: draws the chart at the playhead. The stage is the chart's 1350 × 900 space
 * scaled into the view; each line stands at its pose (posPct from the top, moveX/moveY in half
 * stage units, rotate in degrees) and shows the notes whose start lies in NoteFrustum's window on
 * its speed track, falling toward it by the height between their time and now.
 */
package com.braverix

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Holds the chart the editor works on and draws it at nowMs; in play mode it hands drawing and
 * touch to PlayTest, otherwise touch goes to RecordTouch. After changing notes, notesChanged must
 * be called, and after changing noises, noiseChanged. Drawing reads the per-line index, the
 * start-sorted order and the NoiseRuntime built there, not the raw lists. linePose turns a line's
 * own pose into screen coordinates, and RecordTouch uses it for hit testing too. onDraw paints the
 * background, grid, noise and each line with its notes, then the touch overlay on top.
 */
class RecordView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** 剪贴板的一项：音符与是否剪切。 */
    class ClipEntry(val notes: List<RecordedNote>, val cut: Boolean)

    // 键盘面板行的横滑状态
    var rowDragActive = false
    /**
     * RecordTouch writes these during row swipes and reads them back in drawOverlay. rowDragTarget
     * is -1, 0 or 1, and kbClipAnimTop stays negative when no new-clip slide is running.
     */
    var rowDragRow = -1
    var rowDragDx = 0f
    var rowDragTarget = 0
    var kbClipAnimTop = -1f
    var kbClipAnimDx = 0f

    /** 噪声图层的绘制顺序（layerId）。 */
    val noiseLayerOrder: MutableList<String> = mutableListOf()

    // ===== 谱面数据 =====
    val lines = mutableListOf<Line>()
    val notes = mutableListOf<RecordedNote>()
    val noises = mutableListOf<NoiseArea>()
    /**
     * Oldest entry first; the panel shows the last one on its top row.
     */
    val clip = mutableListOf<ClipEntry>()
    val videos = mutableListOf<VideoBg>()
    val declaredLayers = LinkedHashSet<Int>()
    val declaredNoiseLayers = LinkedHashSet<String>()
    var extraEffects = ""
    /**
     * Rebuilt only in noiseChanged, from the noises sorted by layer order.
     */
    var noiseRuntime = NoiseRuntime(emptyList())
        private set
    /** 录制 / 编辑的触摸处理（RecordEditing 装上）；选中的音符下标。 */
    internal var touch: RecordTouch? = null
    /**
     * Indices into notes.
     */
    val selected = HashSet<Int>()


    var bpm = 120.0
    var bpmOffsetMs = 0.0
    var hLines = 4
    var vLines = 8
    var chartSpeed = 1f
    var activeLine = 0
    var showDoubleHints = true
    /** 试玩模式：播放页的画布，绘制、判定交给 [play]。 */
    var playMode = false
    /**
     * Must be set before playMode is turned on, since onDraw and onTouchEvent call it without
     * checking.
     */
    lateinit var play: PlayTest
    /** 当前播放位置（ms）。 */
    var nowMs = 0L
        set(v) { field = v; invalidate() }

    /**
     * Null until the first notesChanged, and drawNotes draws nothing while it is null.
     */
    private var index: NoteIndex.Result? = null
    private var sortedAll = IntArray(0)

    /** 音符列表变化后调用：重建按线分组的索引。 */
    fun notesChanged() {
        // Groups note indices by line, each group sorted by start, so drawNotes can binary-search
        // its window.
        index = NoteIndex.build(notes) { NoteFrustum.sortIdxByStart(it, notes) }
        // All note indices sorted by start, used for the double hints.
        sortedAll = IntArray(notes.size) { it }.also { NoteFrustum.sortIdxByStart(it, notes) }
        invalidate()
    }

    /** 噪声区域或其图层顺序变化后调用：NoiseRuntime 每个列表只建一次。 */
    fun noiseChanged() {
        // New layer ids are appended in first-seen order, and the existing order is kept.
        for (a in noises) if (a.layerId !in noiseLayerOrder) noiseLayerOrder.add(a.layerId)
        noiseRuntime = NoiseRuntime(noises.sortedWith(NoiseLayerOrderComparator(this)))
        invalidate()
    }

    // ===== 坐标 =====
    val stageScale: Float get() = minOf(width / 1350f, height / 900f).coerceAtLeast(0.0001f)
    /** 音符下落：每 ms 的像素（乘线速度与谱面速度）。 */
    val pxPerMs: Float get() = 0.6f * stageScale * chartSpeed

    /** 线在 now 时的屏幕位姿 [cx, cy, rotateDeg]。 */
    fun linePose(l: Line, now: Long, out: FloatArray) {
        l.poseInto(now, pose)
        val s = stageScale
        // moveX is in half stage widths from the centre: moveX 0.5 at scale 1 is 337.5 px right of
        // centre.
        out[0] = width / 2f + pose[0] * 675f * s
        // posPct 50 is the centre and each percent is 9 px of the 900 px stage, plus moveY in half
        // heights; posPct 70 with moveY 0 is 180 stage px below centre.
        out[1] = height / 2f + ((l.posPct - 50) * 9f + pose[1] * 450f) * s
        out[2] = pose[2]
    }

    private val pose = FloatArray(3)
    private val screenPose = FloatArray(3)
    private val scale = FloatArray(2)
    private val fx = FloatArray(1)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // In play mode PlayTest draws the whole frame.
        if (playMode) return play.draw(canvas)
        canvas.drawColor(0xFF101018.toInt())
        drawGrid(canvas)
        drawNoise(canvas)
        val now = nowMs
        // Hints cover notes starting within the next 6000 ms.
        val hints = if (showDoubleHints) NoteAlgos.doubleHints(sortedAll, sortedAll.size, now, now + 6000L, 1L,
            { notes[it].startMs }, { false }) else emptySet()
        for ((i, l) in lines.withIndex()) drawLine(canvas, l, i == activeLine, now, hints)
        touch?.drawOverlay(canvas)
    }

    /** 竖向 vLines 等分线，横向每拍 hLines 等分的节拍线（随时间下落到活动线）。 */
    private fun drawGrid(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = 0x33FFFFFF
        val w = width.toFloat(); val h = height.toFloat()
        // vLines - 1 vertical lines split the width evenly.
        for (i in 1 until vLines.coerceAtLeast(1)) canvas.drawLine(w * i / vLines, 0f, w * i / vLines, h, paint)
        val l = lines.getOrNull(activeLine) ?: return
        linePose(l, nowMs, screenPose)
        val stepMs = 60000.0 / bpm.coerceAtLeast(1.0) / hLines.coerceAtLeast(1)
        // The first grid step at or after now, counted from the BPM offset.
        val first = Math.ceil((nowMs - bpmOffsetMs) / stepMs).toLong()
        var k = first
        while (true) {
            val t = (bpmOffsetMs + k * stepMs).toLong()
            // Each step sits above the active line by its speed-track height difference from now,
            // times pxPerMs.
            val y = screenPose[1] - ((l.speedTrack().heightAt(t) - l.speedTrack().heightAt(nowMs)) * pxPerMs).toFloat()
            // Stops at the top of the view, or after 400 steps when the track barely rises.
            if (y < 0f || k - first > 400) break
            // Every hLines-th step starts a beat and is drawn brighter.
            paint.color = if (k % hLines == 0L) 0x66FFFFFF else 0x22FFFFFF
            canvas.drawLine(0f, y, w, y, paint)
            k++
        }
    }

    private fun drawNoise(canvas: Canvas) {
        val s = stageScale
        paint.style = Paint.Style.FILL
        for (a in noiseRuntime.areas) {
            val smp = noiseRuntime.sample(a, nowMs.toDouble(), 1350f * s, 900f * s, width.toFloat(), height.toFloat()) ?: continue
            // Opacity 0x30 rises to 0xA0 at full intensity.
            fillNoise(canvas, smp, 0x30, 0x70)
        }
    }

    /** 画一块噪点的四边形：不透明度 [base] + [span] × 高亮强度，预警块为红色。 */
    internal fun fillNoise(canvas: Canvas, smp: NoiseRuntime.Sample, base: Int, span: Int) {
        path.reset()
        path.moveTo(smp.xs[0], smp.ys[0])
        for (i in 1 until 4) path.lineTo(smp.xs[i], smp.ys[i])
        path.close()
        // With intensity 0.5, alpha is 0x30 + 0x70 × 0.5 = 104.
        val alpha = (base + span * smp.intensity).toInt().coerceIn(0, 255)
        paint.style = Paint.Style.FILL
        // Red for warning areas, purple otherwise; alpha goes in the top byte.
        paint.color = (alpha shl 24) or (if (smp.warning) 0xFF5252 else 0x7E57C2)
        canvas.drawPath(path, paint)
    }

    internal fun drawLine(canvas: Canvas, l: Line, active: Boolean, now: Long, hints: Set<Int>) {
        linePose(l, now, screenPose)
        l.scaleAt(now, scale)
        val alpha = l.alphaAt(now).coerceIn(0f, 1f)
        // The line's timed colour wins; without one, the active line is amber and the others
        // white.
        val color = l.colorAt(now) ?: if (active) 0xFFFFE082.toInt() else Color.WHITE
        canvas.save()
        canvas.translate(screenPose[0], screenPose[1])
        canvas.rotate(screenPose[2])
        val text = l.textAt(now)
        if (l.kind == LineKind.Text && text.isNotEmpty()) {
            val span = l.textEventSpan()
            // TextFx returns how many characters to show and writes an opacity factor to fx[0].
            val n = TextFx.state(l.textEnterFx, l.textExitFx, l.textEnterMs, l.textExitMs, now,
                span?.get(0) ?: 0L, span?.get(1) ?: Long.MAX_VALUE, text.length, fx)
            textPaint.color = color
            textPaint.alpha = (255 * alpha * fx[0]).toInt().coerceIn(0, 255)
            textPaint.textSize = 40f * stageScale * scale[1]
            canvas.drawText(text, 0, n, 0f, 0f, textPaint)
        } else {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = (if (active) 6f else 4f) * scale[1]
            paint.color = color
            paint.alpha = (255 * alpha).toInt().coerceIn(0, 255)
            // Half the line length is 675 px at scale 1, times the line's x scale.
            val half = 675f * stageScale * scale[0]
            canvas.drawLine(-half, 0f, half, 0f, paint)
        }
        drawNotes(canvas, l, now, hints)
        canvas.restore()
    }

    /** 画此线上窗口内的音符；坐标系已平移旋转到线上。 */
    private fun drawNotes(canvas: Canvas, l: Line, now: Long, hints: Set<Int>) {
        val idx = index ?: return
        // Uses the slot map when there is one, otherwise searches the id list; a line without
        // notes draws none.
        val slot = idx.slot?.get(l.id) ?: idx.ids.indexOf(l.id).takeIf { it >= 0 } ?: return
        val arr = idx.arrays[slot]
        val track = l.speedTrack()
        // Limits the search to notes whose start lies in the visible window; a null window means
        // every note on the line is scanned.
        val win = NoteFrustum.window(track, pxPerMs, height.toFloat(), l.minPositiveSpeed(), now)
        val from = if (win == null) 0 else NoteFrustum.lowerBound(arr, notes, win.first)
        val to = if (win == null) arr.size else NoteFrustum.upperBound(arr, notes, win.last)
        val hNow = track.heightAt(now)
        val s = stageScale
        paint.style = Paint.Style.FILL
        for (k in from until to) {
            val ni = arr[k]
            val n = notes[ni]
            // Taps, flicks and drags at or before now, and finished holds, are not drawn.
            if (n.endMs < now || (n.type != 2 && n.startMs < now)) continue
            // In play mode, notes PlayTest reports as gone are skipped.
            if (playMode && play.gone(ni)) continue
            val dir = if (n.above) -1f else 1f
            // Clamped at 0, so a held note whose start has passed sits on the line.
            val y0 = dir * ((track.heightAt(n.startMs) - hNow) * pxPerMs * n.speed).toFloat().coerceAtLeast(0f)
            val x = n.posX * 675f * s
            val w = 90f * s * n.size
            paint.color = when {
                n.fake -> 0x88FFFFFF.toInt()
                ni in hints -> 0xFFFFD54F.toInt()
                else -> NOTE_COLORS[(n.type - 1).coerceIn(0, 3)]
            }
            // A tint replaces the type colour at full opacity, and selection overrides everything
            // with white.
            if (n.tint >= 0) paint.color = n.tint or (0xFF shl 24)
            if (ni in selected) paint.color = Color.WHITE
            paint.alpha = (255 * n.alpha).toInt().coerceIn(0, 255)
            if (n.type == 2) {
                // A hold's body runs from its head to its end height at a quarter of the note's
                // width on each side.
                val y1 = dir * ((track.heightAt(n.endMs) - hNow) * pxPerMs * n.speed).toFloat()
                // If PlayTest draws the hold, the default head is skipped too.
                if (playMode && play.drawNote(canvas, n, ni in hints, x, y0, y1, w)) continue
                canvas.drawRect(x - w / 4f, minOf(y0, y1), x + w / 4f, maxOf(y0, y1), paint)
            }
            if (playMode && play.drawNote(canvas, n, ni in hints, x, y0, y0, w)) continue
            // Half-thickness is 8 px at scale 1, never less than 2 px.
            val th = maxOf(8f * s, 2f)
            canvas.drawRect(x - w / 2f, y0 - th, x + w / 2f, y0 + th, paint)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (playMode) return play.onTouch(ev)
        // Without a RecordTouch, the default View handling applies.
        return touch?.onTouch(ev) ?: super.onTouchEvent(ev)
    }

    companion object {
        /** 类型 1 tap、2 hold、3 flick、4 drag 的颜色。 */
        val NOTE_COLORS = intArrayOf(0xFF4FC3F7.toInt(), 0xFF81C784.toInt(), 0xFFE57373.toInt(), 0xFFFFF176.toInt())
    }
}
