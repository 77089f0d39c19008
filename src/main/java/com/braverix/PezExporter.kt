/*
 * Serializes an in-app chart model (metadata, judge lines with keyframes and events, recorded
 * notes, BPM segments, noise areas, videos and effects) into text files and packs them with the
 * audio, background and assets into a zip at a destination file. Millisecond times become beat
 * triples in one of two ways: single-BPM charts go through beatTripleMs, and multi-BPM charts go
 * through BpmTimeline.beatsAt followed by beatsTriple. buildChartJson drives appendLine once per
 * line, and appendLine calls the keyframe serializers eventsFor, speedEvents, alphaEvents and
 * scaleEv. export builds all the text first, then streams zip entries in a fixed order and reports
 * progress from 2 to 100. It shares one name set so that no zip entry name is written twice.
 */
package com.braverix

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray

object PezExporter {

    /**
     * Fallback fixed-point denominator: when no exact or common denominator fits, the fractional
     * beat is rounded to millionths.
     */
    private const val MAX_DEN = 1_000_000L
    /**
     * A common-denominator approximation is accepted only when it lies within this many beats of
     * the exact value.
     */
    private const val TIME_EPS = 1e-6
    /**
     * Denominators tried before the fixed-point fallback. beatTripleMs scans them from largest to
     * smallest, and beatsTriple scans them from smallest to largest.
     */
    private val NICE_DEN = intArrayOf(1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64, 96, 128, 192, 384, 768, 960, 1920)

    /** 将毫秒转为节拍元组 [整拍, 分子, 分母]。 */
    fun beatTriple(ms: Long, bpm: Double): String = beatTripleMs(ms.toDouble(), bpm)

    /**
     * 毫秒 → 节拍元组 [整拍, 分子, 分母]。
     * 先用整数精确约分；分母过大时优先取常用分母，仍不行则退回 1e6 定点。
     */
    fun beatTripleMs(ms: Double, bpm: Double): String {
        // NaN, infinite and negative times collapse to 0, so the result is then "[0, 0, 1]".
        val tMs = if (ms.isFinite() && ms >= 0) ms else 0.0
        // BPM is held as an integer number of milli-BPM so the beat fraction stays in exact
        // integer arithmetic. A non-positive or non-finite BPM falls back to 120.
        val bpmMilli = Math.round((if (bpm.isFinite() && bpm > 0) bpm else 120.0) * 1000.0)
        // 拍数 = (ms×1000)·(bpm×1000) / (60000×1000×1000)
        var num = Math.round(tMs * 1000.0) * bpmMilli
        // 60_000_000_000 is 60000 ms per minute times the two ×1000 scale factors applied to ms
        // and bpm.
        var den = 60_000_000_000L
        // Reduces the fraction. For 500 ms at 120 BPM, num = 500000·120000 = 6e10 and g = 6e10,
        // giving 1/1 and "[1, 0, 1]". For 250 ms, num = 3e10, which reduces to 1/2, giving "[0, 1,
        // 2]". When num is 0, gcd gives 6e10 and the result is "[0, 0, 1]".
        val g = gcd(num, 60_000_000_000L)
        if (g > 1L) {
            num /= g
            den = 60_000_000_000L / g
        }
        // A reduced denominator above 1920 cannot equal any common denominator exactly, so only
        // approximations within TIME_EPS are tried here.
        if (den > 1920L) {
            val beat = num.toDouble() / den
            // Scanning from the largest denominator down keeps the finest grid that still meets
            // the tolerance.
            for (nice in NICE_DEN.reversed()) {
                val raw = Math.round(beat * nice)
                // The numerator is left unreduced, so for example 960 may be returned as the
                // denominator even when a smaller one would express the same fraction.
                if (Math.abs(raw / nice.toDouble() - beat) <= TIME_EPS && raw <= nice * MAX_DEN) {
                    return "[${raw / nice}, ${raw % nice}, $nice]"
                }
            }
        }
        // Reached only when no common denominator matched. The beat is then rounded to millionths,
        // for example 0.1234567 beats becomes "[0, 123457, 1000000]".
        if (den > MAX_DEN) {
            val r = Math.round(num.toDouble() / den * MAX_DEN)
            return "[${r / MAX_DEN}, ${r % MAX_DEN}, $MAX_DEN]"
        }
        // The exact reduced fraction, used when the denominator fits. For 333 ms at 180 BPM the
        // fraction reduces to 999/1000, giving "[0, 999, 1000]".
        return "[${num / den}, ${num % den}, $den]"
    }

    /**
     * 节拍数 → 节拍元组 [整拍, 分子, 分母]。
     * 小数部分优先匹配常用分母，否则按 1e6 定点。
     */
    fun beatsTriple(beats: Double): String {
        // Zero, negative, NaN and infinite beat counts all become 0.
        val beat = (if (beats.isFinite() && beats > 0) beats else 0.0)
        val whole = Math.floor(beat).toLong()
        val frac = beat - whole
        // Fractions within 1e-9 of a whole beat snap down or up to a whole beat with denominator
        // 1, so a value like 2.9999999999 becomes "[3, 0, 1]".
        if (frac < 1e-9) return "[$whole, 0, 1]"
        if (frac > 0.999999999) return "[${whole + 1L}, 0, 1]"
        // Scanning from the smallest denominator returns the simplest match. For 2.5, denominator
        // 1 rounds 0.5 to 1, which fails num < den, and denominator 2 then yields "[2, 1, 2]". For
        // 1.3333333, denominator 3 yields "[1, 1, 3]".
        for (den in NICE_DEN) {
            val num = Math.round(frac * den)
            if (num > 0L && num < den && Math.abs(num / den.toDouble() - frac) <= TIME_EPS) {
                return "[$whole, $num, $den]"
            }
        }
        // Rounding to millionths can land on 0 or on 1000000, so those two cases are turned into
        // whole beats instead of producing an invalid numerator.
        val num = Math.round(MAX_DEN * frac)
        if (num >= MAX_DEN) return "[${whole + 1L}, 0, 1]"
        if (num <= 0L) return "[$whole, 0, 1]"
        return "[$whole, $num, $MAX_DEN]"
    }

