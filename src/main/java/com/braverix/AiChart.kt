/*
 * Applies chart edits, one JSON object per line, to a mutable chart snapshot, and renders the
 * snapshot back into compact text for the next prompt. applyJsonLine parses a line and hands each
 * object to applyObject. applyObject chooses a single branch by the first key it recognises, edits
 * the Holder's lines, notes or noise areas in place, and widens the Holder's reveal range to cover
 * the times it touched. chartDigest and beatsText build the text that is sent out, and the note
 * and area indices they print are the same indices that fix, del, fake, rev and area accept.
 * Callers build a Holder, often from copyLines output, then call applyJsonLine once per line and
 * read revealFrom, revealTo and the added counters afterwards.
 */
package com.braverix

import java.util.Locale
import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.floor

/**
 * 在当前谱面快照（Holder）上逐行应用 AI 输出的 JSON —— 增量修改：
 *  只有 del / kfdel / area+delete 会删东西；nl 遇到同 id 的线会用新线替换；其余都是新增或原地改。
 * JSON 一行一条，接受 compact（t/x/type 等）和完整字段。每行独立解析，解析失败或目标不存在时返回 false。
 * Holder 由调用方提供；改动涉及的时段用 reveal(...) 累计。
 */
object AiChart {

    /**
     * Builds fresh Line objects with the same id and the same field values, then calls invalidate
     * on each. The keyframe and text-event lists are new lists, but they hold the same element
     * objects as the source, so changing the copy's lists leaves the source lines untouched.
     */
    fun copyLines(src: List<Line>): MutableList<Line> =
        src.map { s -> Line(s.id).apply {
                posPct = s.posPct; moveX = s.moveX; moveY = s.moveY; rotate = s.rotate
                speed = s.speed; alpha = s.alpha; name = s.name; keyframes.addAll(s.keyframes)
                texture = s.texture; texturePath = s.texturePath; lineText = s.lineText
                scaleX = s.scaleX; scaleY = s.scaleY; textEvents.addAll(s.textEvents)
                zOrder = s.zOrder; alpha = s.alpha; fatherId = s.fatherId; rotWithFather = s.rotWithFather; invalidate()
            } }.toMutableList()

    /** 按 id 查线；找不到用首线，没有任何线时新建 id=0 的线。 */
    private fun lineOf(st: Holder, id: Int?): Line {
        // An unknown id falls through to the first line rather than failing, so a note aimed at a
        // missing line lands on the first line's id.
        st.lines.firstOrNull { id != null && it.id == id }?.let { return it }
        return st.lines.firstOrNull() ?: Line(0).also { st.lines.add(it) }
    }

    /** 把 AI 的一行 json（单个对象，或带 "notes" 对象数组的对象）应用进 st（增量修改），返回是否至少改了一条。 */
    fun applyJsonLine(raw: String, st: Holder, durationMs: Long, bpm: Double, hLines: Int): Boolean {
        // Lines that hold only a bracket are pieces of a pretty-printed array or object, and they
        // are rejected before parsing. JSONObject throws on any other non-object text, and that
        // throw is caught below.
        val s = raw.trim().ifEmpty { return false }.let { if (it == "{" || it == "}" || it == "[" || it == "]") return false else it }
        val obj = try { JSONObject(s) } catch (_: Exception) { return false }
        val notes = obj.optJSONArray("notes")
        return if (notes != null) {
            var any = false
            // Entries of "notes" that are not objects are skipped. The result is true if at least
            // one entry changed the snapshot, even when others failed.
            for (i in 0 until notes.length()) if (applyObject(notes.optJSONObject(i) ?: continue, st, durationMs, bpm, hLines)) any = true
            any
        } else applyObject(obj, st, durationMs, bpm, hLines)
    }

