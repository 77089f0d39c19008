/*
 * Turns the distance that may be on screen into a range of note start times by going through the
 * speed track's cumulative height. The current time maps to a height, that height is widened by
 * spanMs in both directions, and the two target heights map back to times padded by 900 ms. A null
 * result tells callers to scan the whole array, and 0..MAX_TIME_MS means accept every time.
 * Helpers binary-search an index array sorted by startMs, sort such an array by (startMs, index),
 * and find the longest hold on each line.
 */
package com.braverix

import kotlin.ranges.LongRange

/**
 * Scroll-time note-frustum windowing: computes a start-time window that
 * contains every note that may be visible, so callers scan only that slice of
 * a line's time-sorted schedule instead of all of it.
 */
object NoteFrustum {

    // Lower bound on the speed factor applied when speed controls are present.
    const val CTRL_MIN = 0.05f

    // Upper end of the time range, used instead of Long.MAX_VALUE.
    const val MAX_TIME_MS = 2_000_000_000L

    /**
     * Start-time window of notes that may be visible at [nowMs].
     * Returns null when no bound can be computed (caller falls back to the
     * full array) and [0, MAX_TIME_MS] when culling is not safe.
     */
    fun window(
        track: SpeedTrack,
        basePxPerMs: Float,
        screenH: Float,
        minNoteSpeed: Float,
        nowMs: Long,
        hasCtrl: Boolean = false,
        maxAbsYOffset: Float = 0f
    ): LongRange? {
        if (!basePxPerMs.toDouble().isFinite()) return null
        if (basePxPerMs.toDouble() <= 1e-9) return null
        val base = basePxPerMs.toDouble()
        // A minimum note speed that is not finite, or not above 1e-4, is replaced by 1.0.
        val floor = if (minNoteSpeed.isFinite() && minNoteSpeed > 1e-4f) minNoteSpeed.toDouble() else 1.0
        // With speed controls, the base rate is multiplied by CTRL_MIN, which makes the reach 20
        // times larger.
        val slowestPxPerMs = if (hasCtrl) base * CTRL_MIN else base

        val needed = (REACH_FACTOR * screenH).toDouble()
        // For example, with screenH 1000, base 0.5 and floor 1, needed is 2250 and reachMs is
        // 4500. With controls, slowestPxPerMs becomes 0.025 and reachMs becomes 90000.
        val reachMs = needed / (slowestPxPerMs * floor)
        if (!reachMs.isFinite() || reachMs <= 0.0) return null
        // Extra reach for y-offsets, scaled by screen height.
        val offsetMs = (if (maxAbsYOffset.isFinite() && maxAbsYOffset > 0f) maxAbsYOffset * (screenH / 900.0) else 0.0) / floor
        val spanMs = reachMs + offsetMs
        // The bound is too wide to be useful: no culling.
        if (spanMs >= SPAN_GIVE_UP) return 0L..MAX_TIME_MS
        // A track not flagged monotonic, or whose height at Long.MAX_VALUE is not positive (NaN
        // included), yields the full range instead of an inverted window.
        if (!track.monotonic) return 0L..MAX_TIME_MS
        val endH = track.heightAt(Long.MAX_VALUE)
        if (!(endH > 0.0)) return 0L..MAX_TIME_MS

        val hNow = track.heightAt(nowMs)
        val hLoTarget = hNow - spanMs
        val hHiTarget = hNow + spanMs
        // Upper target beyond the end of the track: open-ended window.
        if (hHiTarget >= track.heightAt(MAX_TIME_MS)) {
            return (kotlin.math.floor(track.timeAtHeight(hLoTarget)).toLong() - SAFETY_MS.toLong()).coerceAtLeast(0L)..MAX_TIME_MS
        }
        val tLoReal = track.timeAtHeight(hLoTarget)
        val tHiReal = track.timeAtHeight(hHiTarget)
        if (!tLoReal.isFinite() || !tHiReal.isFinite()) return null
        // minOf and maxOf make the result independent of which target maps to the earlier time.
        // Each end is padded by 900 ms and clamped into 0..MAX_TIME_MS.
        val loMs = (kotlin.math.floor(minOf(tLoReal, tHiReal)).toLong() - SAFETY_MS.toLong()).coerceAtLeast(0L)
        val hiMs = (kotlin.math.ceil(maxOf(tLoReal, tHiReal)).toLong() + SAFETY_MS.toLong()).coerceAtMost(MAX_TIME_MS)
        // The clamp on hiMs can leave it below loMs when loMs exceeds MAX_TIME_MS, and the range
        // then collapses to the single value loMs.
        return loMs..(if (hiMs < loMs) loMs else hiMs)
    }