    /**
     * 拼装 chart.json。
     * noiseAreas 非空时附加 "blockAreaList"。
     */
    fun buildChartJson(meta: ChartMeta, lines: List<Line>, notes: List<RecordedNote>, musicName: String, imageName: String, noiseAreas: List<NoiseArea> = emptyList()): String =
        buildChartJsonCore(meta.name, meta.level, meta.charter, meta.composer, meta.bpm,
            meta.delayMs, meta.linePosPct, lines, notes, musicName, imageName, meta.bpmOffsetMs, meta.bpmSegments, noiseAreas)

    /** buildChartJson 的展开参数版本。 */
    fun buildChartJsonCore(name: String, level: String, charter: String, composer: String,
                           bpm: Double, delayMs: Int, fallbackPosPct: Int,
                           lines: List<Line>, notes: List<RecordedNote>, musicName: String, imageName: String,
                           bpmOffsetMs: Double = 0.0, bpmSegments: List<BpmSegment> = emptyList(),
                           noiseAreas: List<NoiseArea> = emptyList()): String {
        // The normalized segment list decides everything BPM-related below. More than one segment
        // switches BPMList, notes and events to the timeline-based beat conversion.
        val segs = BpmTimeline.normalize(bpmSegments, bpm)
        val multiBpm = segs.size > 1
        val sb = StringBuilder(4096 + notes.size * 420)
        sb.append("{\n")
        // --- META ---
        sb.append("  \"META\": {\n")
        sb.append("    \"id\": \"1\",\n")
        sb.append("    \"name\": ").append(jstr(name)).append(",\n")
        sb.append("    \"level\": ").append(jstr(level)).append(",\n")
        sb.append("    \"background\": ").append(jstr(imageName)).append(",\n")
        sb.append("    \"charter\": ").append(jstr(charter)).append(",\n")
        sb.append("    \"composer\": ").append(jstr(composer)).append(",\n")
        sb.append("    \"illustration\": \"\",\n")
        sb.append("    \"song\": ").append(jstr(musicName)).append(",\n")
        sb.append("    \"offset\": ").append(trimNum(bpmOffsetMs)).append(",\n")
        // The version number written depends only on whether noise areas exist, which is also the
        // only case in which blockAreaList is written.
        sb.append("    \"RPEVersion\": ").append(if (noiseAreas.isNotEmpty()) 220 else 160).append("\n")
        sb.append("  },\n")
        // --- BPMList ---
        sb.append("  \"BPMList\": [\n")
        // In the single-segment case the raw bpm argument is written rather than the normalized
        // segment's value.
        if (!multiBpm) {
            // 单段输出字面 startTime [0, 0, 1]
            sb.append("    { \"bpm\": ").append(trimNum(bpm)).append(", \"startTime\": [0, 0, 1] }\n")
        } else {
            // 多段：各段起点换算为节拍
            val starts = BpmTimeline.startBeats(segs)
            // Each segment's start comes from BpmTimeline.startBeats at the same index, and a
            // comma is written after every entry except the last.
            segs.forEachIndexed { i, s ->
                sb.append("    { \"bpm\": ").append(trimNum(s.bpm))
                  .append(", \"startTime\": ").append(beatsTriple(starts[i])).append(" }")
                if (i != segs.lastIndex) sb.append(",")
                sb.append("\n")
            }
        }
        sb.append("  ],\n")

        // --- 判定线列表 ---
        sb.append("  \"judgeLineList\": [\n")

        // An empty line list is replaced by one synthetic line with id 0 at the fallback position,
        // so notes still have a line to land on.
        val lineList = lines.ifEmpty { listOf(Line(0).also { it.posPct = fallbackPosPct }) }
        val allLineIds = lineList.mapTo(HashSet()) { it.id }   // 用于判断音符的 lineId 是否有效
        // Notes whose lineId matches no exported line are all placed on this first line inside
        // appendLine.
        val fallbackLineId = lineList.first().id

        lineList.forEachIndexed { i, ln ->
            appendLine(sb, bpm, segs, delayMs, bpmOffsetMs, ln, i, notes, allLineIds, fallbackLineId)
            if (i != lineList.lastIndex) sb.append(",")
            sb.append("\n")
        }

        sb.append("  ]\n")
        // The comma before blockAreaList is written here because judgeLineList was closed without
        // one.
        if (noiseAreas.isNotEmpty()) {
            // 噪音区域的时间按 BPM 表换算为节拍
            val noise = NoiseArea.toJson(noiseAreas) { t -> BpmTimeline.beatsAt(t, segs) }
            val arr = JSONArray()
            // The array is rebuilt from JSON objects only; elements that are not objects are
            // dropped, and an array that ends up empty is not written.
            for (i in 0 until noise.length()) noise.optJSONObject(i)?.let { arr.put(it) }
            if (arr.length() > 0) sb.append("  ,\n").append("  \"blockAreaList\": ").append(arr.toString()).append("\n")
        }
        sb.append("}\n")
        return sb.toString()
    }

