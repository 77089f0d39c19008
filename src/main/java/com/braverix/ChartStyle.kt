/*
 * Turns a free-text style request into per-type weights plus a density factor, then rewrites a
 * note list to match them. parse lowercases the text and, for each type's keyword list, asks scan
 * for a direction. scan uses dirFor to find nearby more/less words, and bump turns that direction
 * into a fixed weight. enforce sorts the notes by start time and relabels notes from over-quota
 * types toward types that fall short. It then adds notes on half-beat slots through addNotes and
 * busy, or drops notes at a fixed interval through thin. Type codes are used consistently as 1
 * tap, 4 drag, 3 flick and 2 hold.
 */
package com.braverix

import java.util.Locale
import kotlin.math.abs

/**
 * 自然语言谱面风格。用户描述被解析为权重，生成后由规则后处理强制执行这些权重。
 *
 * 两类信号：
 *   - 类型权重 tap/drag/flick/hold：1.0=正常基线，>1=更多，<1=更少。
 *   - density 总量倍率：>1 在空位补音符，<1 按固定间隔删去音符。
 */
object ChartStyle {
    class Spec(
        val tap: Float = 1f, val drag: Float = 1f, val flick: Float = 1f,
        val hold: Float = 1f, val density: Float = 1f, val raw: String = ""
    ) {
        /**
         * False only when all five values are exactly 1f. parse and enforce both treat such a Spec
         * as no style at all.
         */
        val any: Boolean get() = tap != 1f || drag != 1f || flick != 1f || hold != 1f || density != 1f
        fun describe(): String {
            val sb = StringBuilder()
            if (tap != 1f) sb.append(if (tap > 1f) "" else "")
            if (drag != 1f) sb.append(if (drag > 1f) "" else "")
            if (flick != 1f) sb.append(if (flick > 1f) "" else "")
            if (hold != 1f) sb.append(if (hold > 1f) "" else "")
            if (density != 1f) sb.append(if (density > 1f) "" else "")
            return sb.toString().trimEnd(*charArrayOf()).ifEmpty { "" }
        }
    }

    // -------------------------- 解析（关键词 + 附近"更多/更少"方向词） --------------------------
    private val TAP_WORDS = listOf("", "", "", "", "", "")
    private val DRAG_WORDS = listOf("", "", "", "", "")
    private val FLICK_WORDS = listOf("", "", "", "", "")
    private val HOLD_WORDS = listOf("", "", "", "")
    private val MORE_WORDS = listOf("", "", "", "", "", "", "", "", "", "")
    private val LESS_WORDS = listOf("", "", "", "", "", "", "", "", "", "", "")
    private val DENSE_WORDS = listOf("", "", "", "", "", "", "", "", "")
    private val SPARSE_WORDS = listOf("", "", "", "", "", "", "", "", "")

    fun parse(text: String): Spec {
        val s = text.lowercase(Locale.US)
        var d = Spec()
        d = Spec(
            tap = bump(d.tap, scan(s, TAP_WORDS)), drag = bump(d.drag, scan(s, DRAG_WORDS)),
            flick = bump(d.flick, scan(s, FLICK_WORDS)), hold = bump(d.hold, scan(s, HOLD_WORDS))
        )
        // dense and sparse exclude each other: if words from both groups appear, neither is set
        // and density stays 1.
        val dense = DENSE_WORDS.any { s.contains(it) } && !SPARSE_WORDS.any { s.contains(it) }
        val sparse = SPARSE_WORDS.any { s.contains(it) } && !DENSE_WORDS.any { s.contains(it) }
        var density = 1f
        if (dense) density = 1.25f
        if (sparse) density = 0.8f
        // tap 被加强但没有密度词 → 整体略微加密
        if (d.tap > 1f && density == 1f) density = 1.12f
        // raw keeps the caller's original text, not the lowercased copy.
        val spec = Spec(d.tap, d.drag, d.flick, d.hold, density, text)
        // An unchanged result collapses to a default Spec, which drops raw.
        return if (spec.any) spec else Spec()
    }

    // 取关键词前后 8 个字符内最长的方向词：>0 更多，<0 更少
    private fun dirFor(s: String, w: String, i: Int): Int {
        // The window reaches 8 characters on each side and is clipped to the string. For example,
        // a 2-character keyword at i=10 in a 30-character string gives s[2, 20).
        val seg = s.substring((i - 8).coerceAtLeast(0), (i + w.length + 8).coerceAtMost(s.length))
        val mWord = MORE_WORDS.filter { seg.contains(it) }.maxByOrNull { it.length }
        val lWord = LESS_WORDS.filter { seg.contains(it) }.maxByOrNull { it.length }
        // Ties go to "less": a less word at least as long as the longest more word wins.
        return if (lWord != null && (mWord == null || lWord.length >= mWord.length)) -1
               else if (mWord != null) 1 else 0
    }