    private fun applyObject(o: JSONObject, st: Holder, durationMs: Long, bpm: Double, hLines: Int): Boolean {
        // compact 键 "type" → "note"：只在缺 note、有 type 且有 t 时转。
        if (!o.has("note") && o.has("type") && o.has("t")) o.put("note", o.optInt("type", 1))
        // 改已有音符 {"fix":N,...}（不删旧的，原地改 type/t/end/x/fake/above 等）
        if (o.has("fix")) {
            // A missing or out-of-range index rejects the whole object, and nothing is changed.
            val tgt = o.optInt("fix", -1).takeIf { it in st.notes.indices } ?: return false
            val old = st.notes[tgt]
            // toMs rounds and clamps to [0, durationMs], so a "t" past the end of the song lands
            // on the last millisecond.
            val newStart = if (o.has("t")) toMs(o.optDouble("t", old.startMs.toDouble()), durationMs) else old.startMs
            // type 可省略 → 默认沿用原音符的 type（只改位置/时间/开关时不用重传）
            val newType = when {
                o.has("note") -> o.optInt("note", old.type).coerceIn(1, 4)
                // This branch runs only when "type" is present without "t", because the conversion
                // above already turned type+t into "note".
                o.has("type") && !o.has("note") -> o.optInt("type", old.type).coerceIn(1, 4)
                else -> old.type
            }
            val newEnd0 = if (o.has("end")) toMs(o.optDouble("end", old.endMs.toDouble()), durationMs) else old.endMs
            // A hold (type 2) needs an end after the start. If the requested end is at most
            // start+1, it becomes start+400, capped at the duration. Example: start 1000, end
            // 1000, duration 1200 gives m=1001, which is at most 1001, so the end becomes
            // min(1400, 1200) = 1200. With end 2000 it stays 2000. Every other type has its end
            // pinned to the start.
            val newEnd = if (newType == 2) { val m = maxOf(newStart + 1, newEnd0); if (m <= newStart + 1) (newStart + 400).coerceAtMost(durationMs.coerceAtLeast(newStart + 1)) else m } else newStart
            val newX = if (o.has("x")) o.optDouble("x", old.posX.toDouble()).coerceIn(-1.0, 1.0).toFloat() else old.posX
            // The id goes through lineOf, so an unknown line id becomes the first line's id, not
            // the raw value.
            val newLine = if (o.has("line")) lineOf(st, o.optInt("line", old.lineId)).id else old.lineId
            val newAbove = if (o.has("above")) o.optInt("above", if (old.above) 1 else 0) != 0 else old.above
            val newFake = if (o.has("fake")) o.optInt("fake", if (old.fake) 1 else 0) != 0 else old.fake
            val newSpeed = if (o.has("speed")) clampNoteSpeed(o.optDouble("speed", old.speed.toDouble())) else old.speed
            val newYOff = if (o.has("yOffset")) o.optDouble("yOffset", old.yOffset.toDouble()).coerceIn(-5000.0, 5000.0).toFloat() else old.yOffset
            val newAlpha = if (o.has("alpha")) o.optDouble("alpha", old.alpha.toDouble()).coerceIn(0.0, 1.0).toFloat() else old.alpha
            val newSize = if (o.has("size")) o.optDouble("size", old.size.toDouble()).coerceIn(0.05, 20.0).toFloat() else old.size
            val newVisTime = if (o.has("visibleTime")) o.optDouble("visibleTime", old.visibleTime.toDouble()).coerceIn(0.0, 999999.0).toFloat() else old.visibleTime
            // pass is always recomputed from the new type, so a type change keeps pass consistent
            // with passOfType.
            st.notes[tgt] = old.copy(type = newType, startMs = newStart, endMs = newEnd, posX = newX,
                pass = passOfType(newType), lineId = newLine, above = newAbove, fake = newFake,
                speed = newSpeed, yOffset = newYOff, alpha = newAlpha, size = newSize, visibleTime = newVisTime)
            st.reveal(newStart, newEnd)
            return true
        }
        // 加音符 {"note","t","end","x","line","fake","above","speed","yOffset","alpha","size","visibleTime"}（end 可省略；speed 等缺省取默认值）
        if (o.has("note")) {
            // Out-of-range types are clamped and not rejected. For example, 7 becomes 4.
            val type = o.optInt("note", 1).coerceIn(1, 4)
            val startMs = toMs(o.optDouble("t", 0.0), durationMs)
            val end = if (o.has("end")) toMs(o.optDouble("end", startMs.toDouble()), durationMs) else startMs
            // An end before the start collapses to the start, so a note add never stores endMs <
            // startMs. Unlike the fix branch, it does not stretch short holds.
            val endMs = maxOf(startMs, end)
            val x = o.optDouble("x", 0.0).coerceIn(-1.0, 1.0).toFloat()
            val lineId = if (o.has("line")) lineOf(st, o.optInt("line", 0)).id else lineOf(st, null).id
            val writeFake = if (st.writeMode) false else o.optInt("fake", 0) != 0
            // 写谱模式：强制 above=true、fake=false；否则沿用 AI 指定。
            val writeAbove = if (st.writeMode) true else (!o.has("above") || o.optInt("above", 1) != 0)
            st.notes.add(RecordedNote(type, startMs, endMs, x, passOfType(type), lineId, writeAbove, writeFake,
                if (o.has("speed")) clampNoteSpeed(o.optDouble("speed", 1.0)) else 1f,
                if (o.has("yOffset")) o.optDouble("yOffset", 0.0).coerceIn(-5000.0, 5000.0).toFloat() else 0f,
                if (o.has("alpha")) o.optDouble("alpha", 1.0).coerceIn(0.0, 1.0).toFloat() else 1f,
                if (o.has("size")) o.optDouble("size", 1.0).coerceIn(0.05, 20.0).toFloat() else 1f,
                if (o.has("visibleTime")) o.optDouble("visibleTime", 999999.0).coerceIn(0.0, 999999.0).toFloat() else 999999f))
            st.reveal(startMs, endMs)
            return true
        }
        // 新增/替换线 {"nl":id,"pos":0-100,"speed":s,"name":"..","text":"..","tex":"..","scaleX":..,"scaleY":..,"layer":..,"alpha":a}（id 已存在时用新线替换，旧线关键帧不保留）
        if (o.has("nl")) {
            // The default applies only when "nl" is not numeric, so a non-number id takes the next
            // free id.
            val id = o.optInt("nl", st.newLineId)
            val pos = o.optInt("pos", 60).coerceIn(0, 100)
            // When "speed" is omitted, the new line copies the first line's speed, or 1 if there
            // are no lines.
            val inherit = st.lines.firstOrNull()?.speed ?: 1f
            val speed = clampLineSpeed(if (o.has("speed")) o.optDouble("speed", inherit.toDouble()).toFloat() else inherit)
            val existing = st.lines.firstOrNull { it.id == id }
            val line = Line(id).apply {
                posPct = pos; this.speed = speed
                name = o.optString("name", "line$id")
                // If both "text" and "tex" are given, only the text is set.
                if (o.has("text")) lineText = o.optString("text") else if (o.has("tex")) texture = o.optString("tex")
                if (o.has("scaleX")) scaleX = o.optDouble("scaleX", 1.0).coerceIn(0.01, 50.0).toFloat()
                if (o.has("scaleY")) scaleY = o.optDouble("scaleY", 1.0).coerceIn(0.01, 50.0).toFloat()
                if (o.has("layer")) zOrder = o.optInt("layer", 0).coerceIn(0, 9999)
                if (o.has("alpha")) alpha = o.optDouble("alpha", 1.0).coerceIn(-1.0, 1.0).toFloat()
                invalidate()
            }
            // The old line is removed only after the new one is built. Notes that point to this id
            // now follow the replacement line.
            existing?.let { st.lines.remove(it) }
            // newLineId is kept above every id used so far. Example: newLineId 3 and "nl":7 gives
            // 8.
            st.lines.add(line); st.newLineId = maxOf(st.newLineId, id + 1)
            return true
        }
        // 改线声明字段 {"line":id,...}（不删线/关键帧；省略字段不改）
        if (o.has("line")) {
            // 写谱模式下不改判定线。
            if (st.writeMode) return true
            val l = lineOf(st, o.optInt("line", 0))
            // pos and alpha fall back to the current value when the field is not numeric. rot, x
            // and y fall back to 0 instead.
            if (o.has("pos")) l.posPct = o.optInt("pos", l.posPct).coerceIn(0, 100)
            if (o.has("speed")) l.speed = clampLineSpeed(o.optDouble("speed", 1.0).toFloat())
            if (o.has("rot")) l.rotate = o.optDouble("rot", 0.0).toFloat()
            if (o.has("x")) l.moveX = o.optDouble("x", 0.0).coerceIn(-1.0, 1.0).toFloat()
            if (o.has("y")) l.moveY = o.optDouble("y", 0.0).coerceIn(-1.0, 1.0).toFloat()
            if (o.has("alpha")) l.alpha = o.optDouble("alpha", l.alpha.toDouble()).coerceIn(-1.0, 1.0).toFloat()
            if (o.has("scaleX")) l.scaleX = o.optDouble("scaleX", l.scaleX.toDouble()).coerceIn(0.01, 50.0).toFloat()
            if (o.has("scaleY")) l.scaleY = o.optDouble("scaleY", l.scaleY.toDouble()).coerceIn(0.01, 50.0).toFloat()
            if (o.has("layer")) l.zOrder = o.optInt("layer", l.zOrder).coerceIn(0, 9999)
            // Text and texture exclude each other: a non-empty value clears the other one. An
            // empty string leaves the other one as it was.
            if (o.has("text")) { l.lineText = o.optString("text"); if (l.lineText.isNotEmpty()) l.texture = "" }
            if (o.has("tex")) { l.texture = o.optString("tex"); if (l.texture.isNotEmpty()) l.lineText = "" }
            l.invalidate()
            return true
        }
        // 加/改曲线点 {"kf":lineId,"t":ms,"x","y","r","sp","a"}（省略的字段取同时间点已有关键帧的值，没有则取该线当前值；不动其它点）
        if (o.has("kf")) {
            if (st.writeMode) return true
            val l = lineOf(st, o.optInt("kf", 0))
            val t = toMs(o.optDouble("t", 0.0), durationMs)
            // 同一时间点已有关键帧就从它的值出发并替换它；否则从线当前值出发造新点。
            val cur = l.keyframes.firstOrNull { it.timeMs == t }
            var kx = cur?.moveX ?: l.moveX; var ky = cur?.moveY ?: l.moveY; var kr = cur?.rotate ?: l.rotate; var kspd = cur?.speed ?: l.speed; var ka = cur?.alpha ?: l.alpha
            if (o.has("x")) kx = o.optDouble("x", kx.toDouble()).coerceIn(-1.0, 1.0).toFloat()
            if (o.has("y")) ky = o.optDouble("y", ky.toDouble()).coerceIn(-1.0, 1.0).toFloat()
            if (o.has("r")) kr = o.optDouble("r", kr.toDouble()).toFloat()
            // Speed and alpha are clamped even when they are inherited, so an out-of-range stored
            // value is normalised on any keyframe edit.
            kspd = clampLineSpeed(if (o.has("sp")) o.optDouble("sp", kspd.toDouble()).toFloat() else kspd)
            ka = (if (o.has("a")) o.optDouble("a", ka.toDouble()) else ka.toDouble()).coerceIn(-1.0, 1.0).toFloat()
            // Any keyframe at this time is removed before the new one is appended, so each line
            // keeps at most one keyframe per millisecond. The list is not sorted here.
            l.keyframes.removeAll { it.timeMs == t }
            l.keyframes.add(LineKeyframe(t, kx, ky, kr, kspd, ka, cur?.scaleX ?: 1f, cur?.scaleY ?: 1f))
            l.invalidate(); st.reveal(t); return true
        }
        // 删曲线点 {"kfdel":lineId,"t":ms}（移除该时间点的关键帧）
        if (o.has("kfdel")) {
            if (st.writeMode) return true
            // A delete without "t" is rejected instead of defaulting to time 0.
            if (!o.has("t")) return false
            val l = lineOf(st, o.optInt("kfdel", 0))
            // The result is whatever removeKeyframeAt reports, and invalidate runs either way. No
            // reveal is recorded for a keyframe deletion.
            return l.removeKeyframeAt(toMs(o.optDouble("t", 0.0), durationMs)).also { l.invalidate() }
        }
        // 加噪区 {"na":1,"appear":..,"disappear":..,"l","b","r","t","invert","visible","warning","layer"}（坐标限 ±2000）
        if (o.has("na")) {
            // When "appear" is omitted, toMs(0.0, …) yields 0.
            val appear = if (o.has("appear")) toMs(o.optDouble("appear", 0.0), durationMs) else toMs(0.0, durationMs)
            // 默认持续到曲末；时长未知时用 600000ms
            val disappear = if (o.has("disappear")) toMs(o.optDouble("disappear", (if (durationMs > 1000) durationMs else 600000L).toDouble()), durationMs).toDouble() else (if (durationMs > 1000) durationMs else 600000L).toDouble()
            // The defaults give a rectangle centred on the origin, 500 wide and 300 tall.
            val l = o.optDouble("l", -250.0).coerceIn(-2000.0, 2000.0).toFloat()
            val b = o.optDouble("b", -150.0).coerceIn(-2000.0, 2000.0).toFloat()
            val r = o.optDouble("r", 250.0).coerceIn(-2000.0, 2000.0).toFloat()
            val t = o.optDouble("t", 150.0).coerceIn(-2000.0, 2000.0).toFloat()
            val invert = o.optInt("invert", 0) != 0
            val visible = !o.has("visible") || o.optInt("visible", 1) != 0
            val warning = o.optInt("warning", 0) != 0
            val layer = o.optString("layer", "")
            val aD = appear.toDouble()
            // The new area starts with one interval covering its whole lifetime and one rectangle
            // key at its appear time, both taken from the clamped values above.
            val ival = listOf(NoiseArea.Interval(aD, disappear, 0.5))
            val keys = listOf(NoiseArea.RectKey(appear, l, b, r, t))
            val area = NoiseArea("", l, b, r, t, aD, disappear, invert, ival, layerId = layer, rectKeys = keys, visible = visible, warning = warning, collapsed = true)
            // The rectangle is revealed over the whole span from appear to disappear.
            st.noises.add(area); st.reveal(appear, disappear.toLong()); return true
        }
        // 改噪区 {"area":idx,"delete":1 | "l","b","r","t","appear","disappear","invert","visible","warning","layer"}（省略=不改）
        if (o.has("area")) {
            val idx = o.optInt("area", -1)
            if (idx !in st.noises.indices) return false
            // Deleting shifts every later area index down by one, so later "area" lines in the
            // same batch must use the new indices. A delete records no reveal.
            if (o.optInt("delete", 0) != 0) { st.noises.removeAt(idx); return true }
            val a = st.noises[idx]
            val nl = if (o.has("l")) o.optDouble("l", a.left.toDouble()).coerceIn(-2000.0, 2000.0).toFloat() else a.left
            val nb = if (o.has("b")) o.optDouble("b", a.bottom.toDouble()).coerceIn(-2000.0, 2000.0).toFloat() else a.bottom
            val nr = if (o.has("r")) o.optDouble("r", a.right.toDouble()).coerceIn(-2000.0, 2000.0).toFloat() else a.right
            val nt = if (o.has("t")) o.optDouble("t", a.top.toDouble()).coerceIn(-2000.0, 2000.0).toFloat() else a.top
            val na0 = if (o.has("appear")) toMs(o.optDouble("appear", a.appearMs), durationMs).toDouble() else a.appearMs
            // This fallback, capped at the duration, applies only when "disappear" is present but
            // not numeric.
            val nd0 = if (o.has("disappear")) toMs(o.optDouble("disappear", a.disappearMs.coerceAtMost(durationMs.toDouble())), durationMs).toDouble() else a.disappearMs
            val nInv = if (o.has("invert")) o.optInt("invert", if (a.invert) 1 else 0) != 0 else a.invert
            val nVis = if (o.has("visible")) o.optInt("visible", if (a.visible) 1 else 0) != 0 else a.visible
            val nWarn = if (o.has("warning")) o.optInt("warning", if (a.warning) 1 else 0) != 0 else a.warning
            val nLayer = if (o.has("layer")) o.optString("layer") else a.layerId
            // The area is rebuilt positionally, keeping its name, intervals, tracks and rectangle
            // keys. Only the declared fields change, and collapsed is set to true.
            st.noises[idx] = NoiseArea(a.name, nl, nb, nr, nt, na0, nd0, nInv, a.intervals, a.tracks, nLayer, a.rectKeys, nVis, nWarn, true)
            st.reveal(na0.toLong(), nd0.toLong()); return true
        }
        // 删音符 {"del":i | [i..]}（按当前快照索引，降序删避免后移）
        if (o.has("del")) {
            val list = mutableListOf<Int>()
            // "del" accepts either an array or a single index. Non-numeric entries become -1 and
            // are then ignored by the range check.
            o.optJSONArray("del")?.let { a -> for (i in 0 until a.length()) list.add(a.optInt(i, -1)) } ?: list.add(o.optInt("del", -1))
            // Removing in descending order keeps the smaller indices valid. Example: [2,5] removes
            // 5 first, then 2, so both hit the notes they named. The branch returns true even if
            // no index was in range, and it records no reveal.
            for (i in list.sortedDescending()) if (i in st.notes.indices) st.notes.removeAt(i)
            return true
        }
        // 改方向/假(不删) {"fake":i} 设为 fake，{"rev":i} 设为 above=false
        if (o.has("fake") || o.has("rev")) {
            // If both keys are present, "fake" wins and "rev" is ignored.
            val key = if (o.has("fake")) "fake" else "rev"
            val arr = o.optJSONArray(key)
            if (arr != null) for (i in 0 until arr.length()) {
                val idx = arr.optInt(i, -1)
                // These flags are only ever switched on here. Turning fake or rev off goes through
                // the fix branch.
                if (idx in st.notes.indices) st.notes[idx] = if (key == "fake") st.notes[idx].copy(fake = true) else st.notes[idx].copy(above = false)
            } else {
                val idx = o.optInt(key, -1)
                if (idx in st.notes.indices) st.notes[idx] = if (key == "fake") st.notes[idx].copy(fake = true) else st.notes[idx].copy(above = false)
            }
            return true
        }
        // The object had no recognised key, so nothing changed.
        return false
    }

