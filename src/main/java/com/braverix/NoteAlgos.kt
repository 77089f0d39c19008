/*
 * Finds un-judged notes that lie close in time to another un-judged note, for display hints. Both
 * sweep variants binary-search the sorted index for the first note at or after fromMs. They then
 * collect the un-judged notes up to toMs in time order and advance a forward-only pointer, so each
 * note is paired with the later neighbours inside the window. One variant returns a new set, while
 * the other fills a caller-owned flag array using a caller-owned scratch buffer. A quadratic
 * variant over any index list applies the pairing rule directly, and note times and judged state
 * come only from the caller's lambdas.
 */
package com.braverix

import kotlin.math.abs

/**
 * Note-set algorithms for the judgement engine and editor. They work on a
 * per-line time-sorted index and only scan the binary-searched slice of
 * notes whose start lies in [fromMs, toMs].
 *
 * Note properties are read through lambdas so this file stays free of
 * platform/graphics types.
 */
object NoteAlgos {

    /**
     * Double/burst-note hints: every un-judged note inside [fromMs, toMs] that
     * has at least one other un-judged note within [win] ms of it.
     *
     * Implemented with a two-pointer sweep over the time-sorted index so, for
     * every pair of notes at most [win] apart, both get flagged; the result is
     * the same set the naive pairwise rule in [doubleHintsNaive] yields.
     */
    inline fun doubleHints(
        sortedIdx: IntArray, count: Int, fromMs: Long, toMs: Long, win: Long,
        timeOf: (Int) -> Long, isJudged: (Int) -> Boolean
    ): Set<Int> {
        if (count < 2 || sortedIdx.isEmpty()) return emptySet()
        // First index whose start is >= fromMs.
        var lo = 0
        var hi = sortedIdx.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (timeOf(sortedIdx[mid]) < fromMs) lo = mid + 1 else hi = mid
        }
        // If every note starts before fromMs, or the first note at or after fromMs already starts
        // after toMs, the slice is empty and nothing is scanned.
        if (lo >= sortedIdx.size || timeOf(sortedIdx[lo]) > toMs) return emptySet()
        val inWin = ArrayList<Int>(64)
        var k = lo
        while (k < sortedIdx.size) {
            val idx = sortedIdx[k]
            if (timeOf(idx) > toMs) break
            if (!isJudged(idx)) inWin.add(idx)
            k++
        }
        if (inWin.size < 2) return emptySet()
        val res = HashSet<Int>()
        var l = 1
        for (i in inWin.indices) {
            if (l <= i) l = i + 1
            val tiMs = timeOf(inWin[i])
            // The pointer l only moves forward, because any note it skipped past was already
            // flagged together with an earlier i. For example, with times 0, 10 and 25 and win 15,
            // i=0 flags 0 and 10 and stops at 25, and i=1 then flags 10 and 25.
            while (l < inWin.size && timeOf(inWin[l]) - tiMs <= win) {
                res.add(inWin[i])
                res.add(inWin[l])
                l++
            }
        }
        return res
    }

    /**
     * Same rule as [doubleHints], but writes into [mark] (indexed by note
     * index) using [liveBuf] as scratch space. Returns true if any note was
     * marked.
     */
    fun markDoubleHints(
        sortedIdx: IntArray, fromMs: Long, toMs: Long, win: Long,
        timeOf: (Int) -> Long, isJudged: (Int) -> Boolean,
        mark: BooleanArray, liveBuf: IntArray
    ): Boolean {
        if (sortedIdx.isEmpty() || mark.isEmpty()) return false
        // First index whose start is >= fromMs.
        var lo = 0
        var hi = sortedIdx.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (timeOf(sortedIdx[mid]) < fromMs) lo = mid + 1 else hi = mid
        }
        if (lo >= sortedIdx.size || timeOf(sortedIdx[lo]) > toMs) return false
        var count = 0
        var k = lo
        while (k < sortedIdx.size) {
            val idx = sortedIdx[k]
            if (timeOf(idx) > toMs) break
            // Un-judged notes past liveBuf's capacity are not collected, so they can never be
            // marked by this call.
            if (!isJudged(idx) && count < liveBuf.size) liveBuf[count++] = idx
            k++
        }
        if (count < 2) return false

        var added = false
        var l = 1
        var i = 0
        while (i < count) {
            if (l <= i) l = i + 1
            val tiMs = timeOf(liveBuf[i])
            while (l < count && timeOf(liveBuf[l]) - tiMs <= win) {
                // mark is indexed by note index, so it must cover every index found in sortedIdx.
                // Entries are only ever set to true here, so marks already present in mark are
                // kept.
                mark[liveBuf[i]] = true
                mark[liveBuf[l]] = true
                added = true
                l++
            }
            i++
        }
        return added
    }

    fun doubleHintsNaive(
        indices: List<Int>, win: Long,
        timeOf: (Int) -> Long, isJudged: (Int) -> Boolean
    ): Set<Int> {
        val flagged = HashSet<Int>()
        val live = ArrayList<Int>()
        for (i in indices) if (!isJudged(i)) live.add(i)
        // Each unordered pair is visited twice, as (a, b) and (b, a), and the set absorbs the
        // duplicates, while abs makes the order of indices irrelevant.
        for (a in live) for (b in live) {
            if (a == b) continue
            if (abs(timeOf(a) - timeOf(b)) <= win) {
                flagged.add(a); flagged.add(b)
            }
        }
        return flagged
    }
}