    private fun scan(s: String, keywords: List<String>): Int {
        for (w in keywords) {
            var i = s.indexOf(w)
            // Keywords are tried in list order, and the first occurrence that has a direction
            // decides. Each search resumes after the current match, so overlapping occurrences are
            // skipped.
            while (i >= 0) { val dir = dirFor(s, w, i); if (dir != 0) return dir; i = s.indexOf(w, i + w.length) }
        }
        for (w in keywords) { if (s.contains(w)) return 1; }   // 提到类型但无方向 → 默认更多
        return 0
    }

    /**
     * The weights are fixed, not cumulative: any "more" gives 2.2, any "less" gives 0.35, and no
     * signal keeps base.
     */
    private fun bump(base: Float, dir: Int): Float = when { dir > 0 -> 2.2f ; dir < 0 -> 0.35f ; else -> base }

    // -------------------------- 后处理强制执行 --------------------------
    private fun passOf(type: Int) = when (type) {
        // Gives the pass value for a rewritten or created note. Any code other than 1, 3 or 4 gets
        // 4.
        1 -> 1
        3 -> 3
        4 -> 2
        else -> 4
    }

    /**
     * 强制执行风格权重 + 密度。
     * - 类型：按权重算出各类型目标数量，把超出目标的音符重标注给缺口最大的类型。
     * - density>1：在空位补音符；density<1：按固定间隔删去音符。
     */
    fun enforce(notes: List<RecordedNote>, spec: Spec, durationMs: Long, bpm: Double, lineId: Int): List<RecordedNote> {
        // Returns the caller's list itself when there is no style or no notes.
        if (!spec.any || notes.isEmpty()) return notes
        // The floor of 1 keeps the later clamps on endMs within a valid range.
        val dur = durationMs.coerceAtLeast(1L)
        val list = notes.sortedBy { it.startMs }.toMutableList()

        // ---- 类型比例 ----
        val total = list.size
        // The baseline shares 0.55/0.22/0.15/0.08 are scaled by the weights and normalized. For
        // example, with tap=2.2 and the rest at 1: baseT=1.21, wSum=1.66, tap share ≈0.729, so 100
        // notes target 73 taps.
        val baseT = spec.tap * 0.55f; val baseD = spec.drag * 0.22f; val baseF = spec.flick * 0.15f; val baseH = spec.hold * 0.08f
        val wSum = baseT + baseD + baseF + baseH
        val target = floatArrayOf(baseT / wSum, baseD / wSum, baseF / wSum, baseH / wSum) // tap,drag,flick,hold
        val typeOf = intArrayOf(1, 4, 3, 2) // 类目下标 → 类型
        fun typeIdx(type: Int) = when (type) { 1 -> 0; 4 -> 1
            3 -> 2; else -> 3 }
        val counts = IntArray(4); for (n in list) counts[typeIdx(n.type)]++
        val goalW = floatArrayOf(spec.tap, spec.drag, spec.flick, spec.hold)
        val desired = IntArray(4); for (i in 0..3) {
            val base = Math.round(target[i] * total)
            desired[i] = if (goalW[i] > 1f) maxOf(base, counts[i]) else base   // 权重 >1 的类型不少于现有数量
        }
        // 把超出目标的类目中的音符重标注给缺口最大的类目
        for (i in list.indices) {
            val ti = typeIdx(list[i].type)
            // A single forward pass: each note in an over-quota category moves to the category
            // with the largest positive shortfall, ties going to the lowest index. Once no
            // category is short, the loop stops.
            if (counts[ti] > desired[ti]) {
                var best = -1; var gap = 0
                for (tt in 0..3) { val g = desired[tt] - counts[tt]; if (g > gap) { gap = g; best = tt } }
                if (best < 0) break
                val n = list[i]
                val ty = typeOf[best]
                val nt = when (ty) {
                    1 -> if (n.type == 2 || n.type == 4 || n.type == 3)
                        n.copy(type = 1, endMs = n.startMs, pass = passOf(1)) else n
                    // Holds get 380 ms, clamped to the duration but never under 120 ms. The floor
                    // is applied last, so it wins over the duration clamp.
                    2 -> n.copy(type = 2, endMs = (n.startMs + 380L).coerceAtMost(dur).coerceAtLeast(n.startMs + 120L), pass = passOf(2))
                    else -> n.copy(type = ty, endMs = n.startMs, pass = passOf(ty))
                }
                list[i] = nt
                // Counts move only when the type really changed, so the quota checks for later
                // notes stay accurate.
                if (list[i].type != n.type) { counts[ti]--; counts[best]++ }
            }
        }

        // ---- 密度（全图）----
        val out = if (spec.density > 1.02) addNotes(list, spec, dur, bpm, lineId)
                  else if (spec.density < 0.98) thin(list, spec.density)
                  else list
        // Re-sorts because added notes are merged in by start time.
        return out.sortedBy { it.startMs }
    }