    const val REACH_FACTOR = 2.25f
    const val SAFETY_MS = 900.0
    const val SPAN_GIVE_UP = 10_000_000.0

    /**
     * Returns the first position in arr whose note starts at or after t, or arr.size if there is
     * none. For example, with starts 100, 200, 200, 300 and t 200, it returns 1.
     */
    fun lowerBound(arr: IntArray, notes: List<RecordedNote>, t: Long): Int {
        var lo = 0
        var hi = arr.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (notes[arr[mid]].startMs < t) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /**
     * Returns the first position whose note starts strictly after t, which gives 3 for the same
     * example, so the pair brackets the notes starting exactly at t.
     */
    fun upperBound(arr: IntArray, notes: List<RecordedNote>, t: Long): Int {
        var lo = 0
        var hi = arr.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (notes[arr[mid]].startMs <= t) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /**
     * Sorts note indices by (startMs, index): insertion sort for small arrays,
     * merge sort with a scratch buffer otherwise.
     */
    fun sortIdxByStart(arr: IntArray, notes: List<RecordedNote>) {
        val n = arr.size
        // Ties on startMs are ordered by note index, so the insertion sort and the merge sort give
        // the same order.
        if (n <= 24) {
            for (i in 1 until n) {
                val cur = arr[i]
                val key = notes[cur].startMs
                var j = i - 1
                while (j >= 0 && (notes[arr[j]].startMs > key ||
                        (notes[arr[j]].startMs == key && arr[j] > cur))) {
                    arr[j + 1] = arr[j]
                    j--
                }
                arr[j + 1] = cur
            }
            return
        }
        mergeSortIdx(arr, IntArray(arr.size), notes, 0, arr.size)
    }

    private fun mergeSortIdx(a: IntArray, buf: IntArray, notes: List<RecordedNote>, from: Int, to: Int) {
        val n = to - from
        if (n <= 1) return
        val mid = (from + to) ushr 1
        mergeSortIdx(a, buf, notes, from, mid)
        mergeSortIdx(a, buf, notes, mid, to)
        var i = from; var j = mid; var k = from
        while (i < mid && j < to) {
            // Compare on (time, index).
            val ai = a[i]; val aj = a[j]
            val tl = notes[ai].startMs; val tr = notes[aj].startMs
            // On equal start times, the smaller note index is taken first whichever run it comes
            // from.
            if (tl < tr || (tl == tr && ai < aj)) { buf[k++] = a[i++] } else { buf[k++] = a[j++] }
        }
        while (i < mid) buf[k++] = a[i++]
        while (j < to) buf[k++] = a[j++]
        // The merged run is copied back into a, so the enclosing merge sees both of its halves
        // sorted in place.
        System.arraycopy(buf, from, a, from, n)
    }

    /**
     * Maximum hold length (notes of type 2) per line id.
     */
    fun maxHoldLenByLine(notes: List<RecordedNote>): HashMap<Int, Long> {
        val map = HashMap<Int, Long>(16)
        for (n in notes) {
            if (n.type != 2) continue
            // A hold whose endMs is before its startMs counts as length 0, and lines with no
            // type-2 note get no map entry.
            val len = (n.endMs - n.startMs).coerceAtLeast(0L)
            val prev = map[n.lineId]
            if (prev == null || len > prev) map[n.lineId] = len
        }
        return map
    }

}
