/*
 * Pulls effects, video backgrounds and speed events out of chart JSON and a zip archive for an
 * importer. The extra JSON bytes are parsed separately by the effect and video readers, and a
 * parse failure gives an empty result instead of throwing. Matching zip entries are read as bytes
 * and handed to a caller-supplied saveAsset callback, and the outcome is reported through a shared
 * warnings list. Speed events become PgrSeg pieces sorted by start time, which segPts and stepPts
 * flatten into (time, value) point lists.
 */
package com.braverix

import java.io.ByteArrayInputStream
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

object PezImporter {

    /** 读取 extra 里的 effects 数组，原样返回其 JSON 文本；解析失败、缺失或为空时返回空串。 */
    private fun parseExtraEffects(extra: ByteArray?): String {
        if (extra == null || extra.isEmpty()) return ""
        // runCatching turns malformed JSON into "", so a bad extra never aborts the import.
        val root = runCatching { JSONObject(decodeText(extra)) }.getOrNull() ?: return ""
        val arr = root.optJSONArray("effects") ?: return ""
        // An empty array is treated like a missing one, so callers only need to test for "".
        return if (arr.length() == 0) "" else arr.toString()
    }

    /** 把 effects 引用的自定义 shader 文件从压缩包存为资源；按完整路径找不到时按文件名找。 */
    private fun saveEffectShaders(
        effectsJson: String, zipBytes: ByteArray, entries: List<ZipReader.Entry>,
        saveAsset: (String, InputStream) -> Boolean, warnings: MutableList<String>,
    ) {
        val shaderPaths = PezEffects.shaderPaths(effectsJson)
        if (shaderPaths.isEmpty()) return
        var saved = 0
        for (zipPath in shaderPaths) {
            val safe = PezEffects.safeEntry(zipPath)
            // The exact match compares names after turning backslashes into slashes and dropping
            // leading slashes. The fallback compares only the last path component, so "a/x.glsl"
            // can match an entry "b/x.glsl". On duplicates the first entry wins.
            val entry = entries.firstOrNull { it.name.replace('\\', '/').trimStart('/') == safe }
                ?: entries.firstOrNull { it.name.replace('\\', '/').substringAfterLast('/') == safe.substringAfterLast('/') }
                ?: continue
            val shader = ZipReader.bytes(zipBytes, entry) ?: continue
            // saved counts only callbacks that return true, so found entries that fail to save
            // still lead to the "not found" warning.
            if (saveAsset(PezEffects.assetName(zipPath), ByteArrayInputStream(shader))) saved++
        }
        if (saved > 0) warnings.add("已保留 $saved 个异象自定义 shader 文件")
        else warnings.add("异象引用了自定义 shader，但压缩包里没找到文件；导出时可能缺 shader")
    }

    /** extra.videos → [VideoBg] 列表。视频时间（拍）按 bpm 表换算成毫秒；引用到的视频文件从压缩包存为资源。 */
    private fun parseExtraVideos(
        extra: ByteArray?, warnings: MutableList<String>,
        zipBytes: ByteArray, entries: List<ZipReader.Entry>, saveAsset: (String, InputStream) -> Boolean,
    ): List<VideoBg> {
        if (extra == null || extra.isEmpty()) return emptyList()
        val root = runCatching { JSONObject(decodeText(extra)) }.getOrNull() ?: return emptyList()
        val arr = root.optJSONArray("videos") ?: return emptyList()
        if (arr.length() == 0) return emptyList()

        // bpm 事件表（起始拍, bpm），用来把视频的拍数换算成秒。
        val events = ArrayList<Pair<Double, Double>>()
        val bpmField = root.opt("bpm")
        when (bpmField) {
            is Number -> events.add(0.0 to bpmField.toDouble())
            is JSONArray -> for (i in 0 until bpmField.length()) {
                val ev = bpmField.optJSONObject(i) ?: continue
                val bpm = ev.optDouble("bpm", 120.0)
                if (!bpm.isFinite() || bpm <= 0) continue
                // An event without a time array starts at beat 0.0.
                events.add((ev.optJSONArray("time")?.let { tripleBeats(it) } ?: 0.0) to bpm)
            }
            else -> Unit
        }
        // Falls back to 120 bpm when bpm is absent or every event was skipped as invalid.
        if (events.isEmpty()) events.add(0.0 to 120.0)
        // sortBy is stable, so events with equal start beats keep their input order.
        if (events.size > 1) events.sortBy { it.first }
        val bpmMap = BpmMap(events)

        val out = ArrayList<VideoBg>()
        val wantPaths = HashSet<String>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val rawPath = obj.optString("path", "")
            if (rawPath.isBlank()) continue
            val key = cleanName(rawPath)
            if (key.isEmpty()) continue
            val sec = obj.optJSONArray("time")?.let { tripleBeats(it) } ?: 0.0
            // Seconds are converted to rounded milliseconds and negatives are clamped to 0. For
            // example, 1.2345 s becomes 1235 ms.
            val startMs = Math.round(bpmMap.seconds(sec) * 1000.0).coerceAtLeast(0L)
            val scale = VideoBg.scaleFromKey(obj.optString("scale", "cropCenter"))
            // Values outside [0,1] are clamped. For example, an alpha of 1.5 becomes 1.
            val alpha = animValue(obj.opt("alpha"), 1f).coerceIn(0f, 1f)
            val dim = animValue(obj.opt("dim"), 0f).coerceIn(0f, 1f)
            out.add(VideoBg(key, startMs, scale, alpha, dim))
            wantPaths.add(key)
        }
        if (out.isEmpty()) return out

