/*
 * Imports charts from .pez packages, PEC text and JSON chart text, first normalising raw bytes to
 * UTF-8 without a BOM, with a GBK fallback. importText picks the PEC or JSON route. The JSON route
 * only accepts a document that has a judgeLineList or BPMList key. The name pickers choose which
 * entry of a package to read. Anim interpolates keyframed values and BpmMap converts beats to
 * seconds; both expect their input sorted by time or beat.
 */
package com.braverix

import java.nio.charset.Charset
import java.util.Locale

/**
 * 谱面导入：.pez 资源包、PEC 文本和 JSON 谱面。
 */
object PezImporter {

    /** PEC 单条判定线的事件与音符 */
    private class PecLineData {
        val x = ArrayList<PecEvent>()
        val y = ArrayList<PecEvent>()
        val rot = ArrayList<PecEvent>()
        val alpha = ArrayList<PecEvent>()
        val speed = ArrayList<PecEvent>()
        val notes = ArrayList<RecordedNote>()
    }

    /** 取第 i 条线，不够时按需补齐 */
    private fun lineAt(lines: ArrayList<PecLineData>, i: Int): PecLineData {
        while (lines.size <= i) lines.add(PecLineData())
        return lines[i]
    }

    /** 依次试同名 json、chart.json、其余 json，返回第一个像谱面的 */
    private fun pickChartName(texts: Map<String, ByteArray>, want: String?): String? {
        val jsons = texts.keys.filter { it.substringAfterLast('.', "").equals("json", true) }
        val order = ArrayList<String>()
        if (!want.isNullOrBlank()) {
            jsons.firstOrNull { baseName(it).equals(baseName(want), true) }?.let { order.add(it) }
        }
        jsons.firstOrNull { baseName(it).equals("chart.json", true) }?.let { order.add(it) }
        // Every JSON name is appended after the preferred ones, so distinct() below keeps the
        // preferred order and drops the repeats.
        order.addAll(jsons)
        for (n in order.distinct()) {
            val bs = texts[n] ?: continue
            val doc = JsonDoc(bs)
            // Only the presence of the keys is checked, so the first JSON with either key wins
            // even if its content later fails to import.
            if (!doc.has("judgeLineList") && !doc.has("BPMList")) continue
            return n
        }
        return null
    }

    // ===== 文本入口 =====
    /** 导入纯文本谱面：PEC 文本或 JSON */
    fun importText(text: String, name: String): ImportedChart {
        if (looksLikePecText(text)) {
            // Plain text has no package around it, so the import gets empty resource lists and a
            // lookup that always answers false.
            return importPec(
                normalizeJsonBytes(text.toByteArray(Charsets.UTF_8)), emptyList(), mapOf("Name" to name),
                mutableListOf(), ByteArray(0), emptyList(),
            ) { _, _ -> false }
        }
        val raw = normalizeJsonBytes(text.toByteArray(Charsets.UTF_8))
        val doc = JsonDoc(raw)
        // Throws IllegalArgumentException with this message when neither key is present.
        require(doc.has("judgeLineList") || doc.has("BPMList")) {
            "这不是谱面 JSON（没有 judgeLineList / BPMList）"
        }
        return importFromDocument(raw, emptyList(), emptyMap(), mutableListOf(), ByteArray(0), emptyList(), { _, _ -> false })
    }

    /** 先按全名、再按文件名匹配 want；否则取扩展名命中的项，优先根目录下的 */
    private fun pickEntry(names: List<String>, want: String?, exts: Set<String>): String? {
        if (!want.isNullOrBlank()) {
            names.firstOrNull { it.equals(want, true) }?.let { return it }
            names.firstOrNull { baseName(it).equals(baseName(want), true) }?.let { return it }
        }
        // minByOrNull keeps the first minimum, so a root entry beats any entry inside a folder,
        // and list order decides ties; returns null when no extension matches.
        return names
            .filter { exts.contains(it.substringAfterLast('.', "").lowercase(Locale.ROOT)) }
            .minByOrNull { if (it.contains('/')) 1 else 0 }
    }

    /** UTF-8 解不干净时回退 GBK，并去掉 BOM */
    private fun decodeText(bytes: ByteArray): String {
        val s = String(bytes, Charsets.UTF_8)
        // A U+FFFD in the decoded string is taken as a sign that the bytes were not valid UTF-8.
        if (s.indexOf('\uFFFD') < 0) return s.removePrefix("\uFEFF")
        val gbk = runCatching { String(bytes, Charset.forName("GBK")) }.getOrNull()
        return (gbk ?: s).removePrefix("\uFEFF")
    }

    /** 去掉字符串字面量以外的空白 */
    internal fun minifyJson(s: String): String {
        val sb = StringBuilder(s.length)
        var inString = false
        var escaped = false
        for (c in s) {
            if (inString) {
                sb.append(c)
                // A character after a backslash is copied as-is, so in "a\"b" the escaped quote
                // does not end the string.
                if (escaped) {
                    escaped = false
                } else if (c == '\\') {
                    escaped = true
                } else if (c == '"') {
                    inString = false
                }
            } else if (c != '\t' && c != '\n' && c != '\r' && c != ' ') {
                sb.append(c)
                if (c == '"') inString = true
            }
        }
        return sb.toString()
    }