    // ------------------------------------------------------------------
    // 单条判定线
    // ------------------------------------------------------------------
    private fun appendLine(
        sb: StringBuilder, bpm: Double, segs: List<BpmSegment>, delayMs: Int, bpmOffsetMs: Double, ln: Line, i: Int,
        allNotes: List<RecordedNote>, allLineIds: Set<Int>, fallbackLineId: Int,
    ) {
        // Writes one judge line object in this order: header fields, one event layer, an optional
        // extended block, notes, flags and the four control arrays. Every block before the control
        // arrays ends with a comma.
        sb.append("    {\n")
        sb.append("      \"Name\": ").append(jstr(ln.name.ifEmpty { "line" })).append(",\n")
        sb.append("      \"Texture\": ").append(jstr(textureOf(ln))).append(",\n")
        sb.append("      \"father\": ").append(ln.fatherId).append(",\n")
        sb.append("      \"rotateWithFather\": ").append(ln.rotWithFather).append(",\n")

        // 线位置：posPct 决定纵向基准，moveX/moveY/rotate 换算到导出坐标
        val y900 = ((50 - ln.posPct) * 9).toDouble()
        // Screen mapping: posPct 50 gives a base Y of 0, posPct 0 gives 450 and posPct 100 gives
        // -450. moveX is scaled by 675 and moveY by 450, and moveY is subtracted from the base.
        val xStage = ln.moveX * 675.0
        val yStage = y900 - ln.moveY * 450.0
        // Rotation is written with its sign flipped. The keyframe path below flips each keyframe's
        // rotation the same way.
        val rot = -ln.rotate

        // 时间换算：多段 BPM 按时间轴折拍，单段直接按 bpm
        val timeFn: (Double) -> String = if (segs.size > 1) {
            { t -> beatsTriple(BpmTimeline.beatsAt(t, segs)) }
        } else {
            { t -> beatTripleMs(t, bpm) }
        }

        // eventLayers
        sb.append("      \"eventLayers\": [\n")
        sb.append("        {\n")
        // Each event serializer receives timeFn, so one line's events all share the same
        // single-BPM or multi-BPM time conversion.
        sb.append("          \"alphaEvents\": [ ").append(alphaEvents(ln, timeFn)).append(" ],\n")
        sb.append("          \"moveXEvents\": [ ").append(eventsFor(ln, timeFn, { kf -> trimNum(kf.moveX * 675.0) }, { trimNum(xStage) })).append(" ],\n")
        sb.append("          \"moveYEvents\": [ ").append(eventsFor(ln, timeFn, { kf -> trimNum(y900 - kf.moveY * 450.0) }, { trimNum(yStage) })).append(" ],\n")
        sb.append("          \"rotateEvents\": [ ").append(eventsFor(ln, timeFn, { kf -> trimNum(-kf.rotate) }, { trimNum(rot) })).append(" ],\n")
        sb.append("          \"speedEvents\": [ ").append(speedEvents(ln, timeFn)).append(" ]\n")
        sb.append("        }\n")
        sb.append("      ],\n")

        // --- extended 块：有文字/颜色/缩放/倾斜事件时才输出 ---
        // textEvents 为空时，文字线用 lineText 补一段常驻文字。
        val sxKfs = ln.sortedKeyframes()
        // When keyframes exist, only their scales are checked and the line's own scaleX/scaleY are
        // ignored. Values within 0.0001 of 1 count as unscaled.
        val hasScale = if (sxKfs.isNotEmpty()) {
            sxKfs.any { Math.abs(it.scaleX - 1f) > 0.0001f || Math.abs(it.scaleY - 1f) > 0.0001f }
        } else {
            Math.abs(ln.scaleX - 1f) > 0.0001f || Math.abs(ln.scaleY - 1f) > 0.0001f
        }
        // A Text-kind line with text but no text events still gets text output, as one constant
        // event spanning beats 0 to 100000.
        val legacyEmptyText = ln.lineText.isNotEmpty() && ln.kind == LineKind.Text
        val hasText = ln.textEvents.isNotEmpty() || legacyEmptyText
        val hasIncline = ln.inclineEvents.isNotEmpty()
        val hasColor = ln.colorEvents.isNotEmpty()
        // The extended block is written only if at least one of its four sub-lists is present.
        if (hasIncline || hasText || hasScale || hasColor) {
            sb.append("      \"extended\": {\n")
            val parts = mutableListOf<String>()
            if (hasText) {
                if (ln.textEvents.isNotEmpty()) {
                    val ext = StringBuilder("        \"textEvents\": [\n")
                    ln.textEvents.forEachIndexed { ei, ev ->
                        ext.append("          { \"startTime\": ").append(timeFn(ev.startMs.toDouble()))
                            .append(", \"endTime\": ").append(timeFn(ev.endMs.toDouble()))
                            .append(", \"start\": ").append(jstr(ev.start)).append(", \"end\": ").append(jstr(ev.end))
                            .append(", \"easingType\": ").append(ev.easingType)
                        // Font and linkgroup are written only when they are set, meaning a
                        // non-empty font or a non-zero link group.
                        if (ev.font.isNotEmpty()) ext.append(", \"font\": ").append(jstr(ev.font))
                        if (ev.linkGroup != 0) ext.append(", \"linkgroup\": ").append(ev.linkGroup)
                        ext.append(" }").also { if (ei != ln.textEvents.lastIndex) ext.append(',') }.append('\n')
                    }
                    ext.append("        ]")
                    parts.add(ext.toString())
                } else {
                    val txt = ln.lineText
                    // This constant event uses the same 0-to-100000-beat span as the keyframe-less
                    // events elsewhere.
                    parts.add("        \"textEvents\": [\n          { \"startTime\": [0,0,1], \"endTime\": [100000,0,1], \"start\": ${jstr(txt)}, \"end\": ${jstr(txt)}, \"easingType\": 0 }\n        ]")
                }
            }
            if (ln.colorEvents.isNotEmpty()) {
                val ext = StringBuilder("        \"colorEvents\": [\n")
                ln.colorEvents.forEachIndexed { ci, ev ->
                    ext.append("          { \"startTime\": ").append(timeFn(ev.startMs.toDouble()))
                        .append(", \"endTime\": ").append(timeFn(ev.endMs.toDouble()))
                        .append(", \"start\": [ ").append(rgbTriple(ev.start)).append(" ], \"end\": [ ").append(rgbTriple(ev.end))
                        .append(" ], \"easingType\": ").append(ev.easingType)
                        .append(" }").also { if (ci != ln.colorEvents.lastIndex) ext.append(',') }.append('\n')
                }
                ext.append("        ]")
                parts.add(ext.toString())
            }
            // Scale is written on both axes together, even when only one axis differs from 1.
            if (hasScale) {
                parts.add(scaleEv(sxKfs, ln.scaleX, timeFn, { it.scaleX }, "scaleXEvents"))
                parts.add(scaleEv(sxKfs, ln.scaleY, timeFn, { it.scaleY }, "scaleYEvents"))
            }
            if (hasIncline) {
                val ext = StringBuilder("        \"inclineEvents\": [\n")
                ln.inclineEvents.forEachIndexed { ii, ev ->
                    ext.append("          { \"startTime\": ").append(timeFn(ev.startMs.toDouble()))
                        .append(", \"endTime\": ").append(timeFn(ev.endMs.toDouble()))
                        .append(", \"start\": ").append(trimNum(ev.start)).append(", \"end\": ").append(trimNum(ev.end))
                        .append(", \"easingType\": ").append(ev.easing)
                        .append(" }").also { if (ii != ln.inclineEvents.lastIndex) ext.append(",") }.append("\n")
                }
                ext.append("        ]")
                parts.add(ext.toString())
            }
            // Joining the parts with ",\n" places a comma between sub-lists and never after the
            // last one, which JSON requires.
            sb.append(parts.joinToString(",\n")).append("\n")
            sb.append("      },\n")
        }
        sb.append("      \"notes\": [\n")

        // 本线的音符：lineId 无效的音符归入第一条线
        val myNotes = ArrayList<RecordedNote>()
        for (n in allNotes) {
            // A note is taken by the line whose id equals its resolved id, so each note is written
            // exactly once across all lines.
            val resolvedLid = if (n.lineId in allLineIds) n.lineId else fallbackLineId
            if (resolvedLid == ln.id) myNotes.add(n)
        }
        // Notes are written in start-time order regardless of their order in the input list.
        myNotes.sortBy { it.startMs }

        myNotes.forEachIndexed { idx, n ->
            // 起止时间扣除 delay 与 offset；头不早于 0，尾不早于头
            val chartHead = (n.startMs - delayMs - bpmOffsetMs).coerceAtLeast(0.0)
            // Unlike the line events above, which pass stored times straight to timeFn, note times
            // subtract delayMs and bpmOffsetMs. For start 1200, delay 200 and offset 100, the head
            // is 900 ms. A negative head becomes 0, and a tail earlier than the head becomes equal
            // to it.
            val chartTail = (n.endMs - delayMs - bpmOffsetMs).coerceAtLeast(chartHead)
            sb.append("        {\n")
            sb.append("          \"type\": ").append(n.type).append(",\n")
            sb.append("          \"above\": ").append(if (n.above) 1 else 0).append(",\n")
            sb.append("          \"startTime\": ").append(timeFn(chartHead)).append(",\n")
            sb.append("          \"endTime\": ").append(timeFn(chartTail)).append(",\n")
            sb.append("          \"positionX\": ").append(trimNum(n.posX * 675f)).append(",\n")
            sb.append("          \"yOffset\": ").append(trimNum(n.yOffset)).append(",\n")
            // Alpha maps to 0..255. Anything at or above 0.999 becomes 255, and 0.5 becomes 128
            // because 127.5 rounds up.
            sb.append("          \"alpha\": ").append(if (n.alpha >= 0.999f) 255 else Math.round(n.alpha.coerceIn(0f, 1f) * 255f)).append(",\n")
            sb.append("          \"size\": ").append(trimNum(n.size)).append(",\n")
            sb.append("          \"speed\": ").append(trimNum(n.speed)).append(",\n")
            sb.append("          \"isFake\": ").append(if (n.fake) 1 else 0).append(",\n")
            sb.append("          \"judgeArea\": ").append(trimNum(n.judgeArea.coerceAtLeast(0f))).append(",\n")
            // 音符颜色（负值表示未设置，不输出）
            if (n.tint >= 0)    sb.append("          \"tint\": [ ").append(rgbTriple(n.tint)).append(" ],\n")
            if (n.tintHit >= 0) sb.append("          \"tintHitEffects\": [ ").append(rgbTriple(n.tintHit)).append(" ],\n")
            // 自定义打击音
            if (n.hitsound.isNotEmpty()) {
                // Only backslashes and double quotes are escaped here, unlike jstr, which also
                // handles newlines and carriage returns.
                sb.append("          \"hitsound\": \"").append(n.hitsound.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\n")
            }
            // Visible times of 999998 or more are written as the fixed value 999999.0.
            if (n.visibleTime >= 999998f) {
                sb.append("          \"visibleTime\": 999999.0\n")
            } else {
                sb.append("          \"visibleTime\": ").append(trimNum(n.visibleTime)).append("\n")
            }
            sb.append("        }")
            if (idx != myNotes.lastIndex) sb.append(",")
            sb.append("\n")
        }

        sb.append("      ],\n")
        // The control arrays written below come out as empty brackets when a line has no control
        // events, because ctrlEvents returns an empty body.
        sb.append("      \"isCover\": ").append(if (ln.cover) 1 else 0).append(",\n")
        sb.append("      \"isGif\": false,\n")
        sb.append("      \"zOrder\": ").append(ln.zOrder).append(",\n")
        // posControl/sizeControl/alphaControl/yControl
        sb.append("      \"posControl\": [").append(ctrlEvents(ln.ctrlPosEvents,"pos")).append("],\n")
        sb.append("      \"sizeControl\": [").append(ctrlEvents(ln.ctrlSizeEvents,"size")).append("],\n")
        sb.append("      \"alphaControl\": [").append(ctrlEvents(ln.ctrlAlphaEvents,"alpha")).append("],\n")
        sb.append("      \"yControl\": [").append(ctrlEvents(ln.ctrlYEvents,"y")).append("]\n")
        sb.append("    }")
    }

    /**
     * 关键帧分段事件；无关键帧时输出常量值。
     */
    private fun eventsFor(
        ln: Line, msFn: (Double) -> String,
        vFn: (LineKeyframe) -> String,
        absent: () -> String,
    ): String {
        // Keyframes are sorted by sortedKeyframes; each one starts a segment that ends at the next
        // keyframe with that keyframe's value, so values interpolate between neighbours.
        val kfs = ln.sortedKeyframes()
        // With no keyframes, the absent() value is held constant from beat 0 to beat 100000.
        if (kfs.isEmpty()) {
            val c = absent()
            return "{ \"startTime\": [0,0,1], \"endTime\": [100000,0,1], \"start\": $c, \"end\": $c, \"easingType\": 0 }"
        }
        val sb = StringBuilder()
        kfs.forEachIndexed { i, kf ->
            val v = vFn(kf)
            // Segments are separated by ", " inside the loop, and the last keyframe closes the
            // list without a trailing separator.
            if (i < kfs.size - 1) {
                val nxt = kfs[i + 1]
                sb.append("{ \"startTime\": ").append(msFn(kf.timeMs.toDouble()))
                  .append(", \"endTime\": ").append(msFn(nxt.timeMs.toDouble()))
                  .append(", \"start\": ").append(v)
                  .append(", \"end\": ").append(vFn(nxt))
                  .append(", \"easingType\": 0 }, ")
            } else {
                // The final keyframe holds its value until beat 100000, the same end used by every
                // constant event in this file.
                sb.append("{ \"startTime\": ").append(msFn(kf.timeMs.toDouble()))
                  .append(", \"endTime\": [100000,0,1], \"start\": ").append(v)
                  .append(", \"end\": ").append(v)
                  .append(", \"easingType\": 0 }")
            }
        }
        return sb.toString()
    }

    /** 关键帧分段 speed（空则用基值） */
    private fun speedEvents(ln: Line, msFn: (Double) -> String): String {
        val kfs = ln.sortedKeyframes()
        // Both the base speed and every keyframe speed go through clampStoreSpeed before
        // formatting, so the constant case and the keyframe case are limited the same way.
        val base = trimNum(clampStoreSpeed(ln.speed))
        if (kfs.isEmpty()) return "{ \"startTime\": [0,0,1], \"endTime\": [100000,0,1], \"start\": $base, \"end\": $base, \"easingType\": 0 }"
        val sb = StringBuilder()
        kfs.forEachIndexed { i, kf ->
            val v = trimNum(clampStoreSpeed(kf.speed))
            if (i < kfs.size - 1) {
                val nxt = kfs[i + 1]
                sb.append("{ \"startTime\": ").append(msFn(kf.timeMs.toDouble()))
                  .append(", \"endTime\": ").append(msFn(nxt.timeMs.toDouble()))
                  .append(", \"start\": ").append(v).append(", \"end\": ").append(trimNum(clampStoreSpeed(nxt.speed)))
                  .append(", \"easingType\": 0 }, ")
            } else {
                sb.append("{ \"startTime\": ").append(msFn(kf.timeMs.toDouble()))
                  .append(", \"endTime\": [100000,0,1], \"start\": ").append(v).append(", \"end\": ").append(v)
                  .append(", \"easingType\": 0 }")
            }
        }
        return sb.toString()
    }

    /** 关键帧分段 alpha（空则用基值），限制到 -1..1 后 ×255 */
    private fun alphaEvents(ln: Line, msFn: (Double) -> String): String {
        val kfs = ln.sortedKeyframes()
        // Uses the same segment structure as eventsFor, but the values are line or keyframe alpha
        // passed through alphaValue.
        if (kfs.isEmpty()) { val a = alphaValue(ln.alpha); return "{ \"startTime\": [0,0,1], \"endTime\": [100000,0,1], \"start\": $a, \"end\": $a, \"easingType\": 0 }" }
        val sb = StringBuilder()
        kfs.forEachIndexed { i, kf ->
            if (i < kfs.size - 1) {
                val nxt = kfs[i + 1]
                sb.append("{ \"startTime\": ").append(msFn(kf.timeMs.toDouble()))
                  .append(", \"endTime\": ").append(msFn(nxt.timeMs.toDouble()))
                  .append(", \"start\": ").append(alphaValue(kf.alpha))
                  .append(", \"end\": ").append(alphaValue(nxt.alpha))
                  .append(", \"easingType\": 0 }, ")
            } else {
                sb.append("{ \"startTime\": ").append(msFn(kf.timeMs.toDouble()))
                  .append(", \"endTime\": [100000,0,1], \"start\": ").append(alphaValue(kf.alpha))
                  .append(", \"end\": ").append(alphaValue(kf.alpha))
                  .append(", \"easingType\": 0 }")
            }
        }
        return sb.toString()
    }
    /**
     * Alpha is clamped to -1..1 and scaled without rounding to an integer, so 0.5 becomes 127.5
     * and -1 becomes -255.
     */
    private fun alphaValue(a: Float) = trimNum(a.coerceIn(-1f, 1f) * 255f)

    /** 单段缩放事件。 */
    private fun scaleEvOne(start: String, end: String, aV: Float, bV: Float): String =
        "{ \"startTime\": ${start}, \"endTime\": ${end}, \"start\": ${trimNum(aV)}, \"end\": ${trimNum(bV)}, \"easingType\": 0 }"
    /**
     * Returns a complete named array that includes its own indentation. The fallback is used only
     * when there are no keyframes, and propGet picks the X or Y scale.
     */
    private fun scaleEv(kfs: Array<LineKeyframe>, fallback: Float, msFn: (Double) -> String, propGet: (LineKeyframe) -> Float, name: String): String {
        // The keyframe-less case is a single constant event spanning beats 0 to 100000.
        if (kfs.isEmpty()) { return "        \"$name\": [\n          ${scaleEvOne("[0,0,1]", "[100000,0,1]", fallback, fallback)}\n        ]" }
        val inner = StringBuilder("        \"$name\": [\n")
        kfs.forEachIndexed { i, kf ->
            inner.append("          ")
            if (i < kfs.size - 1) inner.append(scaleEvOne(msFn(kf.timeMs.toDouble()), msFn(kfs[i + 1].timeMs.toDouble()), propGet(kf), propGet(kfs[i + 1])))
            else inner.append(scaleEvOne(msFn(kf.timeMs.toDouble()), "[100000,0,1]", propGet(kf), propGet(kf)))
            if (i != kfs.lastIndex) inner.append(',')
            inner.append('\n')
        }
        inner.append("        ]")
        return inner.toString()
    }

    /** 属性控制关键帧 → 内联 JSON 数组体（无关键帧 ""）。 */
    private fun ctrlEvents(list: List<CtrlEvent>, vName: String): String {
        // Returns only the comma-separated array body; the caller adds the brackets. vName sets
        // the key used for each event's value.
        if (list.isEmpty()) return ""
        return list.joinToString(", ") { "{ \"easing\": ${it.easing}, \"x\": ${trimNum(it.x)}, \"$vName\": ${trimNum(it.value)} }" }
    }

    /**
     * Builds the plain-text info file, one "Key: value" line each. The user-entered fields pass
     * through singleLine so a newline cannot break the line format; file names are written as
     * given. Path is the constant 1, like the META id.
     */
    fun buildInfoTxt(meta: ChartMeta, chartFileName: String, musicName: String, imageName: String): String {
        val sb = StringBuilder()
        sb.append("#\n")
        sb.append("Name: ").append(singleLine(meta.name)).append("\n")
        sb.append("Path: 1\n")
        sb.append("Song: ").append(musicName).append("\n")
        sb.append("Picture: ").append(imageName).append("\n")
        sb.append("Chart: ").append(chartFileName).append("\n")
        sb.append("Level: ").append(singleLine(meta.level)).append("\n")
        sb.append("Composer: ").append(singleLine(meta.composer)).append("\n")
        sb.append("Charter: ").append(singleLine(meta.charter)).append("\n")
        sb.append("Illustration: \n")
        return sb.toString()
    }

    /** extra.json：单段 BPM 写标量，多段写数组；附视频列表与特效。 */
    fun buildExtraJson(bpm: Double, bpmSegments: List<BpmSegment>, videos: List<VideoBg>, extraEffects: String = ""): String {
        // Guarantees at least one segment, using bpm or 120 when normalization returns nothing.
        val segs = BpmTimeline.normalize(bpmSegments, bpm)
            .ifEmpty { listOf(BpmSegment(0L, if (bpm.isFinite() && bpm > 0) bpm else 120.0)) }
        val sb = StringBuilder(256)
        sb.append("{\n  \"bpm\": ")
        // One segment is written as a plain number, and several are written as an array of
        // time/bpm pairs.
        if (segs.size <= 1) {
            sb.append(trimNum(segs.firstOrNull()?.bpm ?: bpm))
        } else {
            val starts = BpmTimeline.startBeats(segs)
            sb.append("[\n")
            segs.forEachIndexed { i, s ->
                sb.append("    { \"time\": ").append(beatsTriple(starts[i]))
                  .append(", \"bpm\": ").append(trimNum(s.bpm)).append(" }")
                if (i != segs.lastIndex) sb.append(",")
                sb.append("\n")
            }
            sb.append("  ]")
        }
        // Video start times always go through BpmTimeline.beatsAt, even for a single BPM, unlike
        // chart.json, which uses beatTripleMs in that case.
        sb.append(",\n  \"videos\": [\n")
        videos.forEachIndexed { i, v ->
            sb.append("    { \"path\": ").append(jstr(v.fileName))
              .append(", \"time\": ").append(beatsTriple(BpmTimeline.beatsAt(v.startMs.toDouble(), segs)))
              .append(", \"scale\": ").append(jstr(VideoBg.scaleKey(v.scaleMode)))
              .append(", \"alpha\": ").append(trimNum(v.alpha)).append(", \"dim\": ").append(trimNum(v.dim)).append(" }")
            if (i != videos.lastIndex) sb.append(",")
            sb.append("\n")
        }
        sb.append("  ]")
        // effects：可解析且非空时写入，否则省略字段
        val eff = runCatching { JSONArray(extraEffects).toString() }.getOrNull()
        // The effects string is parsed and re-serialized. Text that does not parse, or an empty
        // array, leaves the field out.
        if (eff != null && eff != "[]") sb.append(",\n  \"effects\": ").append(eff)
        sb.append("\n}\n")
        return sb.toString()
    }

    /**
     * Writes the whole chart package to dest. It returns false without creating the zip if the
     * background image cannot be decoded or the audio is not mp3, ogg or wav, and it also returns
     * false if any exception is thrown while writing.
     */
    fun export(
        meta: ChartMeta,
        lines: List<Line>,
        notes: List<RecordedNote>,
        cr: ContentResolver,
        dest: File,
        noiseAreas: List<NoiseArea> = emptyList(),
        videos: List<VideoBg> = emptyList(),
        extraEffects: String = "",
        extraAssetsDir: File? = null,
        onProgress: ((Int) -> Unit)? = null,
    ): Boolean {
        var open: ZipOutputStream? = null
        return try {
            onProgress?.invoke(2)
            // The image is decoded and re-encoded before anything is written, so a bad image fails
            // the export early.
            val bgPng = loadImageAsPng(cr, meta.imageUri) ?: return false
            onProgress?.invoke(10)
            val musicExt = sniffAudioExt(cr, meta.musicUri)
            // No name is passed to sniffAudioExt, so unknown headers come back as "bin" and are
            // rejected here along with flac, m4a and aac.
            if (musicExt != "mp3" && musicExt != "ogg" && musicExt != "wav") return false
            val musicEntry = "music.$musicExt"

            onProgress?.invoke(14)
            val chartJson = buildChartJson(meta, lines, notes, musicEntry, "bg.png", noiseAreas)
            val infoTxt = buildInfoTxt(meta, "chart.json", musicEntry, "bg.png")
            // 只打包本地文件存在且非空的视频；缺失的跳过，不阻断谱面。
            val exportVideos = videos.filter { it.fileName.isNotEmpty() && it.localPath.isNotEmpty() && File(it.localPath).let { f -> f.exists() && f.length() > 0 } }
            // extra.json 仅在有视频或自定义特效时产出。
            val effectsNonEmpty = runCatching { JSONArray(extraEffects).length() > 0 }.getOrDefault(false)
            // When neither videos nor effects are present, extra.json, the video files and the
            // shader assets are all left out.
            val needExtra = exportVideos.isNotEmpty() || effectsNonEmpty

            onProgress?.invoke(15)
            // Entry order is fixed: chart.json, info.txt, music, bg.png, line textures, then
            // optionally extra.json, videos and shader assets.
            val zos = ZipOutputStream(BufferedOutputStream(FileOutputStream(dest))).also { open = it }
            zos.setLevel(Deflater.BEST_COMPRESSION)

            zos.putNextEntry(ZipEntry("chart.json"))
            zos.write(chartJson.toByteArray(Charsets.UTF_8))
            zos.closeEntry()

            zos.putNextEntry(ZipEntry("info.txt"))
            zos.write(infoTxt.toByteArray(Charsets.UTF_8))
            zos.closeEntry()

            // 只查一次音频大小，用于进度百分比
            val musicSize = querySize(cr, meta.musicUri)
            zos.putNextEntry(ZipEntry(musicEntry))
            // Music progress scales bytes copied into 15..60. At half the file it reports 15 +
            // 45/2 = 37. Nothing is reported when the size is unknown (-1).
            copyStream(cr, meta.musicUri, zos) { done -> if (musicSize > 0) onProgress?.invoke((15 + done * 45 / musicSize).toInt().coerceIn(15, 60)) }   // 音乐 15→60%
            zos.closeEntry()
            onProgress?.invoke(62)

            zos.putNextEntry(ZipEntry("bg.png"))
            zos.write(bgPng)
            zos.closeEntry()
            onProgress?.invoke(66)

            // 线纹理：文件名与 chart.json 的 "Texture" 同样来自 [textureOf]；默认 line.png 不写入。
            // 同一张自定义贴图被多线引用时只入包一次。
            val writtenEntries = HashSet<String>()
            // Floors the divisor at 1 for the progress formula below.
            val lnTotal = lines.size.coerceAtLeast(1)
            lines.forEachIndexed { lnIdx, ln ->
                val tex = textureOf(ln)
                // writtenEntries.add returns false for a texture already added, so a texture shared by
                // several lines is copied once. A texture whose file no longer exists is skipped,
                // yet its name stays in the set.
                if (tex != "line.png" && writtenEntries.add(tex)) {
                    val f = File(ln.texturePath)
                    if (f.exists()) {
                        zos.putNextEntry(ZipEntry(tex))
                        f.inputStream().use { it.copyTo(zos, 65536) }
                        zos.closeEntry()
                        // Texture progress steps through 66..84. With 3 lines, finishing the first
                        // reports 1·18/3 + 66 = 72.
                        onProgress?.invoke((lnIdx + 1) * 18 / lnTotal + 66)   // 线纹理 66→84
                    }
                }
            }
            onProgress?.invoke(86)

            // 有视频或自定义特效 → 写 extra.json；视频文件逐项打包。
            if (needExtra) {
                zos.putNextEntry(ZipEntry("extra.json"))
                zos.write(buildExtraJson(meta.bpm, meta.bpmSegments, exportVideos, extraEffects).toByteArray(Charsets.UTF_8))
                zos.closeEntry()
                exportVideos.forEachIndexed { idx, v ->
                    if (!writtenEntries.add(v.fileName)) return@forEachIndexed   // 同名条目去重
                    zos.putNextEntry(ZipEntry(v.fileName))
                    File(v.localPath).inputStream().use { it.copyTo(zos, 65536) }
                    zos.closeEntry()
                    onProgress?.invoke(88 + (idx + 1) * 10 / exportVideos.size)   // 视频 88→98
                }
                // 自定义着色器资源入包
                if (extraAssetsDir != null) for (asset in PezEffects.shaderPaths(extraEffects)) {
                    // Shader files are looked up in extraAssetsDir by PezEffects.assetName;
                    // missing or empty files are skipped.
                    val src = File(extraAssetsDir, PezEffects.assetName(asset))
                    if (!src.exists() || src.length() <= 0) continue
                    val entry = PezEffects.safeEntry(asset)   // 条目名为空或重复则跳过
                    // The zip entry name comes from PezEffects.safeEntry. Empty names and names
                    // already used by any earlier entry are skipped.
                    if (entry.isEmpty() || !writtenEntries.add(entry)) continue
                    zos.putNextEntry(ZipEntry(entry))
                    src.inputStream().use { it.copyTo(zos, 65536) }
                    zos.closeEntry()
                }
            }

            // Progress reaches 100 only after the archive is finished and closed.
            zos.finish()
            zos.close()
            onProgress?.invoke(100)
            true
        } catch (e: Exception) {
            // Every exception is caught and turned into a false result, and the stack trace is
            // printed. A zip already begun is closed and its partial file deleted.
            e.printStackTrace()
            if (open != null) { runCatching { open?.close() }; dest.delete() }
            false
        }
    }

    /** 读取图片并编码为 PNG；边长超过 2048 时按 2 的幂降采样。 */
    private fun loadImageAsPng(cr: ContentResolver, uri: Uri): ByteArray? {
        // Returns null when the image cannot be read or its bounds cannot be decoded.
        val raw = readAll(cr, uri) ?: return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
        // The first decode only fills in the image dimensions, which size the sample factor before
        // the real decode.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        val MAX = 2048
        var sample = 1
        // The sample factor doubles until both sides fit within 2048. For 5000×3000 it goes 1 → 2
        // → 4, giving about 1250×750.
        while (opts.outWidth / sample > MAX || opts.outHeight / sample > MAX) sample *= 2
        val o2 = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size, o2) ?: return null
        return try {
            val bos = ByteArrayOutputStream()
            // The Bitmap is recycled in the finally block on every path, including this early null
            // return.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)) return null
            bos.toByteArray()
        } finally { bmp.recycle() }
    }

