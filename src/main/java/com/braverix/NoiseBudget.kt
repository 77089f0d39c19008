/*
 * Counts how many noise blocks to keep, in list order, under a block cap and a screen-coverage
 * area cap.
 */
package com.braverix

/** 噪点块预算：同屏噪点块数 ≤ 上限，且噪点总铺展面积 ≤ 屏幕面积 × 覆盖率上限。 */
object NoiseBudget {
    /** 按 rects(l,t,r,b 屏幕空间) 出现序裁剪，返回保留个数。任一条件命中即截断。 */
    fun limit(rects: List<FloatArray>, screenW: Float, screenH: Float, maxBlocks: Int, maxCoverage: Float): Int {
        // Any non-positive limit or screen size keeps nothing. Example: a 1000×500 screen at
        // coverage 0.2 allows an area of 100000.
        if (maxBlocks <= 0 || maxCoverage <= 0f || screenW <= 0f || screenH <= 0f) return 0
        val maxArea = screenW * screenH * maxCoverage
        var kept = 0
        var area = 0f
        for (r in rects) {
            if (kept >= maxBlocks) break
            val a = (r[2] - r[0]).coerceAtLeast(0f) * (r[3] - r[1]).coerceAtLeast(0f)
            if (area + a > maxArea) break
            area += a
            kept++
        }
        return kept
    }
}
