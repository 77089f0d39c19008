/*
 * Touches on the editor canvas, one FingerState per pointer. With edit mode off and the music
 * playing, each finger records a note on the line it touches, at the playhead of the touch
 * (AudioLatency): a tap, a hold (pressed HOLD_MS or longer), a flick (moved within FLICK_MS) or,
 * for a slower slide, a drag note in each grid cell the playhead enters. Starts one cell off a bar
 * line snap to it (Calibrate.target). All fingers of one press share an UndoEntry, committed when
 * the last one lifts, so the new notes stay at the end of the list. Paused, a vertical drag on
 * nothing scrubs the music (ScrubMath). In edit mode a tap selects a note, a line or a noise area;
 * a drag moves the selected notes, moves a line (turns it near its ends) or moves a noise area
 * (resizes it at a corner). The clip panel's rows swipe away (deleted) or spring back.
 */
package com.braverix

import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * onTouch passes each pointer to down, move and up, which keep one FingerState per pointer id in
 * fingers. down picks the finger's mode from edit mode, playback state and what lies under the
 * point. move starts a drag once the finger passes 12 dp and then acts according to the mode. up
 * finishes taps and commits undo entries. Recording fingers share one entry (rec), while an edit
 * allows a single drag at a time: the finger that starts it owns edit, and any later finger goes
 * inert. The hit tests share the scratch arrays p and pose, so toLine must run just before p is
 * read.
 */
internal class RecordTouch(private val act: RecordActivity, private val ed: RecordEditing) {

