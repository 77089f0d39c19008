/*
 * Keeps noise areas sorted by appearMs with a running maximum of disappearMs, so query can list
 * the areas alive at time t without scanning them all. build fills the sorted copy, the original
 * indices and maxEnd. It skips the work when the size and the identities of the first and last
 * elements match the previous call, so a list edited only in the middle needs invalidate before
 * build.
 */
package com.braverix

import java.util.ArrayList

/**
 * 噪点块时间索引：按出现时刻排序 + 前缀最大消失时刻，query(t) 二分返回所有
 * `appearMs ≤ t < disappearMs` 的噪点块（即当前可见集）。
 *
 * 排序后 appearMs 单增 → 第一个令 `appearMs > t` 的位置就是截止；前缀最大消失时刻
 * 单增 → 找到第一个令 `maxEnd > t` 的 i，[i, end) 全是候选（再滤 appearMs > t 收尾），
 * query 实质 O(log N + k)。
 *
 * 与采样解耦——本索引只做 query，sample 由 NoiseRuntime 驱动。
 *
 * 缓存：build(list) 按 (size, first===, last===) 短路；调用方可调 invalidate() 强制重建。
 *
 * query 输出顺带一份"原始 List 下标"。
 */
class NoiseTimeIndex {
    /** 按 appearMs 排序后的引用副本 */
    private var sorted: Array<NoiseArea> = EMPTY
    /** sorted[i] 在原 list 的下标 */
    private var idxOf: IntArray = IntArray(0)
    /** maxEnd[i] = max(disappearMs of sorted[0..i]) */
    private var maxEnd: DoubleArray = DoubleArray(0)

    private var stampSize: Int = -1
    private var stampFirst: NoiseArea? = null
    private var stampLast: NoiseArea? = null

    /** 对 list 重建索引；长度及首尾元素身份不变时直接跳过（缓存） */
    fun build(list: List<NoiseArea>) {
        // The flag is reset first so that a cache hit reports false.
        lastBuildRebuilt = false
        if (list.isEmpty()) {
            // Emptying a non-empty index counts as a rebuild.
            if (sorted.isNotEmpty()) lastBuildRebuilt = true
            sorted = EMPTY
            idxOf = IntArray(0)
            maxEnd = DoubleArray(0)
            stampSize = 0; stampFirst = null; stampLast = null
            return
        }
        if (list.size == stampSize && list[0] === stampFirst && list[list.size - 1] === stampLast) {
            return // 缓存命中，保留上次索引
        }
        // 只排下标，再按下标物化 sorted
        val order = ArrayList<Int>(list.size).also { arr ->
            for (i in list.indices) arr.add(i)
        }
        // sortBy is stable, so equal appearMs values keep their list order.
        order.sortBy { list[it].appearMs }
        sorted = Array(order.size) { list[order[it]] }
        idxOf = IntArray(order.size) { order[it] }
        maxEnd = DoubleArray(order.size)
        var m = Double.NEGATIVE_INFINITY
        for (i in sorted.indices) {
            val d = sorted[i].disappearMs
            if (d > m) m = d
            // Example: disappearMs values 3, 10, 5 in sorted order give maxEnd 3, 10, 10.
            maxEnd[i] = m
        }
        stampSize = list.size
        stampFirst = list[0]
        stampLast = list[list.size - 1]
        lastBuildRebuilt = true
    }

    /** true = 上次 build 真做了重建（内容变化），false = 走了缓存 */
    var lastBuildRebuilt: Boolean = false
        private set

    /** 当前真正在索引里的候选数（上次 build 的排序副本大小，非原 list 大小） */
    val size: Int get() = sorted.size

    private companion object {
        private val EMPTY: Array<NoiseArea> = emptyArray()
        private val NO_IDX = IntList(4)
    }

    /** query() 同时带出原 list 下标。 */
    class IntList(cap: Int = 8) {
        /**
         * Capacity is at least 8 and doubles when full; clear keeps the array.
         */
        var arr = IntArray(if (cap < 8) 8 else cap)
            private set
        var size: Int = 0
            private set
        fun clear() { size = 0 }
        fun add(v: Int) {
            if (size == arr.size) arr = arr.copyOf(arr.size * 2)
            arr[size++] = v
        }
        operator fun get(i: Int): Int = arr[i]
    }

    /** 清除缓存（不动 maxEnd 数组）；下次 build 强制重做 */
    fun invalidate() {
        // Only the stamps are cleared; query keeps serving the old arrays until the next build.
        stampSize = -1; stampFirst = null; stampLast = null
    }

    /**
     * t 时刻可见的噪点块（appearMs ≤ t < disappearMs）写入 out，原序不重要。
     * maxEnd 非减，先二分找第一个 `maxEnd[j] > t`，它之前的块都有
     * `disappearMs ≤ t` 即已消失。从该 j 起逐个判 `appearMs ≤ t` 且 `t < disappearMs`
     * 即命中；一旦 `appearMs > t` 就结束（appear 单增）。
     */
    fun query(t: Double, out: MutableList<NoiseArea>, outIdx: IntList) {
        out.clear(); outIdx.clear()
        val n = sorted.size
        if (n == 0) return
        // 找第一个 maxEnd[j] > t（或 n）
        var lo = 0; var hi = n
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            // The search ends at the first j with maxEnd[j] > t, or at n when every area has gone.
            if (maxEnd[mid] <= t) lo = mid + 1 else hi = mid
        }
        var i = lo
        while (i < n) {
            val a = sorted[i]
            if (a.appearMs > t) break // appear 单增，再往后也不可能命中
            // Example: with appear 0, 1, 2, disappear 3, 10, 5 and t 4, the search starts at index
            // 1 and both index 1 and index 2 are returned.
            if (t < a.disappearMs) { out.add(a); outIdx.add(idxOf[i]) }
            i++
        }
    }

    /** 便利重载——不关心原下标时用。 */
    fun query(t: Double, out: MutableList<NoiseArea>) {
        // NO_IDX is one companion list shared by all instances, refilled on every such call.
        query(t, out, NO_IDX)
    }
}
