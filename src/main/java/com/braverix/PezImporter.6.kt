/*
 * Converts chart data into keyframe animations, infers editing-grid line counts, reads info.txt
 * key/value lines and sniffs whether text is PEC. eval and evalJustBefore interpolate over (time,
 * value) lists sorted by time. inferHLines and inferVLines pick grid sizes and add a warning when
 * nothing fits. toAnim turns beat triples into seconds through the given BpmMap before it builds
 * keyframes.
 */
package com.braverix

import kotlin.math.abs
import org.json.JSONArray

object PezImporter {

    /**
     * Ascending order, so the first count that fits is the smallest one.
     */
    private val H_CANDIDATES = intArrayOf(1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64, 96)
    private val V_CANDIDATES = intArrayOf(1, 2, 3, 4, 5, 6, 8, 10, 12, 16, 20, 24, 32, 40, 48, 64)

    // 已按時間排序的 (時間, 值) 點列：二分查找後線性插值，範圍外取端點值
    private fun eval(pts: List<Pair<Double, Double>>, t: Double): Double {
        if (pts.isEmpty()) return 0.0
        if (t < pts[0].first) return pts[0].second
        val last = pts[pts.size - 1]
        if (t >= last.first) return last.second
        var lo = 0
        var hi = pts.size - 1
        // Keeps pts[lo].first <= t < pts[hi].first. For times 0, 1, 2, 3 and t = 1.5 it ends with
        // lo = 1 and hi = 2.
        while (lo + 1 < hi) {
            val mid = (lo + hi) / 2
            if (pts[mid].first <= t) lo = mid else hi = mid
        }
        val a = pts[lo]
        val b = pts[hi]
        val span = b.first - a.first
        // Duplicate times give a zero span, so the later point's value is returned.
        if (span <= 1e-9) return b.second
        return a.second + (b.second - a.second) * ((t - a.first) / span)
    }

    // 同一時間點上的所有值是否一致
    private fun sameAt(pts: List<Pair<Double, Double>>, t: Double): Boolean {
        var first = 0.0
        var seen = false
        for (p in pts) {
            // Points at other times are skipped. With no point at t the result is true.
            if (abs(p.first - t) > 1e-9) continue
            if (!seen) {
                first = p.second
                seen = true
                continue
            }
            if (abs(p.second - first) > 1e-9) return false
        }
        return true
    }

    // 取 t 稍前（t − 0.001）的值，用嚴格早於 t 的最後一點與其下一點插值
    private fun evalJustBefore(pts: List<Pair<Double, Double>>, t: Double): Double {
        if (pts.isEmpty()) return 0.0
        val tb = t - 0.001
        if (tb <= pts[0].first) return pts[0].second
        val size = pts.size
        var idx = -1
        var i = 0
        // idx becomes the last point strictly earlier than t, even when a later point sits exactly
        // at t.
        while (i < size && pts[i].first < t - 1e-9) {
            idx = i
            i++
        }
        if (idx < 0) return pts[0].second
        val next = idx + 1
        if (next >= pts.size) return pts[idx].second
        val a = pts[idx]
        val b = pts[next]
        val span = b.first - a.first
        if (span <= 1e-9) return a.second
        // Interpolation runs at tb, clamped so it never goes past point b.
        return a.second + (b.second - a.second) * ((tb - a.first) / span).coerceIn(0.0, 1.0)
    }

    // 橫線數：先試所有分母的最小公倍數（≤ 96），再逐一試候選值
    private fun inferHLines(beats: List<Double>, denoms: List<Int>, warnings: MutableList<String>): Int {
        if (beats.isEmpty()) return 4
        var l = 1L
        for (d in denoms) {
            if (d <= 0) continue
            val dl = d.toLong()
            // Running least common multiple. For denominators 3 and 4 it gives 12. Once it passes
            // 96 the loop stops, and the range check below rejects it.
            l = l / gcd(l, dl) * dl
            if (l > 96L) break
        }
        // For beats 0.25 and 1/3 with l = 12, the products are 3 and 4, so 12 is returned.
        if (l in 1L..96L && beats.all { nearInt(it * l) }) return l.toInt()
        for (h in H_CANDIDATES) {
            if (h > 96) break
            if (beats.all { nearInt(it * h) }) return h
        }
        // No count fits, so the grid falls back to 96 and a warning is recorded.
        warnings.add("\u97f3\u7b26\u65f6\u95f4\u4e0d\u5728\u6807\u51c6\u6a2a\u7ebf\u683c\u4e0a\uff1a\u6a2a\u7ebf\u6570\u53d6 96\uff08\u53ea\u5f71\u54cd\u7f16\u8f91\u7f51\u683c\uff0c\u5bfc\u51fa\u6309\u539f\u65f6\u95f4\u5199\u51fa\uff09")
        return 96
    }

