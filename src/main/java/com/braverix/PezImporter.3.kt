/*
 * Converts a PGR-format chart JSON into an ImportedChart. importPgr makes two passes over
 * judgeLineList. The first finds the latest note time, which caps every event time. The second
 * turns each line's move, rotate, disappear and speed events into second-based segments and hands
 * them to buildPose, then converts that line's notes into RecordedNote values in absolute
 * milliseconds. Afterwards it picks the chart BPM, extracts the audio and image entries through
 * saveAsset, parses noise areas, and takes chart-level fields from the line with the most notes.
 * Warnings accumulate in the caller's list, which is also returned inside the chart.
 */
package com.braverix

import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * 官方谱面（PGR 格式 JSON）导入器。
 */
object PezImporter {
    /**
     * Lowercase extension sets handed to pickEntry when choosing the audio and image entries.
     */
    private val AUDIO_EXTS = setOf("mp3", "ogg", "wav", "flac", "aac", "m4a")
    private val IMAGE_EXTS = setOf("png", "jpg", "jpeg", "bmp", "gif", "webp", "avif")

    /** 多层动画：各层分别求值后相加。 */
    private class LayerAnim(val layers: List<Anim>) {
        val isEmpty: Boolean get() = layers.isEmpty()
        // Sums every layer at the same time, so an empty LayerAnim always yields 0.0.
        fun at(t: Double): Double { var s = 0.0; for (l in layers) s += l.at(t); return s }
        fun collectTimes(out: MutableList<Double>) { for (l in layers) l.collectTimes(out) }
    }

    /**
     * 单段（t0/t1/v0/v1）：t0..t1 内从 v0 线性插值到 v1，段外取端点值。
     */
    class PgrSeg(val t0: Double, val t1: Double, val v0: Double, val v1: Double) {
        /**
         * Example: t0=1, t1=3, v0=0, v1=10 gives 5 at t=2. When t0 equals t1, a t equal to both
         * returns v0 because the first check wins. The duration guard only catches tiny positive
         * spans.
         */
        fun at(t: Double): Double {
            if (t <= t0) return v0
            if (t >= t1) return v1
            val dur = t1 - t0
            if (dur <= 1e-9) return v1
            return v0 + (v1 - v0) * ((t - t0) / dur)
        }
    }

