package com.braverix

import java.io.InputStream
import kotlin.math.abs

object PezImporter {
/**
 * PEC 谱面：文本，以偏移与 BPM 列表开头，随后是音符与带时间边界的运动事件。
 * 线的坐标 x∈[0,2048]、y∈[0,1400]，据此映射进 [-1,1]。
 */
private val AUDIO_EXTS = setOf("mp3", "ogg", "wav", "flac", "aac", "m4a")
private val IMAGE_EXTS = setOf("png", "jpg", "jpeg", "bmp", "gif", "webp", "avif")

// 一个 PEC 事件：时段 [start,end]（秒）与取值 value。
private class PecEvent(val start: Double, val end: Double, val value: Double)

private class PecLineData {
    val x = ArrayList<PecEvent>(); val y = ArrayList<PecEvent>(); val rot = ArrayList<PecEvent>()
    val alpha = ArrayList<PecEvent>(); val speed = ArrayList<PecEvent>(); val notes = ArrayList<RecordedNote>()
}

private class ImportPecBpmComparator : Comparator<Pair<Double, Double>> {
    override fun compare(a: Pair<Double, Double>, b: Pair<Double, Double>): Int = a.first.compareTo(b.first)
}

private fun importPec(
    raw: ByteArray, names: List<String>, info: Map<String, String>, warnings: MutableList<String>,
    zipBytes: ByteArray, entries: List<ZipReader.Entry>, saveAsset: (String, InputStream) -> Boolean,
): ImportedChart {
    val text = decodeText(raw)
    // —— 1. BPM 列表：(起始拍 beat, BPM)。文件以偏移（毫秒）开头。——
    val bpms = ArrayList<Pair<Double, Double>>()
    var offsetSec = 0.0
    var first = true
    for (line in text.lineSequence()) {
        val l = line.trim(); if (l.isEmpty()) continue
        val parts = l.split(Regex("\\s+"))
        if (first) {
            first = false
            parts[0].toDoubleOrNull()?.let { offsetSec = it / 1000.0 - 0.15 }
            continue
        }
        if (parts[0] != "bp" || parts.size < 3) break
        val b = parts[1].toDoubleOrNull(); val v = parts[2].toDoubleOrNull()
        if (b != null && v != null && v > 0 && b.isFinite()) bpms.add(b to v)
    }
    if (bpms.isEmpty()) bpms.add(0.0 to 120.0)
    if (bpms.size > 1) bpms.sortWith(ImportPecBpmComparator())
    // 首条起始拍非零时，补一个同 BPM 的 0 拍哨兵，从 t=0 起积分。
    if (bpms[0].first > 1e-9) bpms.add(0, 0.0 to bpms[0].second)
    // beat（拍）→ 秒，分段积分
    val secAtBeat = DoubleArray(bpms.size)
    for (i in 1 until bpms.size) secAtBeat[i] = secAtBeat[i - 1] + (bpms[i].first - bpms[i - 1].first) * 60.0 / bpms[i - 1].second
    fun beatToSec(b: Double): Double {
        var lo = 0; var hi = bpms.size - 1
        while (lo + 1 < hi) { val mid = (lo + hi) / 2; if (bpms[mid].first <= b) lo = mid else hi = mid }
        return secAtBeat[lo] + (b - bpms[lo].first) * 60.0 / bpms[lo].second
    }

    // —— 2. 音符与事件，按线号归入各线 ——
    val plines = ArrayList<PecLineData>()
    fun lineAt(i: Int): PecLineData {
        while (plines.size <= i) plines.add(PecLineData())
        return plines[i]
    }
    var skipped = 0
    var noteCount = 0
    for (line in text.lineSequence()) {
        val l = line.trim(); if (l.isEmpty()) continue
        val p = l.split(Regex("\\s+"))
        if (p.size == 1 && p[0].toDoubleOrNull() != null) continue   // 裸数字偏移行
        val cmd = p[0]
        when {
            cmd == "bp" -> continue
            cmd.length == 2 && cmd[0] == 'n' && cmd[1] in '1'..'4' -> {
                val ln = p.getOrNull(1)?.toIntOrNull()
                val timeB = if (ln != null) p.getOrNull(2)?.toDoubleOrNull() else null
                if (ln == null || timeB == null) { skipped++; continue }
                val type = cmd[1] - '0'
                var endB = timeB
                var i = 3
                if (type == 2) { endB = p.getOrNull(3)?.toDoubleOrNull() ?: timeB; i = 4 }
                val off = p.getOrNull(i)?.toDoubleOrNull() ?: 0.0
                val fake = (p.getOrNull(i + 1)?.toIntOrNull() ?: 1) == 1
                val holdFake = p.getOrNull(i + 2)?.toIntOrNull() == 1
                var size = 1.0; var speed = 1.0; var j = i + 3
                while (j < p.size - 1) {
                    if (p[j] == "#") p[j + 1].toDoubleOrNull()?.let { size = it }
                    if (p[j] == "&") p[j + 1].toDoubleOrNull()?.let { speed = it }
                    j++
                }
                val t1 = (beatToSec(timeB) + offsetSec) * 1000.0
                val t2 = (beatToSec(endB) + offsetSec) * 1000.0
                val d = lineAt(ln).notes
                d.add(
                    RecordedNote(
                        type,
                        Math.round(t1.coerceAtLeast(0.0)),
                        Math.round(if (t2 < t1) t1 else t2),
                        (off / 1024.0).coerceIn(-1.0, 1.0).toFloat(),
                        passOf(type),
                        ln,
                        fake,
                        holdFake,
                        size.toFloat().coerceIn(0f, 1_000_000f),
                        0f,
                        0f,
                        speed.toFloat().coerceIn(0.05f, 10f),
                    ),
                )
                noteCount++
            }
            cmd.length == 2 && cmd[0] == 'c' -> {
                val ln = p.getOrNull(1)?.toIntOrNull() ?: continue
                val timeB = p.getOrNull(2)?.toDoubleOrNull() ?: continue
                val t = beatToSec(timeB)
                val ld = lineAt(ln)
                when (cmd) {
                    "cp" -> { ld.x.add(PecEvent(t, t, p.getOrNull(3)?.toDoubleOrNull() ?: 0.0)); ld.y.add(PecEvent(t, t, p.getOrNull(4)?.toDoubleOrNull() ?: 0.0)) }
                    "cd" -> ld.rot.add(PecEvent(t, t, -(p.getOrNull(3)?.toDoubleOrNull() ?: 0.0)))
                    "ca" -> ld.alpha.add(PecEvent(t, t, p.getOrNull(3)?.toDoubleOrNull() ?: 0.0))
                    "cv" -> ld.speed.add(PecEvent(t, t, (p.getOrNull(3)?.toDoubleOrNull() ?: 0.0) / 5.85))
                    // 移动含终点时间（cm/cr/cf 为 时间,终点,值[,值]；cp/cd/ca 为原地）
                    "cm" -> {
                        val t2 = p.getOrNull(3)?.toDoubleOrNull()?.let(::beatToSec) ?: t
                        ld.x.add(PecEvent(t, t2, p.getOrNull(4)?.toDoubleOrNull() ?: 0.0))
                        ld.y.add(PecEvent(t, t2, p.getOrNull(5)?.toDoubleOrNull() ?: 0.0))
                    }
                    "cr" -> {
                        val t2 = p.getOrNull(3)?.toDoubleOrNull()?.let(::beatToSec) ?: t
                        ld.rot.add(PecEvent(t, t2, -(p.getOrNull(4)?.toDoubleOrNull() ?: 0.0)))
                    }
                    "cf" -> {
                        val t2 = p.getOrNull(3)?.toDoubleOrNull()?.let(::beatToSec) ?: t
                        ld.alpha.add(PecEvent(t, t2, p.getOrNull(4)?.toDoubleOrNull() ?: 0.0))
                    }
                }
            }
        }
    }
    if (noteCount == 0) throw IllegalArgumentException("PEC 谱面里没有音符")
    if (skipped > 0) warnings.add("已跳过 $skipped 个字段不完整的音符")
    if (bpms.size > 1) warnings.add("PEC 谱面包含 ${bpms.size - 1} 次 BPM 变化")
    warnings.add("PEC 谱面的缓动类型已按线性近似（音符时间/位置准确）")

    // —— 3. 每条线采样 → 带关键帧的 ImportedLine。采样点为各事件起止时刻的并集。——
    val lines = ArrayList<ImportedLine>()
    for ((li, ld) in plines.withIndex()) {
        val xTr = PecTrack(ld.x, 0.0)
        val yTr = PecTrack(ld.y, 0.0)
        val rotTr = PecTrack(ld.rot, 0.0)
        val alTr = PecTrack(ld.alpha, 255.0)   // 默认 255（不透明）
        val spTr = PecTrack(ld.speed, 1.2999999480000022)   // × 0.7692308 后约为 1.0

        val times = ArrayList<Double>()
        for (track in listOf(ld.x, ld.y, ld.rot, ld.alpha, ld.speed)) for (e in track) { times.add(e.start); times.add(e.end) }
        times.add(0.0)
        times.sort()
        val T = ArrayList<Double>()
        for (t in times) if (t.isFinite() && t >= 0 && (T.isEmpty() || t - T.last() > 1e-6)) T.add(t)

        fun gx(t: Double) = (xTr.at(t) / 2048.0 * 2.0 - 1.0).toFloat()
        fun gy(t: Double) = (yTr.at(t) / 1400.0 * 2.0 - 1.0).toFloat()
        fun gr(t: Double) = rotTr.at(t).toFloat()
        fun ga(t: Double) = (alTr.at(t) / 255.0).coerceIn(0.0, 1.0).toFloat()
        fun gsp(t: Double) = safeSpeed(spTr.at(t) * 0.7692308) // PEC 速度 → Pez 速度

        val baseX = gx(0.0); val baseY = gy(0.0); val baseR = gr(0.0); val baseSp = gsp(0.0); val baseA = ga(0.0)
        val changed = T.size > 1 && T.any { t ->
            !(abs(gx(t) - baseX) < 1e-5f && abs(gy(t) - baseY) < 1e-5f && abs(gr(t) - baseR) < 1e-4f &&
                abs(ga(t) - baseA) < 1e-4f && abs(gsp(t) - baseSp) < 1e-4f)
        }
        val kfs = ArrayList<LineKeyframe>()
        if (changed) {
            val step = if (T.size <= 3000) T.indices.toList()
                       else List(3000) { (it.toLong() * (T.size - 1) / 2999).toInt() }.distinct()
            for (i in step) {
                val t = T[i]
                val ms = Math.round((t + offsetSec) * 1000.0)
                kfs.add(LineKeyframe(ms, gx(t), gy(t), gr(t), gsp(t), ga(t)))
            }
        }
        // note 列表按时间排序。
        if (ld.notes.size > 1) ld.notes.sortBy { it.timeMs }
        lines.add(ImportedLine(li, "", 50, baseX, baseY, baseR, baseSp, baseA, kfs, ld.notes))
    }

    // —— 4. BPM 时间轴，对导入谱面归一——
    val bpm0 = bpms[0].second
    val bpmTimeline = BpmTimeline.normalize(
        ArrayList<BpmSegment>().apply { add(BpmSegment(0L, bpm0)); for (i in 1 until bpms.size) add(BpmSegment(Math.round((secAtBeat[i] + offsetSec) * 1000.0).coerceAtLeast(1L), bpms[i].second)) },
        bpm0,
    )

    // —— 5. 素材（音乐 / 封面）——
    val musicName = info["Song"] ?: info["Music"]
    val mp = pickEntry(names, musicName, AUDIO_EXTS)
    val bgp = pickEntry(names, info["Picture"] ?: info["Image"], IMAGE_EXTS)
    if (mp != null || bgp != null) runCatching {
        for (en in entries) {
            val nm = cleanName(en.name)
            if (nm == mp || nm == bgp) ZipReader.bytes(zipBytes, en)?.let { saveAsset(nm, it.inputStream()) }
        }
    }.onFailure { warnings.add("素材提取失败：${it.message}") }

    val fl = lines.firstOrNull()
    return ImportedChart(
        title = info["Name"] ?: "PEC 谱面",
        composer = info["Composer"] ?: "",
        charter = info["Charter"] ?: info["Designer"] ?: "",
        level = info["Level"] ?: "",
        bpm = bpm0,
        bpms.size - 1,
        speed = fl?.speed?.toDouble() ?: 1.0,
        yPct = fl?.posPct ?: 50,
        moveX = fl?.moveX ?: 0f,
        moveY = fl?.moveY ?: 0f,
        rotate = fl?.rotate ?: 0f,
        lines = lines,
        8,
        16,
        musicName = mp, bgImageName = bgp, warnings = warnings,
        bpmTimeline = bpmTimeline,
        emptyList(),
    )
}

}