    private fun gcd(a: Long, b: Long): Long {
        if (b == 0L) return a
        return gcd(b, a % b)
    }

    // 豎線數：位置 −1..1 映到 0..k 格上都落整數的最小候選值
    private fun inferVLines(pos: List<Double>, warnings: MutableList<String>): Int {
        if (pos.isEmpty()) return 8
        for (v in V_CANDIDATES) {
            // Maps −1..1 onto 0..v. For position 0.5, v = 1, 2 and 3 give 0.75, 1.5 and 2.25,
            // while v = 4 gives 3, so 4 is chosen.
            if (pos.all { nearInt((it + 1.0) * v / 2.0) }) return v
        }
        warnings.add("\u97f3\u7b26\u4f4d\u7f6e\u4e0d\u5728\u6807\u51c6\u7ad6\u7ebf\u683c\u4e0a\uff1a\u7ad6\u7ebf\u6570\u53d6 16\uff08\u53ea\u5f71\u54cd\u7f16\u8f91\u7f51\u683c\uff0c\u5bfc\u51fa\u6309\u539f\u4f4d\u7f6e\u5199\u51fa\uff09")
        return 16
    }

    /**
     * Tolerance of 0.0001 absorbs floating-point error from the beat and position arithmetic.
     */
    private fun nearInt(v: Double): Boolean = abs(v - Math.round(v)) < 0.0001

    // 動畫事件 → 端點關鍵幀：每個事件寫起點（帶緩動）與終點兩幀
    private fun toAnim(bpm: BpmMap, arr: JSONArray?, def: Double = 0.0): Anim {
        if (arr == null || arr.length() == 0) return Anim(emptyList())
        class Ev(val t0: Double, val t1: Double, val v0: Double, val v1: Double, val ease: Int)
        val evs = ArrayList<Ev>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val st = o.optJSONArray("startTime") ?: continue
            // With no endTime the event ends at its start time.
            val et = o.optJSONArray("endTime") ?: st
            // Missing or non-finite start and end values fall back to def.
            evs += Ev(
                bpm.seconds(tripleBeats(st)), bpm.seconds(tripleBeats(et)),
                o.optDouble("start", def).takeIf { it.isFinite() } ?: def,
                o.optDouble("end", def).takeIf { it.isFinite() } ?: def,
                o.optInt("easingType", 0))
        }
        // Each event gives a start keyframe that carries its easing and an end keyframe marked −1,
        // emitted in start-time order.
        evs.sortBy { it.t0 }
        val out = ArrayList<Anim.KF>(evs.size * 2)
        for (ev in evs) {
            out += Anim.KF(ev.t0, ev.v0, ev.ease)
            out += Anim.KF(ev.t1, ev.v1, -1)
        }
        return Anim(out)
    }

    private fun tripleBeats(a: JSONArray): Double {
        // Reads the triple as [whole, numerator, denominator], so [2, 1, 4] gives 2.25. A
        // denominator of zero or less counts as 1.
        val d = a.optInt(2, 1).let { if (it > 0) it else 1 }
        return a.optInt(0, 0) + a.optInt(1, 0).toDouble() / d
    }

    // --- info.txt 讀取 ---
    private fun parseInfoTxt(text: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // A leading BOM is removed. Only the first colon splits key from value. Lines with no key
        // are skipped, and a later duplicate key overwrites the earlier one.
        for (lineRaw in text.removePrefix("\uFEFF").lines()) {
            val line = lineRaw.trim()
            if (line.isEmpty() || line == "#") continue
            val sep = line.indexOf(':')
            if (sep > 0) out[line.substring(0, sep).trim()] = line.substring(sep + 1).trim()
        }
        return out
    }

    // 以第一個非空行判斷是否為 PEC 文本
    private fun looksLikePecText(text: String): Boolean {
        for (line in text.lineSequence()) {
            val s = line.trim()
            if (s.isEmpty()) continue
            if (s.startsWith("{")) return false // JSON
            val items = s.split(Regex("\\s+"))
            // Only the first non-blank line decides: a lone number or a first token of "bp" counts
            // as PEC.
            if (items.size == 1 && items[0].toDoubleOrNull() != null) return true
            return items[0] == "bp"
        }
        return false
    }

    /**
     * Only the first 2048 bytes are decoded for the check.
     */
    private fun looksLikePec(bytes: ByteArray): Boolean =
        looksLikePecText(String(bytes, 0, minOf(bytes.size, 2048), Charsets.UTF_8))
}