    /** density>1：按半拍间隔在已有音符之间的空位补音符。 */
    private fun addNotes(notes: List<RecordedNote>, spec: Spec, durationMs: Long, bpm: Double, lineId: Int): List<RecordedNote> {
        if (notes.isEmpty()) return notes
        // A bpm of 1 or less falls back to 120, giving a 500 ms beat and a 250 ms step.
        val beatMs = 60000.0 / (if (bpm > 1.0) bpm else 120.0)
        val step = (beatMs / 2).toLong().coerceAtLeast(90L)          // 半拍
        // Only the original start times are checked. Candidates are already one step apart from
        // each other.
        val existing = notes.map { it.startMs }.sorted()
        // 补音符类型：权重最高的类型
        val addType = when {
            // On equal weights the order of preference is tap, then drag, then flick, then hold.
            spec.tap >= spec.drag && spec.tap >= spec.flick && spec.tap >= spec.hold -> 1
            spec.drag >= spec.flick && spec.drag >= spec.hold -> 4
            spec.flick >= spec.hold -> 3
            else -> 2
        }
        val laneX = floatArrayOf(-0.75f, -0.5f, -0.25f, 0f, 0.25f, 0.5f, 0.75f)
        // At most 45% more notes are added, whatever the density value; 20 notes allow 9.
        val addCount = Math.round(notes.size * 0.45f).coerceAtLeast(0)   // 音符 +45%
        var laneI = 0
        val cands = mutableListOf<RecordedNote>()
        var t = step
        while (t < durationMs && cands.size < addCount && addCount > 0) {
            // 过近已有音符则尝试下一个半拍
            if (!busy(beatMs, existing, t)) {
                // The seven lanes cycle only over accepted slots.
                val l = laneX[laneI % laneX.size]; laneI++
                val pass = passOf(addType)
                val endMs = if (addType == 2) (t + 360L).coerceAtMost(durationMs) else t
                cands.add(RecordedNote(addType, t, endMs, l, pass, lineId, true, false))
            }
            t += step
        }
        if (cands.isEmpty()) return notes
        val merged = notes.toMutableList(); merged.addAll(cands)
        if (merged.size > 1) merged.sortBy { it.startMs }
        return merged
    }

    /** density<1（全图）：每 dropEvery 个音符删去一个。 */
    private fun thin(notes: List<RecordedNote>, density: Float): List<RecordedNote> {
        // Density is clamped to 0.4–0.95. For example, 0.8 gives round(5)=5, dropping indices 4,
        // 9, …; 0.4 gives round(1.67)=2.
        val dropEvery = Math.round(1f / (1f - density.coerceIn(0.4f, 0.95f))).coerceAtLeast(2)
        // Lists shorter than two full intervals are returned unchanged.
        if (notes.size < dropEvery * 2) return notes
        val kept = ArrayList<RecordedNote>(notes.size)
        notes.forEachIndexed { i, n -> if (i % dropEvery != dropEvery - 1) kept.add(n) }
        return kept.ifEmpty { notes }
    }

    // 该时间点 ± beatMs/6 是否已有音符（O(log n) 二分；list 必须已按 startMs 升序）
    private fun busy(beatMs: Double, list: List<Long>, t: Long): Boolean {
        // The tolerance is a sixth of a beat with a 45 ms floor; at 120 bpm that is 83 ms.
        val w = (beatMs / 6).toLong().coerceAtLeast(45L)
        var lo = 0; var hi = list.size - 1
        while (lo <= hi) {
            val mid = (lo + hi) / 2; val m = list[mid]
            // Because the list is sorted, the search narrows toward t and meets the element
            // nearest t on one side or the other, so a hit within w is found.
            if (abs(m - t) <= w) return true
            if (m < t) lo = mid + 1 else hi = mid - 1
        }
        return false
    }
}
