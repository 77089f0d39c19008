/*
 * Turns one judgment line's parsed animation into its pose at 0 seconds plus a list of baked
 * keyframes in milliseconds. Anim keeps (time, value) samples and accumulates them over time,
 * LayerAnim adds several Anims together, and ParsedLine carries either these layered channels or
 * the plain PGR (time, value) sequences. buildPose gathers every sample time, drops negative and
 * near-duplicate times, and returns no keyframes when nothing changes. Otherwise it evaluates each
 * channel at each time, shifted by offsetSec, adds a frame 1 ms before each jump, and thins to
 * 3000 points. Both paths append thinning notices to the caller's warnings list.
 */
package com.braverix

/**
 * 导入 `.pez` Re:PhiEdit 谱面包。
 *
 * `.pez` 本质是一个 zip（官方可直接改后缀为 .zip 验证），内部至少包含：
 *  - `*.json` 或 `*.pec`：谱面主体（Phigros 4/普通 pec 格式）
 *  - `*.ogg` / `*.mp3`：音乐（本工具只用前者，非 ogg 再转码，见 AudioProcessor）
 *  - 可选的 `*.jpg` / `*.png`：曲绘
 *
 * 本实现**只解析 `.json` 主体**（Re:PhiEdit 扩展格式），不解析 `.pec` / Phigros 4
 * 的二进制 chart 格式。常见真实遇到的包主来源：
 *  - 本工具自家 [PezExporter] 导出的工程（用于"编辑后重新导出"场景）。
 *  - Re:PhiEdit 官网编辑器导出的 `.pez`。
 *
 * 兼容性说明：
 *  - 我们自造的包里有 `.pec` `.txt`等额外文件，但 `getRootChartJson` 只碰 `.json`。
 *  - 官方 zip 包可能只有 `.pec`（Phigros 4 格式），那块逻辑需要另外的二进制解析器，
 *    不在本次范围内；遇到这种情况只报错。
 */
object PezImporter {

    /**
     * 导入结果。
     * @param pair 成功导入的谱面对；`null` 表示失败，看 [error]。
     * @param warnings 非致命警告列表（烘焙裁剪、关键帧精简等）。
     * @param error 错误描述；`pair != null` 时恒为 null。
     */
    data class Result(
        val pair: ChartPair?,
        val warnings: List<String>,
        val error: String?
    )

    // ===================== 内部数据结构 =====================

    private class Anim {
        /**
         * Samples are kept in insertion order and only sorted inside at(), so add() and addAll()
         * stay cheap and the input may arrive unsorted.
         */
        private val samples = mutableListOf<Pair<Double, Double>>() // (objT, rawV)，按入场顺序
        fun add(objT: Double, rawV: Double) {
            samples.add(objT to rawV)
        }

        fun addAll(sorted: List<Pair<Double, Double>>) {
            for (kv in sorted) add(kv.first, kv.second)
        }

        val isEmpty: Boolean get() = samples.isEmpty()

        /**
         * 把所有采样的 objT 追加到 [out]（按入场顺序，不排序）。
         */
        fun collectTimes(out: MutableList<Double>) {
            for (p in samples) out.add(p.first)
        }

        /**
         * 在目标 sec 处计算累积总量：按 objT 升序遍历累积，段内按 easing 插值。
         */
        fun at(sec: Double): Double {
            // With no samples the channel contributes 0, which is what LayerAnim relies on when it
            // sums layers.
            if (samples.isEmpty()) return 0.0
            // sortedBy is stable, so samples with equal times keep their insertion order. The sort
            // runs again on every call.
            val ascSamples = samples.sortedBy { it.first }
            val n = ascSamples.size
            val prefix = DoubleArray(n + 1)
            for (i in 0 until n) {
                val cur = ascSamples[i]
                // A single sample returns its raw value for any sec. If sec lies before the second
                // sample, the loop returns at i == 1 with the fraction clamped to 0.
                if (i == 0) { prefix[1] = cur.second; continue }
                val prev = ascSamples[i - 1]
                val dt = cur.first - prev.first
                if (cur.first >= sec) {
                    return prefix[i] + dt * PezConverter.easingEval(prev.second, cur.second,
                        ((sec - prev.first) / dt).coerceIn(0.0, 1.0), 0f, 999f)
                }
                // Example: samples (0,2), (1,4), (3,1) and sec = 5 give prefix 2, then 2 + 1*4 =
                // 6, then 6 + 2*1 = 8. No sample reaches sec, so 8 is returned.
                prefix[i + 1] = prefix[i] + dt * cur.second
            }
            return prefix[n]
        }
    }