    /**
     * 嗅探音频格式：按文件头判断，无法识别时按 name 的扩展名回退；打不开时返回 mp3。
     */
    fun sniffAudioExt(cr: ContentResolver, uri: Uri, name: String = ""): String {
        // The 12-byte buffer is the longest header needed, the wav check, and up to that many
        // bytes are read in a loop because one read may return fewer.
        val head = ByteArray(12)
        return try {
            // n counts the bytes actually read, so short files are checked only against the
            // signatures that fit.
            val n = cr.openInputStream(uri)?.use { ins ->
                var got = 0; while (got < head.size) { val r = ins.read(head, got, head.size - got); if (r < 0) break; got += r }; got
            } ?: return "mp3"
            when {
                // Headers are checked in this order, and the first match wins.
                n >= 4 && head[0] == 'O'.code.toByte() && head[1] == 'g'.code.toByte() && head[2] == 'g'.code.toByte() && head[3] == 'S'.code.toByte() -> "ogg"
                n >= 12 && head[0] == 'R'.code.toByte() && head[1] == 'I'.code.toByte() && head[2] == 'F'.code.toByte() && head[3] == 'F'.code.toByte() && head[8] == 'W'.code.toByte() && head[9] == 'A'.code.toByte() && head[10] == 'V'.code.toByte() && head[11] == 'E'.code.toByte() -> "wav"
                n >= 4 && head[0] == 'f'.code.toByte() && head[1] == 'L'.code.toByte() && head[2] == 'a'.code.toByte() && head[3] == 'C'.code.toByte() -> "flac"
                n >= 8 && head[4] == 'f'.code.toByte() && head[5] == 't'.code.toByte() && head[6] == 'y'.code.toByte() && head[7] == 'p'.code.toByte() -> "m4a"
                n >= 3 && head[0] == 'I'.code.toByte() && head[1] == 'D'.code.toByte() && head[2] == '3'.code.toByte() -> "mp3"
                // ADTS has layer bits 00 (FF F1 / FF F9); MP3 frames (FF FB, FF F3…) fall through to
                // mp3. This check must come before the next one, which every ADTS header also matches.
                n >= 2 && head[0] == 0xFF.toByte() && (head[1].toInt() and 0xF6) == 0xF0 -> "aac"
                n >= 2 && head[0] == 0xFF.toByte() && (head[1].toInt() and 0xE0) == 0xE0 -> "mp3"
                else -> {
                    // The fallback uses only the extension of the given name, lowercased. With the
                    // default empty name the result is always "bin".
                    val e = name.substringAfterLast('.', "").lowercase()
                    if (e in setOf("mp3", "ogg", "wav", "flac", "m4a", "aac", "opus", "pcm", "aiff", "aif")) e else "bin"
                }
            }
        } catch (e: Exception) { "mp3" }
    }