    private val v get() = act.recordView
    /**
     * Converts the dp thresholds to pixels: 12 dp to start a drag, 24 dp for note and line hits,
     * 20 dp for corners.
     */
    private val dp = act.resources.displayMetrics.density
    private val fingers = HashMap<Int, FingerState>()
    /** 本次按下录下的音符（全部手指抬起后提交）。 */
    private var rec: UndoEntry? = null
    /** 正在拖动的编辑。 */
    private var edit: UndoEntry? = null
    /**
     * The finger whose drag opened edit; only that finger's release commits it.
     */
    private var editOwner: FingerState? = null
    /** 拖动的噪声区域的角（0 左上、1 右上、2 右下、3 左下，同 NoiseRuntime.sample 的角序），-1 为整体平移。 */
    private var cornerIdx = -1
    /**
     * The line's own pose [x, y, rotate] at the playhead when a line drag starts. dragLine adds
     * the finger's offset to these values, never to the live pose.
     */
    private val orig = FloatArray(3)
    /**
     * The area as it was when the drag started. dragArea reshapes from this copy on every move, so
     * changes do not accumulate between moves.
     */
    private var origArea: NoiseArea? = null
    /**
     * Output of toLine: p[0] is the distance along the line, p[1] the distance across it, in
     * pixels.
     */
    private val p = FloatArray(2)
    private val pose = FloatArray(3)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f * dp }

    fun onTouch(e: MotionEvent): Boolean {
        val i = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> down(e.getPointerId(i), e.getX(i), e.getY(i), e)
            // ACTION_MOVE carries every pointer, so each one is moved, not only the one at
            // actionIndex.
            MotionEvent.ACTION_MOVE -> for (k in 0 until e.pointerCount) move(e.getPointerId(k), e.getX(k), e.getY(k), e)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> up(e.getPointerId(i), e)
            // Cancel releases every finger through up, so pending notes are still added and open
            // undo entries are committed.
            MotionEvent.ACTION_CANCEL -> for (id in fingers.keys.toList()) up(id, e)
        }
        // Always consumes the event so that later moves and ups keep arriving.
        return true
    }

    /** 事件发生时的播放头（减去输入延迟）。 */
    private fun playhead(e: MotionEvent) =
        AudioLatency.playheadAtEventMs(v.nowMs, AudioLatency.inputLagMs(SystemClock.uptimeMillis(), e.eventTime))

    private fun down(id: Int, x: Float, y: Float, e: MotionEvent) {
        // prevY starts at the press point, so the first scrub step is measured from there.
        val f = FingerState().apply { downX = x; downY = y; curX = x; curY = y; prevY = y; downRealMs = e.eventTime; active = true }
        f.downPlayMs = playhead(e)
        fingers[id] = f
        // In edit mode the clip panel rows at the top left take priority over everything else on
        // the canvas.
        val row = if (ed.editMode) clipRowAt(x, y) else -1
        if (row >= 0) {
            f.mode = M_ROW; f.targetNote = row
            v.rowDragActive = true; v.rowDragRow = row; v.rowDragDx = 0f; v.rowDragTarget = 0
            return
        }
        if (!ed.editMode) {
            // Outside edit mode with the music stopped, any press scrubs.
            if (!act.playing) { f.mode = M_SCRUB; return }
            // Picks the line nearest to the finger. toLine runs again afterwards because p holds
            // the last line evaluated, not the winner.
            val l = v.lines.minByOrNull { toLine(it, x, y); abs(p[1]) } ?: return
            toLine(l, x, y)
            // above is true unless the finger is 100 × stageScale px or more below the line; for
            // example, at scale 1 a touch 50 px below still counts as above.
            f.mode = M_RECORD; f.lineId = l.id; f.downLineId = l.id; f.above = p[1] < 100f * v.stageScale
            // Only the first recording finger of a press opens rec; later fingers add to the same
            // entry.
            if (rec == null) rec = act.beginEdit()
            return
        }
        // The default in edit mode: a press on nothing scrubs, and a tap on nothing clears the
        // selection in up.
        f.mode = M_SCRUB
        if (ed.noiseMode) {
            val k = areaAt(x, y)
            // Near one of the area's corners the press resizes; elsewhere inside the area it moves
            // the whole area.
            if (k >= 0) { f.targetNote = k; cornerIdx = corner(k, x, y); f.mode = if (cornerIdx >= 0) M_SIZE else M_AREA }
            return
        }
        val n = noteAt(x, y)
        // Notes are tested before lines, so a note on top of a line wins.
        if (n >= 0) { f.targetNote = n; f.mode = M_NOTES; return }
        for (l in v.lines) {
            toLine(l, x, y)
            val half = 675f * v.stageScale * l.scaleXAt(v.nowMs)
            if (abs(p[1]) < 24f * dp && abs(p[0]) <= half) {
                // Counts as a hit within 24 dp across the line and inside its length. The outer
                // 40% of each half turns the line: with half = 675 px, turning starts beyond 405
                // px from the centre.
                f.lineId = l.id; f.lineDown = true; f.mode = if (abs(p[0]) > 0.6f * half) M_TURN else M_LINE
                return
            }
        }
    }

    private fun move(id: Int, x: Float, y: Float, e: MotionEvent) {
        val f = fingers[id] ?: return
        f.curX = x; f.curY = y
        // 12 dp of travel from the press point marks a drag, and startDrag runs once, at that
        // moment.
        if (!f.moved && hypot(x - f.downX, y - f.downY) > 12f * dp) {
            f.moved = true
            startDrag(f)
        }
        when (f.mode) {
            M_SCRUB -> if (!act.playing) {
                val l = v.lines.getOrNull(v.activeLine)
                // scrubAcc turns the vertical step into whole ms, using the view height, the
                // view's fall rate relative to ScrubMath's base rate, and the active line's speed.
                // No seek happens while it returns 0.
                val ms = f.scrubAcc.push(y - f.prevY, v.height, v.pxPerMs / ScrubMath.pxPerMs(v.height, 1f), l?.speedAt(v.nowMs) ?: 1f)
                if (ms != 0) act.player?.let { mp ->
                    val pos = (v.nowMs + (act.tab.delay.toLongOrNull() ?: 0L) + ms).toInt().coerceIn(0, mp.duration.coerceAtLeast(0))
                    mp.seekTo(pos); act.showTime(pos)
                }
            }
            // A moving finger becomes a drag chain only after FLICK_MS of real time; a faster move
            // is left to up, which records it as a flick.
            M_RECORD -> if (f.moved && e.eventTime - f.downRealMs >= FLICK_MS) {
                val now = playhead(e)
                // The first chain note sits at the press point and time. After that, a drag note
                // is added each time the playhead enters a new grid cell: at 120 BPM with hLines
                // 4, that is about one note every 125 ms.
                if (f.chainCell < 0) { addNote(f, 4, f.downPlayMs, f.downPlayMs, f.downX, f.downY); f.chainCell = cellOf(f.downPlayMs) }
                if (cellOf(now) != f.chainCell) { addNote(f, 4, now, now, x, y); f.chainCell = cellOf(now) }
            }
            M_NOTES -> if (f.moved) dragNotes(f)
            M_LINE, M_TURN -> if (f.moved) dragLine(f)
            M_AREA, M_SIZE -> if (f.moved) dragArea(f)
            M_ROW -> { v.rowDragDx = x - f.downX; v.invalidate() }
        }
        // Updated in every mode so the next scrub step is relative to this position.
        f.prevY = y
    }

    private fun up(id: Int, e: MotionEvent) {
        val f = fingers.remove(id) ?: return
        f.upPlayMs = playhead(e)
        when (f.mode) {
            M_RECORD -> when {
                // A chained finger already recorded its drag notes while moving.
                f.chainCell >= 0 -> {}
                // Moved before FLICK_MS elapsed, so a flick is recorded at the press point.
                f.moved -> addNote(f, 3, f.downPlayMs, f.downPlayMs, f.downX, f.downY)
                // Hold length is measured in playhead time. A press from 1000 to 1250 ms gives a
                // hold from 1000 to 1250; a release at 1150 would give a tap.
                f.upPlayMs - f.downPlayMs >= HOLD_MS -> addNote(f, 2, f.downPlayMs, f.upPlayMs, f.downX, f.downY)
                else -> addNote(f, 1, f.downPlayMs, f.downPlayMs, f.downX, f.downY)
            }
            M_ROW -> releaseRow(f)
            // A tap without movement toggles the note in the selection.
            M_NOTES -> if (!f.moved) { if (!v.selected.remove(f.targetNote)) v.selected.add(f.targetNote); v.invalidate() }
            // A tap makes the line active; if its id is no longer found, index 0 becomes active.
            M_LINE, M_TURN -> if (!f.moved) { v.activeLine = v.lines.indexOfFirst { it.id == f.lineId }.coerceAtLeast(0); ed.refreshLine(); v.invalidate() }
            M_AREA, M_SIZE -> if (!f.moved) { ed.selNoise = f.targetNote; ed.refreshNoise(); v.invalidate() }
            M_SCRUB -> if (!f.moved && ed.editMode) { v.selected.clear(); ed.selNoise = -1; v.invalidate() }
        }
        // Only the drag's owner commits edit, and the line and noise panels then refresh to show
        // the new values.
        if (editOwner === f) edit?.let { edit = null; editOwner = null; act.commitEdit(it); ed.refreshLine(); ed.refreshNoise() }
        // rec is committed only once no remaining finger is recording, so all notes of a
        // multi-finger press form one undo step.
        if (fingers.values.none { it.mode == M_RECORD }) rec?.let { rec = null; act.commitEdit(it) }
    }

    // ===== 录制 =====

    private fun cellMs() = 60000.0 / v.bpm.coerceAtLeast(1.0) / v.hLines.coerceAtLeast(1)
    /**
     * Grid cell index counted from the BPM offset, with floor putting times before the offset into
     * negative cells; at 120 BPM, hLines 4 and offset 0, t = 300 falls in cell 2.
     */
    private fun cellOf(t: Long) = Math.floor((t - v.bpmOffsetMs) / cellMs()).toInt()

    /** 在手指的线上、屏幕点 (x, y) 处加一个音符，追加在列表末尾。 */
    private fun addNote(f: FingerState, type: Int, start: Long, end: Long, x: Float, y: Float) {
        val l = v.lines.firstOrNull { it.id == f.lineId } ?: return
        toLine(l, x, y)
        val off = v.bpmOffsetMs.toLong()
        // Calibrate.target works on offset-relative time. A negative result means no snap, and the
        // raw start is kept.
        val snap = Calibrate.target(start - off, cellMs(), v.hLines)
        val s = if (snap >= 0) snap + off else start
        // posX is the along-line offset in half stage widths, clamped to -1..1; 337.5 px at scale
        // 1 gives 0.5. Only holds keep an end, and never one earlier than the start.
        val n = RecordedNote(type, s, if (type == 2) maxOf(s, end) else s, (p[0] / (675f * v.stageScale)).coerceIn(-1f, 1f),
            RecordEditing.passOf(type), l.id, f.above)
        v.notes.add(n)
        rec?.noteAdded(n)
        v.notesChanged()
    }

    // ===== 编辑 =====

    /** 拖动开始：记下原值并开一个 UndoEntry。 */
    private fun startDrag(f: FingerState) {
        // Only the notes, line, turn, area and size modes open an undo entry; this range test
        // relies on those M_ values being consecutive.
        if (f.mode !in M_NOTES..M_SIZE) return
        // Another finger already owns the drag, so this one becomes inert: mode 0 matches no
        // branch in move or up.
        if (edit != null) { f.mode = 0; return }
        editOwner = f
        when (f.mode) {
            M_NOTES -> {
                // Dragging an unselected note replaces the selection with that note alone.
                if (f.targetNote !in v.selected) { v.selected.clear(); v.selected.add(f.targetNote) }
                // Original notes are kept per index, so every move is applied from the start
                // values instead of adding up.
                f.groupOrigin = v.selected.filter { it in v.notes.indices }.associateWith { v.notes[it] }
                f.groupDrag = true
                edit = act.beginEdit()
            }
            M_LINE, M_TURN -> {
                val l = v.lines.firstOrNull { it.id == f.lineId } ?: return
                // orig receives the line's own pose, not screen coordinates.
                l.poseInto(v.nowMs, orig)
                edit = act.beginEdit(lines = true)
            }
            M_AREA, M_SIZE -> { origArea = v.noises.getOrNull(f.targetNote); edit = act.beginEdit(noise = true) }
        }
    }

    /** 选中的音符随手指平移：沿线为 posX，垂直于线为时间（按目标音符所在线的速度）。 */
    private fun dragNotes(f: FingerState) {
        val group = f.groupOrigin ?: return
        val t = group[f.targetNote] ?: return
        val l = v.lines.firstOrNull { it.id == t.lineId } ?: return
        v.linePose(l, v.nowMs, pose)
        val r = Math.toRadians(pose[2].toDouble())
        val dx = f.curX - f.downX; val dy = f.curY - f.downY
        // Rotates the finger's screen displacement into the target line's frame.
        val along = (dx * cos(r) + dy * sin(r)).toFloat()
        val across = (-dx * sin(r) + dy * cos(r)).toFloat()
        val dPos = along / (675f * v.stageScale)
        val dir = if (t.above) -1f else 1f
        // Pixels across the line become ms through the note's fall rate: pxPerMs × note speed ×
        // effective line speed at its start. Notes above the line move the other way, hence dir.
        // With every speed at 1 and pxPerMs 0.6, 60 px gives 100 ms.
        val dt = Math.round(across * dir / (v.pxPerMs * t.speed * ScrubMath.effectiveSpeed(l.speedAt(t.startMs))))
        val e = edit ?: return
        for ((i, o) in group) {
            if (i !in v.notes.indices) continue
            // Start is clamped at 0 and the end moves by the same amount, so a hold keeps its
            // length.
            val s = (o.startMs + dt).coerceAtLeast(0L)
            // The undo entry receives the original note, not the value from the previous move.
            e.noteModified(i, o)
            v.notes[i] = o.copy(startMs = s, endMs = s + (o.endMs - o.startMs), posX = (o.posX + dPos).coerceIn(-1f, 1f))
        }
        v.notesChanged()
    }

    /** 拖线：中段平移，两端绕中心旋转；有关键帧的线在播放头写关键帧。 */
    private fun dragLine(f: FingerState) {
        val l = v.lines.firstOrNull { it.id == f.lineId } ?: return
        val s = v.stageScale
        var x = orig[0]; var y = orig[1]; var rot = orig[2]
        if (f.mode == M_LINE) {
            // Offsets are in half stage widths and heights (675 and 450 px at scale 1), the units
            // linePose uses to place moveX and moveY.
            x += (f.curX - f.downX) / (675f * s); y += (f.curY - f.downY) / (450f * s)
        } else {
            v.linePose(l, v.nowMs, pose)
            // Adds the angle swept around the line's current screen centre, from the press point
            // to the finger, to the original rotation.
            val a0 = atan2(f.downY - pose[1], f.downX - pose[0]); val a1 = atan2(f.curY - pose[1], f.curX - pose[0])
            rot += Math.toDegrees((a1 - a0).toDouble()).toFloat()
        }
        RecordEditing.setPose(l, v.nowMs, x, y, rot)
        v.invalidate()
    }

    /** 拖噪声区域：内部平移，角上缩放（换算到 1350 × 900 的谱面坐标，y 向上）。 */
    private fun dragArea(f: FingerState) {
        val a = origArea ?: return
        if (f.targetNote !in v.noises.indices) return
        val s = v.stageScale
        // Converts to stage units, with y flipped because chart y points up.
        val dx = (f.curX - f.downX) / s; val dy = -(f.curY - f.downY) / s
        val now = v.nowMs
        // The original area's rectangle [left, bottom, right, top] at the playhead.
        val rc = a.rectAt(now.toDouble())
        var l = rc[0]; var b = rc[1]; var r = rc[2]; var t = rc[3]
        when (if (f.mode == M_SIZE) cornerIdx else -1) {
            -1 -> { l += dx; r += dx; b += dy; t += dy }
            0 -> { l += dx; t += dy }
            1 -> { r += dx; t += dy }
            2 -> { r += dx; b += dy }
            else -> { l += dx; b += dy }
        }
        // Rebuilt from the original area on every move.
        v.noises[f.targetNote] = RecordEditing.reshaped(a, now, l, b, r, t)
        v.noiseChanged()
    }

    // ===== 命中 =====

    /** 屏幕点 → 线坐标（p[0] 沿线、p[1] 垂直于线，像素）。 */
    private fun toLine(l: Line, x: Float, y: Float) {
        v.linePose(l, v.nowMs, pose)
        val r = Math.toRadians(pose[2].toDouble())
        val dx = x - pose[0]; val dy = y - pose[1]
        // Projects onto the line's direction and its normal; at rotate 0, p[0] = dx and p[1] = dy.
        p[0] = (dx * cos(r) + dy * sin(r)).toFloat()
        p[1] = (-dx * sin(r) + dy * cos(r)).toFloat()
    }

    /** 屏幕点处（画出的）音符下标；没有为 -1。 */
    fun noteAt(x: Float, y: Float): Int {
        val now = v.nowMs
        val s = v.stageScale
        // Only notes closer than 24 dp can be hit, and the closest wins.
        var best = -1; var bestD = 24f * dp
        for (l in v.lines) {
            toLine(l, x, y)
            val tr = l.speedTrack()
            val hNow = tr.heightAt(now)
            for ((i, n) in v.notes.withIndex()) {
                // Applies the same filter as drawNotes: taps, flicks and drags at or before now,
                // and finished holds, cannot be hit.
                if (n.lineId != l.id || n.endMs < now || (n.type != 2 && n.startMs < now)) continue
                // The note's head offset from the line, computed the same way as in drawNotes.
                val ny = (if (n.above) -1f else 1f) * ((tr.heightAt(n.startMs) - hNow) * v.pxPerMs * n.speed).toFloat().coerceAtLeast(0f)
                // Distance along the line is 0 anywhere within the note's half width (45 × scale ×
                // size); the distance across is added to it.
                val d = maxOf(abs(p[0] - n.posX * 675f * s) - 45f * s * n.size, 0f) + abs(p[1] - ny)
                if (d < bestD) { bestD = d; best = i }
            }
        }
        return best
    }

    private fun sample(a: NoiseArea) =
        v.noiseRuntime.sample(a, v.nowMs.toDouble(), 1350f * v.stageScale, 900f * v.stageScale, v.width.toFloat(), v.height.toFloat())

    /** 屏幕点处最上层的噪声区域下标；没有为 -1。 */
    private fun areaAt(x: Float, y: Float): Int =
        v.noises.indices.sortedWith { i, j -> NoiseLayerOrderComparator(v).compare(v.noises[i], v.noises[j]) }
            .lastOrNull { sample(v.noises[it])?.contains(x, y) == true } ?: -1

    /** 靠近的角（0 左上、1 右上、2 右下、3 左下）；不靠近为 -1。 */
    private fun corner(k: Int, x: Float, y: Float): Int {
        val smp = sample(v.noises[k]) ?: return -1
        // Returns the first corner whose drawn point lies within 20 dp of the press.
        return (0 until 4).firstOrNull { hypot(smp.xs[it] - x, smp.ys[it] - y) < 20f * dp } ?: -1
    }

    // ===== 剪贴板面板 =====

    private val rowH get() = 30f * dp
    /**
     * The panel takes 45% of the view's width, capped at 240 dp.
     */
    private val rowW get() = minOf(v.width * 0.45f, 240f * dp)
    private fun rows() = minOf(v.clip.size, MAX_ROWS)
    /** 第 row 行的剪贴项（最新的在最上）。 */
    private fun entryOf(row: Int) = v.clip.getOrNull(v.clip.size - 1 - row)

    /**
     * Rows are rowH tall from the top edge, and only rows that exist can be hit.
     */
    private fun clipRowAt(x: Float, y: Float): Int =
        if (x < rowW && y >= 0f && y < rows() * rowH) (y / rowH).toInt() else -1

    /** 松手：点按粘贴该项；横滑过三分之一行宽则滑走并删去，否则弹回。 */
    private fun releaseRow(f: FingerState) {
        val entry = entryOf(f.targetNote)
        // A tap, or a row whose entry has vanished, ends the row drag; only a tap on an existing
        // entry pastes.
        if (!f.moved || entry == null) {
            v.rowDragActive = false; v.rowDragRow = -1; v.rowDragDx = 0f
            if (entry != null) ed.paste(entry.notes)
            return
        }
        // With rowW 240 px, a swipe past 80 px flies out to ±240 px and is deleted; a shorter one
        // springs back to 0.
        val away = abs(v.rowDragDx) > rowW / 3f
        v.rowDragTarget = if (!away) 0 else if (v.rowDragDx > 0) 1 else -1
        ValueAnimator.ofFloat(v.rowDragDx, v.rowDragTarget * rowW).apply {
            duration = 180L
            addUpdateListener { v.rowDragDx = it.animatedValue as Float; v.invalidate() }
            // The deletion runs after the fly-out ends, as its own clip undo step.
            if (away) addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    val e = act.beginEdit(clip = true)
                    v.clip.remove(entry)
                    act.commitEdit(e)
                }
            })
            addListener(KeyboardPanelSwipeAnimListener(false, true, v))
            start()
        }
    }

    /** 新的剪贴项从左侧滑入最上一行。 */
    fun animateNewClip() {
        // Top 0 marks the first row as the one drawOverlay shifts by kbClipAnimDx.
        v.kbClipAnimTop = 0f
        ValueAnimator.ofFloat(-rowW, 0f).apply {
            duration = 180L
            addUpdateListener { v.kbClipAnimDx = it.animatedValue as Float; v.invalidate() }
            addListener(KeyboardPanelSwipeAnimListener(false, false, v))
            start()
        }
    }

    fun drawOverlay(c: Canvas) {
        if (!ed.editMode) return
        if (ed.noiseMode) v.noises.getOrNull(ed.selNoise)?.let { sample(it) }?.let { smp ->
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * dp; paint.color = 0xFFFFFFFF.toInt()
            // (i + 1) and 3 wraps corner 3 back to corner 0, which closes the outline.
            for (i in 0 until 4) c.drawLine(smp.xs[i], smp.ys[i], smp.xs[(i + 1) and 3], smp.ys[(i + 1) and 3], paint)
        }
        paint.style = Paint.Style.FILL
        for (row in 0 until rows()) {
            val entry = entryOf(row) ?: continue
            val top = row * rowH
            // A dragged row and a row sliding in are offset horizontally.
            var dx = if (v.rowDragActive && v.rowDragRow == row) v.rowDragDx else 0f
            if (v.kbClipAnimTop >= 0f && abs(v.kbClipAnimTop - top) < 1f) dx += v.kbClipAnimDx
            // Fades with distance: a row offset by half of rowW draws at half opacity.
            val fade = (1f - abs(dx) / rowW).coerceIn(0f, 1f)
            paint.color = 0xFF37474F.toInt(); paint.alpha = (220 * fade).toInt()
            c.drawRect(dx, top + 1f, dx + rowW, top + rowH - 1f, paint)
            paint.color = 0xFFFFFFFF.toInt(); paint.alpha = (255 * fade).toInt()
            c.drawText("${if (entry.cut) "剪切" else "复制"} · ${entry.notes.size} 个音符", dx + 8f * dp, top + rowH * 0.65f, paint)
        }
    }

    companion object {
        /**
         * The edit modes from M_NOTES through M_SIZE must stay consecutive for startDrag's range
         * test; mode 0 means the finger is inert.
         */
        const val M_RECORD = 1; const val M_SCRUB = 2; const val M_NOTES = 3; const val M_LINE = 4; const val M_TURN = 5
        const val M_AREA = 6; const val M_SIZE = 7; const val M_ROW = 8
        /** 按住超过此时长（播放时间）记为 hold。 */
        const val HOLD_MS = 200L
        /** 此时长（实际时间）内就滑动记为 flick，之后的滑动记为 drag。 */
        const val FLICK_MS = 150L
        /**
         * Caps the number of panel rows, so older entries beyond six are neither drawn nor hit.
         */
        const val MAX_ROWS = 6
    }
}