    /** 多个事件层叠加：同一时刻各层的值相加。 */
    private class LayerAnim(val layers: List<Anim>) {
        /**
         * This is empty only when there are no layers. A list holding only sample-less Anims
         * counts as non-empty and evaluates to 0.
         */
        val isEmpty: Boolean get() = layers.isEmpty()

        fun at(t: Double): Double {
            if (layers.isEmpty()) return 0.0
            var sum = 0.0
            for (anim in layers) sum += anim.at(t)
            return sum
        }

        fun collectTimes(out: MutableList<Double>) {
            for (anim in layers) anim.collectTimes(out)
        }
    }

    /**
     * When pgrX is non-null, buildPose ignores the LayerAnim channels and bakes only the pgr
     * sequences.
     */
    private class ParsedLine(
        val moveX: LayerAnim,
        val moveY: LayerAnim,
        val rotate: LayerAnim,
        val speed: LayerAnim,
        val alpha: LayerAnim,
        val scaleXEv: LayerAnim,
        val scaleYEv: LayerAnim,
        /**
         * PGR 格式的 (时间, 值) 序列；[pgrX] 非 null 时走 [buildPosePgr]。
         */
        val pgrX: List<Pair<Double, Double>>?,
        val pgrY: List<Pair<Double, Double>>?,
        val pgrRot: List<Pair<Double, Double>>?,
        val pgrAlpha: List<Pair<Double, Double>>?,
        val pgrSpeed: List<Pair<Double, Double>>?
    )

    /**
     * 单条线的初始姿态（0 秒处）与烘焙出的关键帧：
     * - yOffsetUi：初始 y 转成 UI ±2000 区间 round 后的值。
     * - x/y：初始位置。
     * - globalRotation：初始旋转角（度）。
     * - speed：初始速度。
     * - globalAlpha：初始 alpha ∈ [0,1]。
     * - globalScaleX/Y：初始缩放。
     * - keyframes：用于 LineData 烘焙。time 单位 ms。
     */
    private data class Pose(
        val yOffsetUi: Int, // round 后的 UI ±2000 区间偏移
        val x: Float,
        val y: Float,
        val globalRotation: Float, // 度
        val speed: Float,
        val globalAlpha: Float, // ∈ [0,1]
        val globalScaleX: Float, // 1.0 = 不缩放
        val globalScaleY: Float,
        val keyframes: List<LineKeyframe>
    )

