/*
 * Keeps time-sorted sample points as parallel arrays of times, values and easing codes, and
 * answers value queries by binary search plus eased interpolation between neighbours. Two
 * factories build tracks. Control events make points that each carry the next event's easing.
 * Incline intervals make a start point that eases toward the interval's end and an end point that
 * holds. Both factories sort by time first, because the binary search in valueAt needs ascending
 * xs.
 */
package com.braverix

import kotlin.ranges.coerceIn

/** 数值随时间变化的分段轨迹。
 *  相邻两点之间按左点记录的 easing 插值；HOLD=-1 表示保持左值到下一点。 */
class ValueTrack private constructor(
    private val xs: FloatArray,
    private val vs: FloatArray,
    private val es: IntArray,
) {
    /** 某时刻的取值；空轨返回 1，越界取首/末值。 */
    fun valueAt(x: Float): Float {
        val n = xs.size
        if (n == 0) return 1f
        if (x <= xs[0]) return vs[0]
        if (x >= xs[n - 1]) return vs[n - 1]
        var lo = 0
        var hi = n - 1
        // The search keeps xs[lo] <= x < xs[hi]; e.g. xs = [0, 10, 20] and x = 15 ends with lo =
        // 1, hi = 2.
        while (lo + 1 < hi) {
            val m = (lo + hi) / 2
            if (xs[m] <= x) lo = m else hi = m
        }
        // A zero-width segment returns the right-hand value, which avoids dividing by zero below.
        if (xs[hi] - xs[lo] <= 1e-6f) return vs[hi]
        val easing = es[lo]
        if (easing == HOLD) return vs[lo]
        // This is the position within the segment; e.g. x = 15 between 10 and 20 gives 0.5, which
        // Ease.of then reshapes.
        val frac = ((x - xs[lo]) / (xs[hi] - xs[lo])).toDouble().coerceIn(0.0, 1.0)
        val k = PezImporter.Ease.of(easing, frac)
        return (vs[lo] + (vs[hi] - vs[lo]) * k).toFloat()
    }

    companion object {
        const val HOLD = -1

        /** CtrlEvent → 轨：每个点记录下一个事件的 easing，用于插值到下一个事件的值。 */
        fun fromCtrlEvents(events: List<CtrlEvent>): ValueTrack? {
            if (events.isEmpty()) return null
            val sorted = events.sortedBy { it.x }
            val n = sorted.size
            val xs = FloatArray(n)
            val vs = FloatArray(n)
            val es = IntArray(n)
            for (i in 0 until n) {
                xs[i] = sorted[i].x
                vs[i] = sorted[i].value
                // The last point has no successor, so it gets 0; valueAt never reads it, because x
                // at or past the last time returns early.
                es[i] = if (i + 1 < n) sorted[i + 1].easing else 0
            }
            return ValueTrack(xs, vs, es)
        }

        /** InclineEvent 区间 → 轨：每段起点按 easing 插到终值，终点保持终值到下一点。 */
        fun fromInclineEvents(events: List<InclineEvent>): ValueTrack? {
            if (events.isEmpty()) return null
            data class P(val x: Float, val v: Float, val e: Int)
            val pts = ArrayList<P>(events.size * 2)
            for (ev in events.sortedBy { it.startMs }) {
                pts.add(P(ev.startMs.toFloat(), ev.start, ev.easing))
                pts.add(P(ev.endMs.toFloat(), ev.end, HOLD))
            }
            // Overlapping intervals have their endpoints interleaved by this second sort; equal
            // times keep insertion order because the sort is stable.
            if (pts.size > 1) pts.sortBy { it.x }
            return ValueTrack(
                FloatArray(pts.size) { pts[it].x },
                FloatArray(pts.size) { pts[it].v },
                IntArray(pts.size) { pts[it].e },
            )
        }
    }
}