    /**
     * The value is rounded to the nearest millisecond and kept within [0, durationMs]. A negative
     * duration is treated as 0. Example: 1234.6 with duration 1000 gives 1000.
     */
    private fun toMs(v: Double, durationMs: Long): Long = Math.round(v).coerceIn(0L, durationMs.coerceAtLeast(0))

    /** 音符流速限制在 0.05~50。 */
    private fun clampNoteSpeed(v: Double): Float = v.coerceIn(0.05, 50.0).toFloat()

    /**
     * Types 1 and 3 keep their number, 4 maps to 2, and everything else (only 2 after clamping)
     * maps to 4.
     */
    private fun passOfType(type: Int): Int = when (type) { 1 -> 1; 3 -> 3; 4 -> 2; else -> 4 }

    /**
     * 给 AI 看的谱面摘要：判定线声明 + 曲线关键帧（最多 40 个）+ 音符（超过 maxNotes 时抽样，索引保留原值）
     * + 噪区（超过 60 块时抽样；每块坐标、到达~消失时间及属性）。索引语义不变（音符 del/fix/rev，噪区 area 索引）。
     */
    fun chartDigest(lines: List<Line>, notes: List<RecordedNote>, maxNotes: Int = 250, noises: List<NoiseArea> = emptyList()): String {
        // Each line is one ";"-terminated entry on a single row. Keyframes, notes and areas then
        // follow on separate rows.
        val sb = StringBuilder()
        sb.append("判定线：")
        for (ln in lines) {
            sb.append("id=").append(ln.id).append(" pos=").append(ln.posPct)
                .append(" speed=").append(trim(ln.speed.toDouble())).append(" rot=").append(trim(ln.rotate.toDouble()))
                .append(" kf=").append(ln.keyframes.size)
            // Only one of text or texture is printed, and text takes priority, matching how they
            // exclude each other on edit.
            if (ln.lineText.isNotEmpty()) sb.append(" text=").append(ln.lineText) else if (ln.texture.isNotEmpty()) sb.append(" tex=").append(ln.texture)
            if (ln.zOrder != 0) sb.append(" layer=").append(ln.zOrder)
            sb.append("；")
        }
        // 曲线点（逐条线、按时间排序，最多 40 个）
        var kfCount = 0; var kfTrunc = false
        // Keyframes are listed in sortedKeyframes order per line.
        for (ln in lines) for (kf in ln.sortedKeyframes()) {
            // The 41st keyframe sets the flag and breaks the inner loop. Every later line then
            // breaks on its first keyframe because the counter is already past 40, so exactly 40
            // are printed.
            if (kfCount++ >= 40) { kfTrunc = true; break }
            sb.append("\nkf line=").append(ln.id).append(" t=").append(kf.timeMs)
                .append(" x=").append(trim(kf.moveX.toDouble())).append(" y=").append(trim(kf.moveY.toDouble()))
                .append(" r=").append(trim(kf.rotate.toDouble())).append(" sp=").append(trim(kf.speed.toDouble())).append(" a=").append(trim(kf.alpha.toDouble()))
        }
        if (kfTrunc) sb.append("\nkf …（更多关键帧省略）")
        sb.append("\n音符共 ").append(notes.size).append(" 个")
        // The stride is rounded up so at most maxNotes notes are printed. Example: 600 notes with
        // maxNotes 250 gives ceil(2.4)=3, so indices 0, 3, 6, … are printed, 200 in all, each
        // under its real index.
        val stride = if (notes.size > maxNotes) ceil(notes.size.toDouble() / maxNotes).toInt() else 1
        sb.append(if (stride > 1) "（每 $stride 个抽 1 个展示）" else "").append("：\n")
        for (i in notes.indices step stride) {
            val n = notes[i]
            sb.append(i).append(":").append(n.type).append(" t=").append(n.startMs)
            // The end is printed only for notes that last longer than an instant.
            if (n.endMs > n.startMs) sb.append(" end=").append(n.endMs)
            sb.append(" x=").append(trim(n.posX.toDouble()))
            sb.append(" line=").append(n.lineId)
            if (!n.above) sb.append(" rev")
            if (n.fake) sb.append(" fake")
            sb.append('\n')
        }
        // 噪区（每块：坐标 + 时间范围 + 属性）
        if (noises.isNotEmpty()) {
            sb.append("\n噪区共 ").append(noises.size).append(" 块")
            // The same rounding-up stride applies to areas with a cap of 60. Example: 150 areas
            // gives ceil(2.5)=3.
            val ns = if (noises.size > 60) ceil(noises.size / 60.0).toInt() else 1
            sb.append(if (ns > 1) "（每 $ns 块抽 1 块展示）" else "").append("：\n")
            for (ai in noises.indices step ns) {
                val a = noises[ai]
                sb.append(ai).append(": l=").append(trim(a.left.toDouble())).append(" b=").append(trim(a.bottom.toDouble()))
                    .append(" r=").append(trim(a.right.toDouble())).append(" t=").append(trim(a.top.toDouble()))
                    .append(" appear=").append(trim(a.appearMs))
                    .append(" disappear=").append(if (a.disappearMs >= Double.MAX_VALUE / 2) "一直" else trim(a.disappearMs))
                    .append(if (a.invert) " invert" else "").append(if (!a.visible) " 隐藏" else "")
                    .append(if (a.warning) " 警示区" else "")
                // Printed indices are true list positions, so they can be passed straight back as
                // "area".
                if (a.layerId.isNotEmpty()) sb.append(" layer=").append(a.layerId)
                sb.append('\n')
            }
        }
        return sb.toString()
    }

