/*
 * Computes a line's moveX, moveY and rotate at a given time by linear interpolation between
 * keyframes sorted by timeMs, writing them into out[0..2]. Before the first keyframe the first is
 * held, after the last the last is held, and an empty list yields zeros. interpolate finds the
 * bracketing frame by binary search and interpolateNaive by a linear scan, with the same results.
 */
package com.braverix

/**
 * 判定线每帧位姿的线性插值内核。
 *
 * [now] 落在最后一帧之后 → 取末帧；落在首帧之前 → 取首帧；
 * 否则在相邻两帧间线性插值。[kfs] 须按 timeMs 升序。
 */
object LinePose {

    /** 二分找到 floorIdx（最后一个 key≤now），再线性插值 moveX/moveY/rotate。 */
    fun interpolate(kfs: Array<LineKeyframe>, now: Long, out: FloatArray) {
        if (kfs.isEmpty()) {
            out[0] = 0f; out[1] = 0f; out[2] = 0f
            return
        }
        var lo = 0
        var hi = kfs.size - 1
        var floorIdx = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            // The search keeps moving right on equal times, so among duplicate timestamps the last
            // one is chosen.
            if (kfs[mid].timeMs <= now) {
                floorIdx = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        if (floorIdx < 0) {
            val k = kfs[0]
            out[0] = k.moveX; out[1] = k.moveY; out[2] = k.rotate
            return
        }
        val a = kfs[floorIdx]
        val b = kfs.getOrNull(floorIdx + 1) ?: run {
            out[0] = a.moveX; out[1] = a.moveY; out[2] = a.rotate
            return
        }
        // Span is at least 1 so equal timestamps never divide by zero. Example: frames at 1000
        // (moveX 0) and 2000 (moveX 100) with now 1500 give t 0.5 and moveX 50.
        val span = (b.timeMs - a.timeMs).toFloat().coerceAtLeast(1f)
        val t = ((now - a.timeMs) / span).coerceIn(0f, 1f)
        out[0] = a.moveX + (b.moveX - a.moveX) * t
        out[1] = a.moveY + (b.moveY - a.moveY) * t
        out[2] = a.rotate + (b.rotate - a.rotate) * t
    }

    /** 逐帧线性查找（从尾部向前找 floorIdx）的实现，结果与 [interpolate] 相同。 */
    fun interpolateNaive(kfs: List<LineKeyframe>, now: Long, out: FloatArray) {
        if (kfs.isEmpty()) {
            out[0] = 0f; out[1] = 0f; out[2] = 0f
            return
        }
        val floorIdx = kfs.indexOfLast { it.timeMs <= now }
        if (floorIdx < 0) {
            val k = kfs.first()
            out[0] = k.moveX; out[1] = k.moveY; out[2] = k.rotate
            return
        }
        val a = kfs[floorIdx]
        val b = kfs.getOrNull(floorIdx + 1) ?: run {
            out[0] = a.moveX; out[1] = a.moveY; out[2] = a.rotate
            return
        }
        val span = (b.timeMs - a.timeMs).toFloat().coerceAtLeast(1f)
        val t = ((now - a.timeMs) / span).coerceIn(0f, 1f)
        out[0] = a.moveX + (b.moveX - a.moveX) * t
        out[1] = a.moveY + (b.moveY - a.moveY) * t
        out[2] = a.rotate + (b.rotate - a.rotate) * t
    }
}
