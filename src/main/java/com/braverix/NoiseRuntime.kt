/*
 * Turns noise areas into on-screen quads for a given time and binds touching fingers to them.
 * sample maps an area's rectangle through its move, rotate and scale tracks into screen space.
 * jammedAt gets visible candidates from the time index, prefilters them by a circle and confirms
 * with the quad test. updateFinger keeps a fingerId-to-area map across frames, and beginFrame is
 * called at the start of each frame so newJams counts only that frame's new bindings. Scratch
 * buffers are shared, so calls must come from one thread.
 */
package com.braverix

import java.util.ArrayList
import java.util.HashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * 噪点块运行时：采样（铺展形变+同步噪点轨）、高亮强度、多指各自绑定——
 * 落在已激活噪点上的手指被绑定到该噪点，其它手指照常。
 */
class NoiseRuntime(val areas: List<NoiseArea>) {

    /** 单个噪点块在某时刻的屏幕采样（四角 + 形变/旋转信息） */
    class Sample(
        val active: Boolean,
        val alive: Boolean,
        val xs: FloatArray, // 4 角屏幕 X
        val ys: FloatArray, // 4 角屏幕 Y
        val cx: Float, val cy: Float,
        val intensity: Float, // 蓝图高亮强度 0..1
        val warning: Boolean = false,
    ) {
        /** (px,py) 是否在四边形内（凸、顺序无关） */
        fun contains(px: Float, py: Float): Boolean {
            // A point is inside when no two edge cross products have opposite signs. A zero cross
            // product, meaning the point lies on an edge line, does not count, so boundary points
            // are inside.
            var pos = false
            var neg = false
            for (i in 0 until 4) {
                val x1 = xs[i]; val y1 = ys[i]
                // The and 3 wraps corner 3 back to corner 0.
                val x2 = xs[(i + 1) and 3]; val y2 = ys[(i + 1) and 3]
                val cross = (x2 - x1) * (py - y1) - (y2 - y1) * (px - x1)
                if (cross > 0f) pos = true else if (cross < 0f) neg = true
                if (pos && neg) return false
            }
            return true
        }
    }

    class Jam(val area: NoiseArea, val startedMs: Double)

    private val index = NoiseTimeIndex()

    // 复用的命中缓冲，避免 jammedAt 每次调用都分配。
    private val hitCand = ArrayList<NoiseArea>(64)
    private val hitCandIdx = NoiseTimeIndex.IntList(64)

    // sample 的局部角点暂存缓冲；非线程安全，只能单线程采样。
    private val cornerX = FloatArray(4)
    private val cornerY = FloatArray(4)

    init {
        index.build(areas)
    }

    /** 当前时刻被手指占用的噪点：fingerId → Jam */
    private val jammed = HashMap<Int, Jam>()

    /** 本帧新增被占用的手指数 */
    var newJams = 0
        private set

    fun sample(a: NoiseArea, nowMs: Double, chartW: Float, chartH: Float, screenW: Float, screenH: Float): Sample? {
        if (!a.visible || !a.aliveAt(nowMs)) return null
        val rect = a.rectAt(nowMs)
        val l = rect[0]; val t = rect[1]; val r = rect[2]; val b = rect[3]
        val cx0 = (l + r) / 2f; val cy0 = (t + b) / 2f
        // The move tracks yield an absolute centre position that defaults to the rectangle centre,
        // so subtracting it leaves the offset.
        val mx = a.trackValue("moveXEvents", nowMs, cx0) - cx0
        val my = a.trackValue("moveYEvents", nowMs, cy0) - cy0
        val rot = a.trackValue("rotateEvents", nowMs, 0f)
        val sx = a.trackValue("scaleXEvents", nowMs, 1f)
        val sy = a.trackValue("scaleYEvents", nowMs, 1f)
        val rad = Math.toRadians(rot.toDouble())
        val cosR = cos(rad).toFloat()
        val sinR = sin(rad).toFloat()

        val lx = cornerX
        val ly = cornerY
        lx[0] = l - cx0; lx[1] = r - cx0; lx[2] = r - cx0; lx[3] = l - cx0
        // Corners go (l,b), (r,b), (r,t), (l,t) relative to the centre, forming a closed loop for
        // contains.
        ly[0] = b - cy0; ly[1] = b - cy0; ly[2] = t - cy0; ly[3] = t - cy0
        // Each Sample gets fresh arrays, since cornerX and cornerY are reused by the next call.
        val outX = FloatArray(4)
        val outY = FloatArray(4)
        for (i in 0 until 4) {
            val ox = lx[i] * sx; val oy = ly[i] * sy
            val wx = ox * cosR - oy * sinR + cx0 + mx
            val wy = ox * sinR + oy * cosR + cy0 + my
            // 局部→屏幕
            outX[i] = screenW / 2f + wx * (chartW / 1350f)
            outY[i] = screenH / 2f - wy * (chartH / 900f)
        }
        val wcx = cx0 + mx; val wcy = cy0 + my
        val cx = screenW / 2f + wcx * (chartW / 1350f)
        val cy = screenH / 2f - wcy * (chartH / 900f)
        return Sample(a.activeAt(nowMs), true, outX, outY, cx, cy, intensityAt(a, nowMs), a.warning)
    }