    /** 把节拍列表写成每行 "t|强度(0-9)+主导类型+持续(0.1s)" 喂 AI。强度 = strength×9 取整。 */
    fun beatsText(beats: List<AudioBeats.Beat>): String {
        // An empty beat list returns a fixed instruction in place of data.
        if (beats.isEmpty()) return "（没解析到音频重音，请按 BPM 均匀节拍编排）"
        val sb = StringBuilder()
        for ((i, b) in beats.withIndex()) {
            if (i > 0) sb.append('\n')
            // Strength is scaled to 0–9 and truncated. Example: 0.75 gives 6.75, which prints as
            // 6. It is followed directly by the dominant value and by sustainMs divided by 100.
            sb.append(b.t).append('|').append((b.strength * 9f).toInt().coerceIn(0, 9))
                .append(b.dominant).append(b.sustainMs / 100)
            // The length is checked after each beat is appended, so the text can run one entry
            // past 5500 characters before the ellipsis.
            if (sb.length > 5500) { sb.append("\n…"); break }  // 超长截断
        }
        return sb.toString()
    }

    /**
     * Whole numbers print without decimals, and others print with two decimals. Example: 2.0 gives
     * "2" and 1.234 gives "1.23". Locale.US keeps the decimal separator a dot.
     */
    private fun trim(v: Double): String = if (v == floor(v)) v.toLong().toString() else String.format(Locale.US, "%.2f", v)