    /**
     * Builds a Pose from the layered channels. The local functions map raw editor values into
     * stored units, and every keyframe is computed by calling them again at the chosen times.
     */
    private fun buildPose(
        line: ParsedLine, offsetSec: Double, warnings: MutableList<String>
    ): Pose {
        // PGR 格式走单独的烘焙路径
        if (line.pgrX != null) return buildPosePgr(line, offsetSec, warnings)
        fun moveX(sec: Double) = line.moveX.at(sec)
        fun moveY(sec: Double) = line.moveY.at(sec)
        fun rotate(sec: Double) = line.rotate.at(sec)
        val hasSpeed = !line.speed.isEmpty
        /**
         * Missing speed, alpha or scale layers default to 1, so a line without those events stays
         * at neutral values.
         */
        fun speed(sec: Double): Float = if (!hasSpeed) 1f else safeSpeed(line.speed.at(sec))
        val hasAlpha = !line.alpha.isEmpty
        /**
         * Alpha is divided by 255. For example, a raw 127.5 becomes 0.5.
         */
        fun alpha(sec: Double): Float = if (!hasAlpha) 1f else (line.alpha.at(sec) / 255.0).toFloat()
        val hasSX = !line.scaleXEv.isEmpty
        val hasSY = !line.scaleYEv.isEmpty
        fun scaleX(sec: Double): Float = if (!hasSX) 1f else safeScale(line.scaleXEv.at(sec))
        fun scaleY(sec: Double): Float = if (!hasSY) 1f else safeScale(line.scaleYEv.at(sec))
        /**
         * Example: moveY(0) = 100 gives round(50 - 11.11) = 39.
         */
        val y0Ui = Math.round(50.0 - moveY(0.0) / 9.0).toInt().coerceIn(-2000, 2000)
        /**
         * y subtracts y0Ui / 50. With moveY = 100 and y0Ui = 39, the result is 1 - 0.2222 - 0.78 =
         * -0.0022, so the initial y is close to 0 after the UI offset is taken out.
         */
        fun y(sec: Double): Float = ((1.0 - moveY(sec) / 450.0) - y0Ui / 50.0).toFloat()
        /**
         * Example: moveX = 675 maps to x = 1.0.
         */
        fun x(sec: Double): Float = (moveX(sec) / 675.0).toFloat()
        fun rot(sec: Double): Float = (-rotate(sec)).toFloat()

        /**
         * Adding 0.0 guarantees a keyframe at the start, even when the first event begins later.
         */
        val times = mutableListOf<Double>().apply {
            line.moveX.collectTimes(this); line.moveY.collectTimes(this)
            line.rotate.collectTimes(this); line.speed.collectTimes(this)
            line.alpha.collectTimes(this); line.scaleXEv.collectTimes(this)
            line.scaleYEv.collectTimes(this)
            add(0.0)
            sort()
        }
        val distinct = mutableListOf<Double>()
        /**
         * Negative times are dropped. A time is merged into the previous kept one unless it is
         * more than 1e-6 s later.
         */
        for (t in times) {
            if (t < 0) continue
            if (distinct.isEmpty() || t - distinct.last() > 1e-6) distinct.add(t)
        }
        val x0 = x(0.0); val y0 = y(0.0); val r0 = rot(0.0)
        val sp0 = speed(0.0); val al0 = alpha(0.0)
        val sx0 = scaleX(0.0); val sy0 = scaleY(0.0)
        /**
         * The line counts as static when every channel stays within tolerance of its 0-second
         * value at every distinct time. In that case no keyframes are emitted.
         */
        val isStatic = distinct.size <= 1 || distinct.all { t ->
            kotlin.math.abs(x(t) - x0) < 1e-5 &&
            kotlin.math.abs(y(t) - y0) < 1e-5 &&
            kotlin.math.abs(rot(t) - r0) < 1e-5 &&
            kotlin.math.abs(speed(t) - sp0) < 1e-4 &&
            kotlin.math.abs(alpha(t) - al0) < 1e-4 &&
            kotlin.math.abs(scaleX(t) - sx0) < 1e-4 &&
            kotlin.math.abs(scaleY(t) - sy0) < 1e-4
        }
        if (isStatic) return Pose(y0Ui, x0, y0, r0, sp0, al0, sx0, sy0, emptyList())

        // 转折点过多时均匀抽稀；首尾必保
        val KF_MAX = 3000
        /**
         * Thinning keeps index i*(size-1)/2999, using Long multiplication. For size 6000, i = 0
         * maps to 0 and i = 2999 maps to 5999, so the first and last times survive. distinct()
         * removes repeated indices.
         */
        val tpIdx = when {
            distinct.size <= KF_MAX -> distinct.indices.toList()
            else -> {
                warnings += "判定线关键帧过多（${distinct.size} 个），已均匀抽稀到 $KF_MAX 个（保留首尾，动画形状不变）"
                (0 until KF_MAX).map { (i * (distinct.size - 1).toLong() / (KF_MAX - 1)).toInt() }.distinct()
            }
        }
        val kf = mutableListOf<LineKeyframe>()
        var lastKfTime = -1.0 // 上一个关键帧的原始时间（秒）
        for (idx in tpIdx) {
            val t = distinct[idx]
            // 在转折点前 1ms 补一帧，保留跳变前的姿态
            val bt = (t - 0.001).coerceAtLeast(0.0)
            // The pre-frame at bt = t - 0.001 must lie after the previous keyframe and strictly
            // before t. At t = 0, bt clamps to 0 and is skipped.
            if (bt > lastKfTime + 1e-9 && bt < t - 1e-9) {
                val bxf = x(bt); val byf = y(bt); val brotf = rot(bt)
                val bsp = speed(bt); val bal = alpha(bt); val bsxf = scaleX(bt); val bsyf = scaleY(bt)
                val aftertaste = kotlin.math.abs(bxf - x(t)) > 1e-5 ||
                                 kotlin.math.abs(byf - y(t)) > 1e-5 ||
                                 kotlin.math.abs(brotf - rot(t)) > 1e-5 ||
                                 kotlin.math.abs(bsp - speed(t)) > 1e-4 ||
                                 kotlin.math.abs(bal - alpha(t)) > 1e-5 ||
                                 kotlin.math.abs(bsxf - scaleX(t)) > 1e-4 ||
                                 kotlin.math.abs(bsyf - scaleY(t)) > 1e-4
                // The pre-frame is written only if some channel differs between bt and t. Smooth
                // motion therefore gets one frame per time, while a jump keeps the pose from just
                // before it.
                if (aftertaste) {
                    // Example: bt = 1.999 with offsetSec = 0.5 rounds to 2499 ms.
                    kf += LineKeyframe(
                        time = Math.round((bt + offsetSec) * 1000.0),
                        xOffset = bxf, yOffset = byf, rotation = brotf, speedFactor = bsp,
                        alpha = bal, scaleX = bsxf, scaleY = bsyf
                    )
                }
            }
            kf += LineKeyframe(
                time = Math.round((t + offsetSec) * 1000.0), xOffset = x(t), yOffset = y(t),
                rotation = rot(t), speedFactor = speed(t), alpha = alpha(t),
                scaleX = scaleX(t), scaleY = scaleY(t)
            )
            // Only the main frame's time is recorded, so the next pre-frame must fall after it.
            lastKfTime = t
        }
        return Pose(y0Ui, x0, y0, r0, sp0, al0, sx0, sy0, kf)
    }