    /**
     * Reads the whole stream into memory in 64 KB chunks. It returns null when the stream cannot
     * be opened or a read fails.
     */
    private fun readAll(cr: ContentResolver, uri: Uri): ByteArray? {
        return try {
            cr.openInputStream(uri)?.use { ins ->
                val bos = ByteArrayOutputStream()
                val buf = ByteArray(65536)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    bos.write(buf, 0, n)
                }
                bos.toByteArray()
            }
        } catch (e: Exception) { null }
    }

    private fun copyStream(cr: ContentResolver, uri: Uri, out: OutputStream, onBytes: ((Long) -> Unit)? = null) {
        // Throws rather than returning, so in export a missing audio stream ends up in the catch
        // and fails the export.
        val ins = cr.openInputStream(uri) ?: throw IllegalStateException("cannot open uri: $uri")
        ins.use { i ->
            val buf = ByteArray(65536)
            var total = 0L
            while (true) {
                val n = i.read(buf)
                if (n < 0) break
                // The callback receives the running total of bytes copied so far, not the size of
                // each chunk.
                out.write(buf, 0, n); total += n.toLong(); onBytes?.invoke(total)
            }
        }
    }

    /** 音频总字节数（15→60% 进度比例基准）；查不到返 -1（调用方据此不报百分比）。 */
    private fun querySize(cr: ContentResolver, uri: Uri): Long {
        try {
            // Asks the content provider for the OpenableColumns.SIZE column first. Null, zero or
            // negative sizes fall through to the file check.
            cr.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) {
                    val size = c.getLong(0)
                    if (size > 0) return size
                }
            }
        } catch (e: Exception) {
            // 查询失败时改用文件路径判断
        }
        // The file-path fallback works only for file: URIs.
        if (uri.scheme == "file") {
            val path = uri.path
            if (path != null) {
                val f = File(path)
                if (f.exists() && f.length() > 0) return f.length()
            }
        }
        // -1 means unknown, and export then skips percentage updates while copying.
        return -1L
    }

    /**
     * Euclid's algorithm on absolute values. It returns 1 when both inputs are 0, so callers can
     * always divide by the result.
     */
    private fun gcd(a: Long, b: Long): Long { var x = Math.abs(a); var y = Math.abs(b); while (y != 0L) { val t = x % y; x = y; y = t }; return if (x == 0L) 1 else x }

    /** info.txt 标头是单行纯文本：ASCII 控制字符替换为空格后去首尾空白。 */
    private fun singleLine(s: String): String =
        s.replace(Regex("[\u0000-\u001F\u007F]"), " ").trim()

    /** JSON 字符串转义：反斜杠、引号、换行转义，\r 删除。 */
    private fun jstr(s: String): String {
        // Other control characters, such as tabs, pass through unchanged.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\""
    }

    /** 数值格式化：保留三位小数，整数不带小数点。 */
    private fun trimNum(d: Double): String {
        // Rounds to three decimals and drops ".0" on whole values. 1.23456 becomes "1.235", and
        // 2.0 becomes "2".
        val r = Math.round(d * 1000) / 1000.0
        return if (r == Math.floor(r) && !r.isInfinite()) r.toLong().toString() else r.toString()
    }
    /**
     * The Float overload applies the same rounding to Float values.
     */
    private fun trimNum(f: Float): String {
        val r = Math.round(f * 1000) / 1000.0
        return if (r == Math.floor(r) && !r.isInfinite()) r.toLong().toString() else r.toString()
    }

    /** 0xRRGGBB → "R, G, B"。 */
    private fun rgbTriple(c: Int): String {
        // Only the low 24 bits are read, so alpha bits are ignored. 0x336699 becomes "51, 102,
        // 153".
        val r = (c shr 16) and 0xff
        val g = (c shr 8) and 0xff
        val bl = c and 0xff
        return "$r, $g, $bl"
    }

    /** 取线在 chart.json/zip 中的纹理文件名（自定义无效/缺失 → 回退默认 line.png，保导出可用）。 */
    private fun textureOf(l: Line): String {
        // Both a texture name and a path are required, and the file must be non-empty. Any failure
        // falls back to line.png, which export never copies into the zip.
        if (l.texture.isEmpty() || l.texturePath.isEmpty()) return "line.png"
        return try { if (File(l.texturePath).length() > 0) l.texture else "line.png" } catch (e: Exception) { "line.png" }
    }
}