    /** 蓝图高亮：判定时刻前 readyFlash 内瞬闪，叠强度 ×0.6 */
    fun intensityAt(a: NoiseArea, nowMs: Double): Float {
        if (a.activeAt(nowMs)) return 1f
        for (iv in a.intervals) {
            val flashMs = iv.readyFlash * 1000.0
            if (flashMs <= 0) continue
            val from = iv.startMs - flashMs
            if (nowMs >= from && nowMs < iv.startMs) {
                val k = ((nowMs - from) / flashMs).toFloat().coerceIn(0f, 1f)
                // The cosine over k·6π completes three pulses across the flash window, peaking at
                // 0.6. A readyFlash of 0.5 gives a 500 ms window before startMs.
                val pulse = (1f + cos(k * PI * 6.0).toFloat()) / 2f // 脉冲闪烁
                return pulse * 0.6f
            }
        }
        return 0f
    }

    /** (px,py) 是否落在某个此刻已激活、可见且非预警的噪点内 */
    fun jammedAt(px: Float, py: Float, nowMs: Double, chartW: Float, chartH: Float, screenW: Float, screenH: Float): NoiseArea? {
        // 复用缓冲，避免每次调用分配。
        index.query(nowMs, hitCand, hitCandIdx)
        for (a in hitCand) {
            if (!a.visible || a.warning || !a.activeAt(nowMs)) continue
            // 快速粗筛：±半径圆
            val rect = a.rectAt(nowMs)
            val cx = (rect[0] + rect[2]) / 2f; val cy = (rect[1] + rect[3]) / 2f
            val half = hypot(((rect[2] - rect[0]) / 2f * a.trackValue("scaleXEvents", nowMs, 1f)).toDouble(), ((rect[3] - rect[1]) / 2f * a.trackValue("scaleYEvents", nowMs, 1f)).toDouble()).toFloat()
            val mx = a.trackValue("moveXEvents", nowMs, cx) - cx
            val my = a.trackValue("moveYEvents", nowMs, cy) - cy
            val scx = screenW / 2f + (cx + mx) * (chartW / 1350f)
            val scy = screenH / 2f - (cy + my) * (chartH / 900f)
            // The circle's radius is the scaled rectangle's half-diagonal in screen units, using
            // the larger axis factor.
            val scale = maxOf(chartW / 1350f, chartH / 900f)
            val dx = px - scx; val dy = py - scy
            if (!(dx * dx + dy * dy > (half * scale) * (half * scale))) {
                val s = sample(a, nowMs, chartW, chartH, screenW, screenH)
                if (s != null && s.contains(px, py)) return a
            }
        }
        return null
    }

    /** 多指：此刻落点在激活噪点上 → 该手指绑定噪点，返回 true。
     * 已被占的手指跨帧保持占用，不计入 newJams。 */
    fun updateFinger(id: Int, down: Boolean, px: Float, py: Float, nowMs: Double, chartW: Float, chartH: Float, screenW: Float, screenH: Float): Boolean {
        if (!down) {
            jammed.remove(id)
            return false
        }
        // An already bound finger stays bound while down, without rechecking where it is now.
        if (jammed.containsKey(id)) return true
        val a = jammedAt(px, py, nowMs, chartW, chartH, screenW, screenH) ?: return false
        jammed[id] = Jam(a, nowMs)
        newJams++
        return true
    }

    /** 每帧开头清零新增计数 */
    fun beginFrame() {
        newJams = 0
    }

    fun jammedCount(): Int = jammed.size

    fun clear() = jammed.clear()
}