    /**
     * Non-finite and non-positive scales fall back to 1. Others are clamped to [0.02, 20], so 0.01
     * becomes 0.02 and -3 becomes 1.
     */
    private fun safeScale(v: Double): Float =
        if (v.isNaN() || v.isInfinite() || v <= 0.0) 1f
        else v.coerceIn(0.02, 20.0).toFloat()

    /**
     * Negative or non-finite speeds fall back to 1, zero is allowed, and values above 100 are
     * capped.
     */
    private fun safeSpeed(v: Double): Float =
        if (v.isNaN() || v.isInfinite() || v < 0.0) 1f
        else v.coerceIn(0.0, 100.0).toFloat()

    /** PGR 格式版本的 [buildPose]：只烘焙 x/y/rot/alpha/speed，缩放恒为 1。 */
    private fun buildPosePgr(
        line: ParsedLine, offsetSec: Double, warnings: MutableList<String>
    ): Pose {
        // Missing sequences become empty lists. Empty alpha defaults to 1.0 and empty speed to
        // 4.5.
        val pX = line.pgrX ?: emptyList()
        val pY = line.pgrY ?: emptyList()
        val pR = line.pgrRot ?: emptyList()
        val pA = line.pgrAlpha ?: emptyList()
        val pS = line.pgrSpeed ?: emptyList()
        val x = { t: Double -> buildPosePgrEval(pX, t) }
        val ey = { t: Double -> buildPosePgrEval(pY, t) }
        val er = { t: Double -> buildPosePgrEval(pR, t) }
        val ea = { t: Double -> if (pA.isEmpty()) 1.0 else buildPosePgrEval(pA, t) }
        val es = { t: Double -> if (pS.isEmpty()) 4.5 else buildPosePgrEval(pS, t) }

        val y0 = ey(0.0)
        val xFn = { t: Double -> x(t).coerceIn(-4.0, 4.0).toFloat() }
        // y is relative to its 0-second value and clamped to ±4. y0Ui is round(50 - y0*50), so y0
        // = 0.3 gives 35.
        val yFn = { t: Double -> (y0 - ey(t)).coerceIn(-4.0, 4.0).toFloat() }
        val rFn = { t: Double -> er(t).toFloat() }
        val aFn = { t: Double -> ea(t).coerceIn(0.0, 1.0).toFloat() }
        val sFn = { t: Double -> clampStoreSpeed(es(t).toFloat()) }
        // y 轴 round offset 由 0 秒处的 y 决定
        val y0Ui = Math.round(50.0 - y0 * 50.0).toInt().coerceIn(-2000, 2000)

        // Times are collected from all five sequences plus 0, then filtered with a 1e-7 merge gap.
        val times = mutableListOf<Double>().apply {
            for (p in listOf(pX, pY, pR, pA, pS)) for (kv in p) add(kv.first)
            add(0.0)
            sort()
        }
        val distinct = mutableListOf<Double>()
        for (t in times) {
            if (t < 0) continue
            if (distinct.isEmpty() || t - distinct.last() > 1e-7) distinct.add(t)
        }

        val x0 = xFn(0.0)
        val y0f = yFn(0.0)
        val r0 = rFn(0.0)
        val sp0 = sFn(0.0)
        val al0 = aFn(0.0)
        // Scale is not checked because the PGR path always writes 1 for both axes.
        val isStatic = distinct.size <= 1 || distinct.all { t ->
            kotlin.math.abs(xFn(t) - x0) < 1e-5 &&
            kotlin.math.abs(yFn(t) - y0f) < 1e-5 &&
            kotlin.math.abs(rFn(t) - r0) < 1e-5 &&
            kotlin.math.abs(sFn(t) - sp0) < 1e-4 &&
            kotlin.math.abs(aFn(t) - al0) < 1e-4
        }
        if (isStatic) return Pose(y0Ui, x0, y0f, r0, sp0, al0, 1f, 1f, emptyList())

        val KF_MAX = 3000
        val tpIdx = when {
            distinct.size <= KF_MAX -> distinct.indices.toList()
            else -> {
                warnings += "判定线关键帧过多（${distinct.size} 个），已均匀抽稀到 $KF_MAX 个（保留首尾，动画形状不变）"
                (0 until KF_MAX).map { (i.toLong() * (distinct.size - 1) / (KF_MAX - 1)).toInt() }.distinct()
            }
        }
        val kf = mutableListOf<LineKeyframe>()
        var lastKfTime = -1.0
        for (idx in tpIdx) {
            val t = distinct[idx]
            if (t < 0) continue
            val bt = (t - 0.001).coerceAtLeast(0.0)
            // 非首帧且某条序列在 t 处跳变时，在其前 1ms 补一帧
            if (idx != tpIdx.first() && bt > lastKfTime + 1e-9 && bt < t - 1e-9) {
                val bXRaw = buildPosePgrEvalJustBefore(pX, t)
                val bYRaw = y0 - buildPosePgrEvalJustBefore(pY, t)
                val bRRaw = buildPosePgrEvalJustBefore(pR, t)
                val bARaw = if (pA.isEmpty()) 1.0 else buildPosePgrEvalJustBefore(pA, t)
                val bSRaw = if (pS.isEmpty()) 4.5 else buildPosePgrEvalJustBefore(pS, t)
                val xSame = buildPosePgrSameAt(pX, t)
                val ySame = buildPosePgrSameAt(pY, t)
                val rSame = buildPosePgrSameAt(pR, t)
                val aSame = pA.isEmpty() || buildPosePgrSameAt(pA, t)
                val sSame = pS.isEmpty() || buildPosePgrSameAt(pS, t)
                if (!xSame || !ySame || !rSame || !aSame || !sSame) {
                    kf += LineKeyframe(
                        time = Math.round((bt + offsetSec) * 1000.0),
                        xOffset = bXRaw.coerceIn(-4.0, 4.0).toFloat(),
                        yOffset = bYRaw.coerceIn(-4.0, 4.0).toFloat(),
                        rotation = bRRaw.toFloat(), speedFactor = clampStoreSpeed(bSRaw.toFloat()), alpha = bARaw.coerceIn(0.0, 1.0).toFloat(),
                        scaleX = 1f, scaleY = 1f
                    )
                }
            }
            // The main frame uses the same clamps as the static pose, so thinned and unthinned
            // output share value ranges.
            kf += LineKeyframe(
                time = Math.round((t + offsetSec) * 1000.0), xOffset = xFn(t),
                yOffset = yFn(t), rotation = rFn(t),
                speedFactor = sFn(t), alpha = aFn(t),
                scaleX = 1f, scaleY = 1f
            )
            lastKfTime = t
        }
        return Pose(y0Ui, x0, y0f, r0, sp0, al0, 1f, 1f, kf)
    }

}