        // A failure anywhere in extraction is caught once. The parsed videos are still returned,
        // and a warning is added.
        runCatching {
            for (entry in entries) {
                // Entry names are cleaned the same way as the video paths, so only referenced
                // files are saved. The saveAsset result is ignored here.
                val key = cleanName(entry.name)
                if (key !in wantPaths) continue
                val data = ZipReader.bytes(zipBytes, entry) ?: continue
                saveAsset(key, ByteArrayInputStream(data))
            }
        }.onFailure { warnings.add("视频提取失败：${it.message}") }
        // This summary is added even when extraction failed.
        warnings.add("已识别视频背景 ${out.size} 段（右侧「视频」页签可编辑）")
        return out
    }

    /** PEZ 视频动画值（alpha/dim）：可能是常量数字，也可能是关键帧数组——取末段 end。 */
    private fun animValue(node: Any?, def: Float): Float = when (node) {
        is Number -> node.toFloat()
        is JSONArray -> node.optJSONObject(node.length() - 1)?.optDouble("end", def.toDouble())?.toFloat() ?: def
        else -> def
    }

    /** 各段首尾点；相邻段在同一时刻的重复点合并。 */
    private fun segPts(segs: List<PgrSeg>): List<Pair<Double, Double>> {
        if (segs.isEmpty()) return emptyList()
        val out = ArrayList<Pair<Double, Double>>(segs.size + 1)
        // out is seeded with the first start point, so the condition in the check below always
        // holds.
        out.add(segs[0].t0 to segs[0].v0)
        for (sg in segs) {
            // A segment that starts at the last point's time adds a second point only when its
            // value jumps. Example: (0→1, 2→3) and (1→2, 3→5) give (0,2), (1,3), (2,5).
            if (out.isNotEmpty() && kotlin.math.abs(out[out.size - 1].first - sg.t0) < 1e-9) {
                if (!(kotlin.math.abs(out[out.size - 1].second - sg.v0) <= 1e-9)) out.add(sg.t0 to sg.v0)
            } else out.add(sg.t0 to sg.v0)
            // When a segment ends at the last point's time (zero length), its end value replaces
            // that point.
            if (kotlin.math.abs(out[out.size - 1].first - sg.t1) < 1e-9) out[out.size - 1] = sg.t1 to sg.v1 else out.add(sg.t1 to sg.v1)
        }
        return out
    }

    /** 速度事件阶跃点：每段 [t0,v0]-[t1,v0]。 */
    private fun stepPts(segs: List<PgrSeg>): List<Pair<Double, Double>> {
        val out = ArrayList<Pair<Double, Double>>(segs.size * 2)
        // Each segment holds v0 across its span. For example, (0,2,4.5) gives (0,4.5) and (2,4.5).
        for (sg in segs) { out.add(sg.t0 to sg.v0); out.add(sg.t1 to sg.v0) }
        return out
    }

    private const val PGR_SPEED_BASE = 4.5

    /** PGR 的 Line.speedEvents：value 是相对倍率，乘以 [PGR_SPEED_BASE]。
     *  返回的段时间已乘 unit、截到 chartEndSec。没有 speedEvents 则返回空。 */
    private fun pgrSpeedSegs(line: JSONObject, unit: Double, chartEndSec: Double): List<PgrSeg> {
        val arr = line.optJSONArray("speedEvents") ?: return emptyList()
        val segs = ArrayList<PgrSeg>(arr.length())
        for (i in 0 until arr.length()) {
            val ev = arr.optJSONObject(i) ?: continue
            val s = ev.optDouble("startTime", 0.0).let { if (it.isFinite()) it else 0.0 }
            val e = ev.optDouble("endTime", s).let { if (it.isFinite()) it else s }
            // Reversed events are dropped, while zero-length ones are kept.
            if (e < s) continue
            // A negative start is clamped to 0 before scaling. For example, 32 × 0.0625 gives 2.0.
            val t0 = s.coerceAtLeast(0.0) * unit
            if (t0 >= chartEndSec) continue // 起点已超过 chartEndSec：丢
            val rel = ev.optDouble("value", 1.0).let { if (it.isFinite()) it else 1.0 }
            // The relative value is clamped to ±1e6. For example, a value of 2 gives 9.0.
            val v = PGR_SPEED_BASE * rel.coerceIn(-1e6, 1e6)
            // The end is capped at chartEndSec, and v0 equals v1, so each segment is constant.
            segs.add(PgrSeg(t0, minOf(e * unit, chartEndSec), v, v))
        }
        if (segs.size > 1) segs.sortBy { it.t0 }
        // After sorting, the earliest segment is stretched back to time 0.
        if (segs.isNotEmpty() && segs[0].t0 > 1e-9) {
            // 首段起点提前到 0，避免 0 处前段缺失
            val sg = segs[0]; segs[0] = PgrSeg(0.0, sg.t1, sg.v0, sg.v1)
        }
        return segs
    }

    /** 一段线性插值：t0→t1 之间 v0→v1。 */
    internal class PgrSeg(val t0: Double, val t1: Double, val v0: Double, val v1: Double) {
        /**
         * Times outside [t0,t1] return the endpoint values, and a near-zero span returns v1. For
         * example, (0,2,1→3).at(0.5) = 1 + 2 × 0.25 = 1.5.
         */
        fun at(t: Double): Double {
            if (t <= t0) return v0
            if (t >= t1) return v1
            val span = t1 - t0
            if (span <= 1e-9) return v1
            val k = (t - t0) / span
            return v0 + (v1 - v0) * k
        }
    }

}