    /** 谱面快照：AI 改动作用的对象，并累计改动涉及的时段（reveal）。 */
    class Holder(
        val lines: MutableList<Line>,
        val notes: MutableList<RecordedNote>,
        var newLineId: Int,
        val noises: MutableList<NoiseArea> = ArrayList(),
        val declaredLayers: Set<Int> = emptySet(),
        val declaredNoiseLayers: Set<String> = emptySet(),
        val videos: List<VideoBg> = emptyList(),
        val extraEffects: String = "",
        var writeMode: Boolean = false,
        var diversify: Boolean = false,
        var difficulty: Double = 8.0,
    ) {
        // Starting at the extreme values means the range stays empty (hasReveal false) until the
        // first reveal call.
        var revealFrom: Long = Long.MAX_VALUE
            private set
        var revealTo: Long = Long.MIN_VALUE
            private set
        // baseNoiseCount and baseKeyframeCount are captured once, at construction, as the baseline
        // for the added counters.
        val baseNoiseCount: Int = noises.size
        val baseKeyframeCount: Int = lines.sumOf { it.keyframes.size }

        /** 把 [t0, t1]（顺序不限，限制在 0~REVEAL_MAX_MS）并入已改动时段。 */
        fun reveal(t0: Long, t1: Long = t0) {
            // A call that passes these sentinel values exactly is ignored, so the empty initial
            // range can be passed back without effect.
            if (t0 != Long.MAX_VALUE && t1 != Long.MIN_VALUE) {
                // The ends are swapped if they are given backwards, then clamped into [0,
                // REVEAL_MAX_MS]. Example: reveal(500, -20) gives lo=0 and hi=500.
                val lo = (if (t0 <= t1) t0 else t1).coerceIn(0L, REVEAL_MAX_MS)
                val hi = (if (t0 <= t1) t1 else t0).coerceIn(0L, REVEAL_MAX_MS)
                if (lo < revealFrom) revealFrom = lo
                if (hi > revealTo) revealTo = hi
            }
        }

        // revealFrom and revealTo can only move apart, so once true this stays true.
        val hasReveal: Boolean
            get() = revealFrom <= revealTo

        // The result is the net change since construction, floored at 0. Example: start with 3,
        // delete 1 and add 2, and this reports 1.
        val addedNoises: Int
            get() = (noises.size - baseNoiseCount).coerceAtLeast(0)

        // Keyframes are counted the same way, over all lines present now. Lines replaced through
        // "nl" drop their keyframes from the sum.
        val addedKeyframes: Int
            get() = (lines.sumOf { it.keyframes.size } - baseKeyframeCount).coerceAtLeast(0)

        private companion object {
            const val REVEAL_MAX_MS = 86400000L
        }
    }
}