    /**
     * Throws IllegalArgumentException when judgeLineList is missing or empty, or when no line
     * yields any note.
     */
    private fun importPgr(
        doc: JSONObject,
        names: List<String>,
        info: Map<String, String>,
        warnings: MutableList<String>,
        zipBytes: ByteArray,
        entries: List<ZipReader.Entry>,
        saveAsset: (String, InputStream) -> Boolean,
    ): ImportedChart {
        val lineList = doc.optJSONArray("judgeLineList")
            ?: throw IllegalArgumentException("谱面缺少 judgeLineList")
        if (lineList.length() == 0) throw IllegalArgumentException("谱面里没有判定线")

        // Reads "formatVersion" first, then the lowercase spelling, defaulting to 3. Any value
        // other than 1 is parsed by the version-3 branch below.
        val formatVersion = doc.optInt("formatVersion", doc.optInt("formatversion", 3))
        if (formatVersion != 1 && formatVersion != 3) {
            warnings.add("官谱 formatVersion = $formatVersion（只认 1 / 3），按 3 解析")
        }
        // A non-finite offset becomes 0 so it cannot poison every note time.
        val chartOffsetSec = doc.optDouble("offset", 0.0).let { if (it.isFinite()) it else 0.0 }

        // 第一遍：按各线 BPM（秒 = 拍 * 1.875 / BPM）求最后一个音符的时间。
        var chartEnd = 0.0
        // First pass: non-object lines and notes without a finite time are skipped. Each line uses
        // its own BPM, with 120 as the fallback for a missing or non-positive value. Example: time
        // 64 at 120 BPM gives 64 * 1.875 / 120 = 1.0 s.
        for (i in 0 until lineList.length()) {
            val lo = lineList.optJSONObject(i) ?: continue
            val bpmP = lo.optDouble("bpm", 120.0).let { if (it.isFinite() && it > 0) it else 120.0 }
            val factorP = 1.875 / bpmP
            for (key in listOf("notesAbove", "notesBelow")) {
                val arr = lo.optJSONArray(key) ?: continue
                for (j in 0 until arr.length()) {
                    val n = arr.optJSONObject(j) ?: continue
                    val beat = n.optDouble("time", Double.NaN); if (!beat.isFinite()) continue
                    val sec = beat * factorP
                    if (sec > chartEnd) chartEnd = sec
                }
            }

        }
        // Example: a last note at 10 s caps events at 11 s.
        val chartEndSec = if (chartEnd > 0.0) chartEnd + 1.0 else Double.POSITIVE_INFINITY  // 事件时间上限：末个音符后 1 秒；无音符时不设上限

        // 第二遍：逐线解析轨迹 + 音符 → ImportedLine。
        val imported = ArrayList<ImportedLine>()
        // These three lists grow in step, one entry per accepted note, and feed inferHLines and
        // inferVLines at the end.
        val spawnRows = ArrayList<Double>()
        val spawnRidCol = ArrayList<Int>()
        val spawnXg = ArrayList<Double>()
        val bpmPerLine = ArrayList<Double>()
        var totalNotes = 0
        var emptyLines = 0
        var belowNotes = 0
        var unknownNoteSkipped = 0

        for (li in 0 until lineList.length()) {
            val lo = lineList.optJSONObject(li) ?: continue
            val bpmL = lo.optDouble("bpm", 120.0).let { if (it.isFinite() && it > 0) it else 120.0 }
            bpmPerLine += bpmL
            val f = 1.875 / bpmL

            // ---- 移动事件 → X / Y 段（秒）。
            val moveXSegs: List<PgrSeg>
            val moveYSegs: List<PgrSeg>
            // Example packed value 123456: X = floor(123.456) = 123, giving 123/440 - 1; the
            // remainder 456 gives Y = 456/260 - 1.
            if (formatVersion == 1) {
                // formatVersion 1：X、Y 编在同一个值里（千位以上为 X，余数为 Y）。
                val mx = plainSegs(lo, f, chartEndSec, "judgeLineMoveEvents")
                moveXSegs = mx.map { g -> PgrSeg(g.t0, g.t1,
                    floor(g.v0 / 1000.0) / 440.0 - 1.0, floor(g.v1 / 1000.0) / 440.0 - 1.0) }
                moveYSegs = mx.map { g -> PgrSeg(g.t0, g.t1,
                    (g.v0 - floor(g.v0 / 1000.0) * 1000.0) / 260.0 - 1.0,
                    (g.v1 - floor(g.v1 / 1000.0) * 1000.0) / 260.0 - 1.0) }
            } else {
                // Version 3 stores X in start/end and Y in start2/end2. Both are mapped from 0..1
                // onto -1..1, so 0.75 becomes 0.5.
                val mArr = lo.optJSONArray("judgeLineMoveEvents") ?: JSONArray()
                val mxL = ArrayList<PgrSeg>(mArr.length())
                val myL = ArrayList<PgrSeg>(mArr.length())
                for (mi in 0 until mArr.length()) {
                    val ev = mArr.optJSONObject(mi) ?: continue
                    val t0rawMv = ev.optDouble("startTime", 0.0).let { if (it.isFinite()) it else 0.0 }
                    val t1rawMv = ev.optDouble("endTime", t0rawMv).let { if (it.isFinite()) it else t0rawMv }
                    // Events that run backwards are dropped. A negative start is clamped to 0,
                    // events starting at or after the cap are dropped, and ends are clamped to the
                    // cap.
                    if (t1rawMv < t0rawMv) continue
                    val mvt0 = (if (t0rawMv < 0) 0.0 else t0rawMv) * f; if (mvt0 >= chartEndSec) continue
                    val mvt1 = min(t1rawMv * f, chartEndSec)
                    val xe = ev.optDouble("start", 0.0).let { if (it.isFinite()) it else 0.0 }
                    val xf = ev.optDouble("end", xe).let { if (it.isFinite()) it else xe }
                    val yv = ev.optDouble("start2", 0.0).let { if (it.isFinite()) it else 0.0 }
                    val yv1 = ev.optDouble("end2", yv).let { if (it.isFinite()) it else yv }
                    mxL.add(PgrSeg(mvt0, mvt1, xe * 2.0 - 1.0, xf * 2.0 - 1.0))
                    myL.add(PgrSeg(mvt0, mvt1, yv * 2.0 - 1.0, yv1 * 2.0 - 1.0))
                }
                // Restores time order, since events are kept in file order above.
                if (mxL.size > 1) mxL.sortBy { it.t0 }
                if (myL.size > 1) myL.sortBy { it.t0 }
                moveXSegs = mxL; moveYSegs = myL
            }
            val rotateSegs = plainSegs(lo, f, chartEndSec, "judgeLineRotateEvents")
            val alphaSegs = plainSegs(lo, f, chartEndSec, "judgeLineDisappearEvents")
            // 速度事件段
            val sdcSegs = pgrSpeedSegs(lo, f, chartEndSec)

            val moveXPts = segPts(moveXSegs)
            val moveYPts = segPts(moveYSegs)
            val rotatePts = segPts(rotateSegs)
            // 透明度若超过 1.5 视为 0..255 取值，换算到 0..1
            val alphaMax = alphaSegs.maxOfOrNull { max(abs(it.v0), abs(it.v1)) } ?: 1.0
            val alphaDiv = if (alphaMax > 1.5) 255.0 else 1.0
            val alphaPts = segPts(alphaSegs).map { (bt, v) -> bt to v / alphaDiv }
            val sdcPts = stepPts(sdcSegs)  // 速度按阶梯取点

            // 只带 PGR 轨迹点的 ParsedLine，交给 buildPose 生成姿态与关键帧。
            val pl = ParsedLine("线${li + 1}", "", "", LayerAnim(emptyList()), LayerAnim(emptyList()),
                LayerAnim(emptyList()), LayerAnim(emptyList()), LayerAnim(emptyList()),
                emptyList(), -1, false, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
                pgrMoveX = moveXPts, pgrMoveY = moveYPts, pgrRotate = rotatePts, pgrAlpha = alphaPts,
                pgrSpeed = sdcPts, pgrBpm = bpmL)
            val pr = buildPose(pl, chartOffsetSec, warnings)
            val posPct = pr.pct; val moveX = pr.moveX; val moveY = pr.moveY
            val rotate = pr.rotate; val vSpeed = pr.speed; val alpha = pr.alpha; val baked = pr.keyframes

            val notes = ArrayList<RecordedNote>()
            for ((sideIsAbove, key) in listOf(true to "notesAbove", false to "notesBelow")) {
                val arr = lo.optJSONArray(key) ?: continue
                for (j in 0 until arr.length()) {
                    val n = arr.optJSONObject(j) ?: continue
                    val typeCode = n.optInt("type", 1)
                    // Types outside 1..4 and notes without a finite time are counted as skipped
                    // instead of failing the import.
                    if (typeCode !in 1..4) { unknownNoteSkipped++; continue }
                    val beat = n.optDouble("time", Double.NaN)
                    if (!beat.isFinite()) { unknownNoteSkipped++; continue }

                    // PGR 类型 1/2/3/4 → 内部 kind 1/4/2/3
                    val kind = when (typeCode) { 1 -> 1; 2 -> 4; 3 -> 2; else -> 3 }
                    val holdBeats = n.optDouble("holdTime", 0.0).let { if (it.isFinite()) it else 0.0 }
                    val startSec = beat * f                       // 拍 → 秒
                    // Only holds (kind 2) get a length; every other kind ends where it starts.
                    val endSec = if (kind == 2) startSec + holdBeats * f else startSec
                    // Example: positionX 4 gives 0.45. The value is clamped to -1..1 where it is
                    // stored.
                    val mvOff = (n.optDouble("positionX", 0.0).let { if (it.isFinite()) it else 0.0 }) * 0.1125
                    // NaN becomes 1 and infinity becomes 50. Holds always use 1.0, and the later
                    // clamp turns negative speeds into 0.
                    val spd = n.optDouble("speed", 1.0).let { if (it.isNaN()) 1.0 else if (it.isInfinite()) 50.0 else it }
                    val speed = if (kind == 2) 1.0 else spd

                    // The chart offset is added before rounding. The start is clamped to 0, and
                    // the end is never earlier than the unclamped start.
                    val sMs = (startSec + chartOffsetSec) * 1000.0
                    val eMs = (endSec + chartOffsetSec) * 1000.0
                    val endMs = if (eMs < sMs) sMs else eMs

                    notes += RecordedNote(
                        kind,
                        Math.round(if (sMs < 0) 0.0 else sMs),
                        Math.round(endMs),
                        mvOff.coerceIn(-1.0, 1.0).toFloat(),
                        passOf(kind),
                        li, sideIsAbove, false,
                        speed.coerceIn(0.0, 1_000_000.0).toFloat(),
                        evaP = 1f, sizeP = 999999f,
                    )
                    if (!sideIsAbove) belowNotes++
                    spawnRows += beat; spawnRidCol += 32; spawnXg += mvOff.coerceIn(-1.0, 1.0)
                }
            }
            totalNotes += notes.size
            if (notes.isEmpty()) emptyLines++
            notes.sortBy { it.startMs }
            imported += ImportedLine(li, pl.name, posPct, moveX, moveY, rotate, vSpeed, alpha, baked, notes)
        }

        // The no-notes check runs first, so a chart whose lines are all non-objects reports
        // missing notes.
        if (totalNotes == 0) throw IllegalArgumentException("谱面里没有音符")
        if (imported.isEmpty()) throw IllegalArgumentException("谱面里没有可用的判定线")
        if (emptyLines > 0) warnings.add("有 $emptyLines 条判定线没有音符（表演用的装饰线），已按原样保留")
        if (belowNotes > 0) warnings.add("已识别 $belowNotes 个从下方落下的音符（notesBelow）")
        if (unknownNoteSkipped > 0) warnings.add("已跳过 $unknownNoteSkipped 个无法识别的音符")

        // 谱面级 BPM 取各线 BPM 中最小的正值。
        val uniqueL = bpmPerLine.toSet(); val distinctBL = uniqueL.size
        // Picks the smallest positive line BPM. Example: lines at 150, 120 and 180 give 120,
        // written as a single segment starting at 0.
        val pickedPez = bpmPerLine.filter { it > 0.0 }.sorted().firstOrNull() ?: 120.0
        val bpmSegs = ArrayList<BpmSegment>(); bpmSegs += BpmSegment(0L, pickedPez)
        val bpmLNorm = BpmTimeline.normalize(bpmSegs, pickedPez)
        if (distinctBL > 1) warnings.add("官谱每条判定线各有自己的 BPM（共 $distinctBL 种）：音符时间已按各自 BPM 换算成绝对毫秒，导出 RPE 时按首个 BPM 写 BPMList")

        // 素材提取：把选中的音频/图片从包里存出来。
        val audioName = pickEntry(names, info["Song"] ?: info["Music"], AUDIO_EXTS)
        val imageName = pickEntry(names, info["Picture"] ?: info["Image"], IMAGE_EXTS)
        if (audioName != null || imageName != null) {
            val want = setOfNotNull(audioName, imageName)
            // The first exception stops extraction of any remaining entries and becomes a single
            // warning. The Boolean returned by saveAsset is ignored.
            runCatching {
                for (sub in entries) {
                    val key = cleanName(sub.name)
                    if (key in want) {
                        val data = ZipReader.bytes(zipBytes, sub)
                        if (data != null) saveAsset(key, ByteArrayInputStream(data))
                    }
                }
            }.exceptionOrNull()?.let { warnings.add("素材提取失败：${it.message}") }
        }

        // 噪域：blockAreaList → NoiseArea。
        val noiseList = NoiseArea.parseAllPgr(doc.optJSONArray("blockAreaList"), warnings)
        if (noiseList.isNotEmpty()) {
            warnings.add("已识别噪域 ${noiseList.size} 块（可在右侧「噪域」页签里编辑）")
        }

        // 取音符最多的一条线当主线，给谱面级字段用。
        val main = imported.maxBy { it.notes.size }
        val chartName = info["Name"]?.takeIf { it.isNotBlank() } ?: "导入的官谱"
        val composer = info["Composer"] ?: info["Artist"] ?: ""
        val charter = info["Charter"] ?: info["Designer"] ?: ""
        val difficulty = info["Level"] ?: ""

        // bpmOffset is always 1, and lineY is clamped into 0..100.
        return ImportedChart(
            chartName, composer, charter, difficulty,
            bpm = pickedPez,
            bpmOffset = 1,
            speed = main.speed,
            lineY = main.posPct.coerceIn(0, 100),
            moveX = main.moveX, moveY = main.moveY, rotate = main.rotate,
            lines = imported,
            hLines = inferHLines(spawnRows, spawnRidCol, warnings),
            vLines = inferVLines(spawnXg, warnings),
            audioAssetName = audioName, imageAssetName = imageName,
            warnings = warnings, bpmSegs = bpmLNorm, noiseAreas = noiseList,
        )
    }

}