    private fun cleanName(name: String): String {
        var s = name.replace('\\', '/')
        // Strips every leading "./", so "././a.png" becomes "a.png"; trim runs only after that.
        while (s.startsWith("./")) s = s.substring(2)
        return s.trim()
    }

    private fun baseName(path: String): String = path.replace('\\', '/').substringAfterLast('/')

    /** 去掉 UTF-8 BOM；不是合法 UTF-8 时按 GBK 解码再转成 UTF-8 */
    private fun normalizeJsonBytes(raw0: ByteArray): ByteArray {
        var raw = raw0
        // Only the three-byte UTF-8 BOM EF BB BF is removed.
        if (raw.size >= 3 && raw[0] == 0xEF.toByte() && raw[1] == 0xBB.toByte() && raw[2] == 0xBF.toByte()) {
            raw = raw.copyOfRange(3, raw.size)
        }
        val s = String(raw, Charsets.UTF_8)
        // Valid UTF-8 is returned without re-encoding; only the GBK fallback path produces new
        // bytes.
        if (s.indexOf('\uFFFD') < 0) return raw
        val gbk = runCatching { String(raw, Charset.forName("GBK")) }.getOrNull()
        return (gbk ?: s).toByteArray(Charsets.UTF_8)
    }

    /** 保留三位小数，整数不带小数点 */
    private fun trimNum(v: Double): String {
        // Rounds half up to three places, e.g. 1.23456 gives 1.235 and 2.0004 gives 2.0, which
        // prints as "2".
        val d = Math.round(v * 1000.0) / 1000.0
        if (d == Math.floor(d) && !d.isInfinite()) return d.toLong().toString()
        return d.toString()
    }

    private fun passOf(type: Int): Int = when (type) {
        2 -> 4
        3 -> 3
        4 -> 2
        else -> 1
    }

    private class Anim(val kfs: List<KF>) {

        fun isEmpty(): Boolean = kfs.isEmpty()

        /** 在 t 处插值；两端外取端点值，ease == -1 表示阶跃 */
        fun at(t: Double): Double {
            if (kfs.isEmpty()) return 0.0
            // Before the first keyframe the first value holds; after the last, the last value
            // holds.
            if (t <= kfs[0].t) return kfs[0].v
            val last = kfs[kfs.size - 1]
            if (t >= last.t) return last.v
            var lo = 0
            var hi = kfs.size - 1
            // Keeps kfs[lo].t <= t < kfs[hi].t, so the result is the bracketing pair; kfs must be
            // sorted by t.
            while (lo + 1 < hi) {
                val mid = (lo + hi) / 2
                if (kfs[mid].t <= t) lo = mid else hi = mid
            }
            val a = kfs[lo]
            val b = kfs[hi]
            val span = b.t - a.t
            // Keyframes at the same time jump straight to the later value.
            if (span <= 1e-9) return b.v
            if (a.ease == -1) return a.v
            val p = ((t - a.t) / span).coerceIn(0.0, 1.0)
            // E.g. a=(0,10), b=(2,20), t=1 gives p=0.5 and 10 + 10·Ease(0.5).
            return a.v + (b.v - a.v) * Ease.of(a.ease, p)
        }

        /** 收集关键帧时间；非线性缓动段额外加三个四等分点 */
        fun collectTimes(out: MutableList<Double>) {
            for (i in kfs.indices) {
                out.add(kfs[i].t)
                if (i + 1 < kfs.size) {
                    val a = kfs[i]
                    val b = kfs[i + 1]
                    if (b.t - a.t > 1e-9 && Ease.isNonLinear(a.ease)) {
                        // For a segment from 0 to 4 this adds 1, 2 and 3.
                        for (k in 1 until 4) out.add(a.t + (b.t - a.t) * k / 4.0)
                    }
                }
            }
        }

        class KF(val t: Double, val v: Double, val ease: Int)
    }

    /** 拍 → 秒换算；items 为 (起始拍, BPM) */
    private class BpmMap(items: List<Pair<Double, Double>>) {
        private val startBeats = DoubleArray(items.size)
        private val startSec = DoubleArray(items.size)
        private val bpm = DoubleArray(items.size)

        init {
            var sec = 0.0
            var prevBpm = 0.0
            var prevBeat = 0.0
            var started = false
            for ((i, pair) in items.withIndex()) {
                val (beat, b) = pair
                // Each segment's start second adds the length of the previous segment at its BPM;
                // items must be in beat order.
                if (started) sec += (beat - prevBeat) * (60.0 / prevBpm)
                startBeats[i] = beat
                startSec[i] = sec
                bpm[i] = b
                started = true
                prevBeat = beat
                prevBpm = b
            }
        }

        fun seconds(beats: Double): Double {
            var idx = 0
            for (i in startBeats.indices) {
                if (startBeats[i] <= beats) idx = i
            }
            // Picks the last segment starting at or before beats, e.g. items (0,120),(4,60) give
            // startSec 0 and 2, so beat 6 is 2 + 2·1 = 4 s. Beats before the first start
            // extrapolate from segment 0. At least one item is required.
            return startSec[idx] + (beats - startBeats[idx]) * (60.0 / bpm[idx])
        }
    }

}
