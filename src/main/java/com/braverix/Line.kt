/*
 * Holds one judgment line's editable state: static pose, keyframes, text, colour, control and
 * incline events. It answers time-based queries such as pose, alpha, scale, speed, colour and text
 * at a given millisecond. Derived data (sorted keyframes, speed track, control and incline tracks,
 * minimum speed, text span) is built lazily on first query and kept until invalidate() clears it.
 * The keyframe mutators and restore() call invalidate() themselves; code that edits the public
 * lists directly must call it too. The interpolating queries share one pattern: clamp to the first
 * or last frame, binary-search the frame at or before the time, then blend linearly.
 */
package com.braverix

import java.util.Arrays

/**
 * 判定线:其移动/旋转由 keyframes 决定
 * (若无 Keyframes,则用下方静态 moveX/moveY/rotate);速度同样由 keyframes 构成 speedTrack。
 */
class Line(
    val id: Int,
) {
    /** 位置百分比。 */
    var posPct: Int = 60
    /** 无 Keyframes 时的静态位移与角度。 */
    var moveX: Float = 0f
    var moveY: Float = 0f
    var rotate: Float = 0f
    /** 此线自身的基准速度(传给 speedTrack)。 */
    var speed: Float = 1f
    var name: String = ""
    /** 此线的动画关键帧(位移/角度/速度/透明度/缩放)。 */
    val keyframes: MutableList<LineKeyframe> = mutableListOf()

    /**
     * Static text; when non-empty it makes getKind() return Text, and textAt() returns it whenever
     * there are no text events.
     */
    var lineText: String = ""
    var textEnterFx: Int = 0
    var textExitFx: Int = 0
    var textEnterMs: Long = 300L
    var textExitMs: Long = 300L
    val textEvents: MutableList<TextEvent> = mutableListOf()
    val colorEvents: MutableList<ColorEvent> = mutableListOf()
    private var textSpanCache: LongArray? = null
    /**
     * A value of -1 marks the span cache as empty; it is reset to -1 by invalidate().
     */
    private var textSpanSize: Int = -1

    /** 取开始最晚且已开始的颜色事件,对 RGB 线性插值;无事件返回 null。 */
    fun colorAt(ms: Long): Int? {
        if (colorEvents.isEmpty()) return null
        var ev: ColorEvent? = null
        // Keeps the latest-starting event that has already begun; because the test is >=, a later
        // list entry wins a tie on startMs.
        for (e in colorEvents) if (e.startMs <= ms && (ev == null || e.startMs >= ev.startMs)) ev = e
        // Before any event has started, the first list entry's start colour is shown rather than
        // nothing.
        if (ev == null) return colorEvents.first().start
        // Past the end, or for a zero or negative duration, returns the end colour; this also
        // avoids dividing by zero below.
        if (ms >= ev.endMs || ev.endMs <= ev.startMs) return ev.end
        val t = ((ms - ev.startMs).toDouble() / (ev.endMs - ev.startMs)).toFloat()
        // Colours are unpacked as 0xRRGGBB; anything above the low 24 bits is dropped, so the
        // returned value never carries an alpha byte.
        val sr = (ev.start shr 16) and 0xFF;  val sg = (ev.start shr 8) and 0xFF;  val sb = ev.start and 0xFF
        val er = (ev.end shr 16) and 0xFF;    val eg = (ev.end shr 8) and 0xFF;    val eb = ev.end and 0xFF
        // Example: start 0xFF0000, end 0x0000FF, t = 0.5 gives r = round(127.5) = 128 and b = 128,
        // so the result is 0x800080.
        val r = Math.round(sr + (er - sr) * t).coerceIn(0, 255)
        val g = Math.round(sg + (eg - sg) * t).coerceIn(0, 255)
        val b = Math.round(sb + (eb - sb) * t).coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or b
    }

    /** 文字事件总跨度 [首个事件 startMs, 最晚 endMs],无事件返回 null;结果按事件数缓存。 */
    fun textEventSpan(): LongArray? {
        if (textEvents.isEmpty()) return null
        // The cached span is reused only while the event count is unchanged; replacing an event in
        // place keeps the count, so only invalidate() forces a recompute.
        textSpanCache?.let { if (textSpanSize == textEvents.size) return it }
        var hi = Long.MIN_VALUE
        for (e in textEvents) { if (e.endMs > hi) hi = e.endMs }
        val r = longArrayOf(textEvents[0].startMs, hi)
        textSpanCache = r; textSpanSize = textEvents.size
        return r
    }

    fun textAt(ms: Long): String {
        if (textEvents.isEmpty()) return lineText
        var ev: TextEvent? = null
        for (e in textEvents) if (e.startMs <= ms && (ev == null || e.startMs >= ev.startMs)) ev = e
        // Before the first event starts, the result is empty text, not lineText.
        if (ev == null) return ""
        if (ms >= ev.endMs) return ev.end
        if (ev.endMs <= ev.startMs) return ev.end
        val t = ((ms - ev.startMs).toDouble() / (ev.endMs - ev.startMs)).toFloat()
        return tweenText(ev.start, ev.end, t)
    }

    private fun tweenText(s: String, e: String, t: Float): String {
        // 去掉 %P% 标记
        val cleanS = if (s.contains("%P%")) s.replace("%P%", "") else s
        val cleanE = if (e.contains("%P%")) e.replace("%P%", "") else e

        if (cleanS.isEmpty() && cleanE.isEmpty()) return ""
        if (cleanE.isEmpty()) { // 消失动画
            val n = cleanS.length
            // Example: "hello" at t = 0.4 keeps round(0.6 * 5) = 3 characters, giving "hel".
            val len = Math.round((1f - t) * n).coerceIn(0, n)
            return cleanS.substring(0, len)
        }
        if (cleanS.isEmpty()) { // 出现动画
            val n = cleanE.length
            val len = Math.round(t * n).coerceIn(0, n)
            return cleanE.substring(0, len)
        }

        // 一方是另一方的前缀时,随 t 逐字增减多出的部分;否则保持原文字
        val n1 = cleanS.length; val n2 = cleanE.length
        // Growing uses floor, so the last added character appears only at t = 1. Example: "ab" to
        // "abcd" at t = 0.5 gives floor(1.0) = 1 extra character, "abc".
        if (cleanE.startsWith(cleanS)) {
            val diff = n2 - n1
            return cleanS + cleanE.substring(n1, Math.floor((diff * t).toDouble()).toInt().coerceIn(0, diff) + n1)
        }
        if (cleanS.startsWith(cleanE)) {
            val diff = n1 - n2
            // Shrinking uses round instead. Example: "abcd" to "ab" at t = 0.5 keeps round(1.0) =
            // 1 extra character, "abc".
            return cleanE + cleanS.substring(n2, Math.round((diff * (1f - t)).toDouble()).toInt().coerceIn(0, diff) + n2)
        }
        // Unrelated strings do not tween; the start text holds until endMs, after which textAt()
        // returns the end text.
        return cleanS
    }

    /**
     * Checks run in priority order: static text first, then a texture, then any non-blank text
     * event; otherwise the line is Normal.
     */
    val kind: LineKind get() {
        if (lineText.isNotEmpty()) return LineKind.Text
        if (texture.isNotEmpty()) return LineKind.Image
        if (textEvents.any { it.start.isNotEmpty() || it.end.isNotEmpty() }) return LineKind.Text
        return LineKind.Normal
    }

    var texture: String = ""
    var texturePath: String = ""
    var scaleX: Float = 1f
    var scaleY: Float = 1f
    var zOrder: Int = 0
    var alpha: Float = 1f
    var fatherId: Int = -1
    var rotWithFather: Boolean = false

    val ctrlYEvents: MutableList<CtrlEvent> = mutableListOf()
    val ctrlPosEvents: MutableList<CtrlEvent> = mutableListOf()
    val ctrlSizeEvents: MutableList<CtrlEvent> = mutableListOf()
    val ctrlAlphaEvents: MutableList<CtrlEvent> = mutableListOf()

    private var ctrlYTrack: ValueTrack? = null
    private var ctrlPosTrack: ValueTrack? = null
    private var ctrlSizeTrack: ValueTrack? = null
    private var ctrlAlphaTrack: ValueTrack? = null

    /**
     * Each control track is built once from its event list and reused until invalidate() drops it.
     */
    fun ctrlYTrack(): ValueTrack? = ctrlYTrack ?: ValueTrack.fromCtrlEvents(ctrlYEvents).also { ctrlYTrack = it }
    fun ctrlPosTrack(): ValueTrack? = ctrlPosTrack ?: ValueTrack.fromCtrlEvents(ctrlPosEvents).also { ctrlPosTrack = it }
    /**
     * Tests only the raw Y control events, so it never builds a track.
     */
    fun hasDistCtrl(): Boolean = ctrlYEvents.isNotEmpty()
    fun ctrlSizeTrack(): ValueTrack? = ctrlSizeTrack ?: ValueTrack.fromCtrlEvents(ctrlSizeEvents).also { ctrlSizeTrack = it }
    fun ctrlAlphaTrack(): ValueTrack? = ctrlAlphaTrack ?: ValueTrack.fromCtrlEvents(ctrlAlphaEvents).also { ctrlAlphaTrack = it }

    val inclineEvents: MutableList<InclineEvent> = mutableListOf()
    private var inclTrack: ValueTrack? = null
    fun inclineAt(now: Long): Float {
        var t = inclTrack
        // The built track is cached; a null track yields 0 and is retried on the next call.
        if (t == null) { t = ValueTrack.fromInclineEvents(inclineEvents); inclTrack = t }
        return t?.valueAt(now.toFloat()) ?: 0f
    }

    var cover: Boolean = false

    /** 清空所有派生缓存(排序帧、速度轨、控制/倾斜轨、最小速度、文字跨度)。 */
    fun invalidate() {
        // Every cache is dropped together; the next query of each kind rebuilds from the current
        // lists and speed.
        kfSorted = null
        track = null
        ctrlYTrack = null
        ctrlPosTrack = null
        ctrlSizeTrack = null
        ctrlAlphaTrack = null
        inclTrack = null
        minSpdCache = null; minSpdSize = -1
        textSpanCache = null; textSpanSize = -1
    }

    /** 按 timeMs 排序的关键帧快照;以 keyframes 数量判断缓存是否仍有效。 */
    private var kfSorted: Array<LineKeyframe>? = null
    fun sortedKeyframes(): Array<LineKeyframe> {
        val valid = kfSorted
        // Validity is judged only by the keyframe count; edits that keep the count rely on
        // invalidate() clearing this array.
        if (valid != null && valid.size == keyframes.size) return valid
        val raw = keyframes.toTypedArray()
        // Arrays.sort on objects is stable, so frames with equal timeMs keep their list order.
        Arrays.sort(raw) { x, y -> x.timeMs.compareTo(y.timeMs) }
        kfSorted = raw
        return raw
    }

    /** 懒建的速度轨(由 keyframes 与基准 speed 构成);invalidate() 时清空。 */
    private var track: SpeedTrack? = null
    /**
     * Built from the unsorted keyframes plus the base speed; a later change to speed takes effect
     * only after invalidate().
     */
    fun speedTrack(): SpeedTrack = track ?: SpeedTrack.build(keyframes, speed).also { track = it }

    /**
     * 基准 speed 与各关键帧速度中大于 0.0001 的有限最小值;NaN/Inf 跳过。
     * 无合法候选返回 1。结果按关键帧数缓存。
     */
    private var minSpdCache: Float? = null
    private var minSpdSize: Int = -1
    fun minPositiveSpeed(): Float {
        minSpdCache?.let { if (minSpdSize == keyframes.size) return it }
        fun ok(s: Float) = s.isFinite() && s > 0.0001f
        var m = if (ok(speed)) speed else Float.MAX_VALUE
        for (k in keyframes) if (ok(k.speed)) m = minOf(m, k.speed)
        // Example: speed 0 with keyframe speeds 2, 0.5 and NaN starts at MAX_VALUE and ends at
        // 0.5; with no valid candidate at all the result becomes 1.
        if (m == Float.MAX_VALUE) m = 1f
        minSpdCache = m; minSpdSize = keyframes.size
        return m
    }

    /** 截至 now 当前生效帧的 timeMs;无 Keyframes 返回 -1,全部帧均 > now 时返回首帧 timeMs。 */
    fun activeKeyframeTimeAt(now: Long): Long {
        val sorted = sortedKeyframes()
        if (sorted.isEmpty()) return -1L
        var bestT = sorted[0].timeMs
        // The frames are sorted, so the scan stops at the first frame later than now.
        for (k in sorted) { if (k.timeMs <= now) bestT = k.timeMs else break }
        return bestT
    }

    /** 委托 speedTrack()。 */
    fun speedAt(now: Long): Float = speedTrack().speedAt(now)

    /** t ≤ 首帧取首帧值、t ≥ 末帧取末帧值、其余在相邻帧间线性插值;无 Keyframes 用静态 alpha。 */
    fun alphaAt(now: Long): Float {
        val kf = sortedKeyframes()
        if (kf.isEmpty()) return alpha
        if (now <= kf[0].timeMs) return kf[0].alpha
        if (now >= kf[kf.size - 1].timeMs) return kf[kf.size - 1].alpha
        // Finds the last frame with timeMs <= now. now lies strictly inside the range here, so
        // bestIdx is below the last index and b is the next frame.
        var lo = 0; var hi = kf.size - 1; var bestIdx = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (kf[mid].timeMs <= now) { bestIdx = mid; lo = mid + 1 } else hi = mid - 1
        }
        val a = kf[bestIdx]
        val b = kf[(bestIdx + 1).coerceAtMost(kf.size - 1)]
        // Two frames sharing a timeMs would give a zero span; flooring it at 1 ms prevents
        // division by zero.
        val total = (b.timeMs - a.timeMs).coerceAtLeast(1L)
        val t = ((now - a.timeMs).toFloat() / total).coerceIn(0f, 1f)
        // Example: frames at 1000 ms (alpha 0) and 3000 ms (alpha 1), now = 1500, gives t = 0.25
        // and alpha 0.25.
        return a.alpha + (b.alpha - a.alpha) * t
    }

    /**
     * 原地写入 scaleX (idx 0) 与 scaleY (idx 1)。
     * 取值规则同 alphaAt;无 Keyframes 用静态值。
     */
    fun scaleAt(now: Long, out: FloatArray) {
        val kf = sortedKeyframes()
        // out must hold at least two entries; it is filled in place so per-frame calls allocate
        // nothing.
        if (kf.isEmpty()) { out[0] = scaleX; out[1] = scaleY; return }
        if (now <= kf[0].timeMs) { out[0] = kf[0].scaleX; out[1] = kf[0].scaleY; return }
        if (now >= kf[kf.size - 1].timeMs) {
            val last = kf[kf.size - 1]; out[0] = last.scaleX; out[1] = last.scaleY; return
        }
        var lo = 0; var hi = kf.size - 1; var bestIdx = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (kf[mid].timeMs <= now) { bestIdx = mid; lo = mid + 1 } else hi = mid - 1
        }
        val a = kf[bestIdx]
        val b = kf[(bestIdx + 1).coerceAtMost(kf.size - 1)]
        val total = (b.timeMs - a.timeMs).coerceAtLeast(1L)
        val t = ((now - a.timeMs).toFloat() / total).coerceIn(0f, 1f)
        out[0] = a.scaleX + (b.scaleX - a.scaleX) * t
        out[1] = a.scaleY + (b.scaleY - a.scaleY) * t
    }

    fun scaleXAt(now: Long): Float {
        val kf = sortedKeyframes()
        // Empty keyframes and times at or before the first frame share one branch; getOrNull falls
        // back to the static scaleX when there are no frames.
        if (kf.isEmpty() || now <= kf[0].timeMs) return kf.getOrNull(0)?.scaleX ?: scaleX
        if (now >= kf[kf.size - 1].timeMs) return kf[kf.size - 1].scaleX
        var lo = 0; var hi = kf.size - 1; var bestIdx = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (kf[mid].timeMs <= now) { bestIdx = mid; lo = mid + 1 } else hi = mid - 1
        }
        val a = kf[bestIdx]
        val b = kf[(bestIdx + 1).coerceAtMost(kf.size - 1)]
        val total = (b.timeMs - a.timeMs).coerceAtLeast(1L)
        val t = ((now - a.timeMs).toFloat() / total).coerceIn(0f, 1f)
        return a.scaleX + (b.scaleX - a.scaleX) * t
    }

    fun scaleYAt(now: Long): Float {
        val kf = sortedKeyframes()
        // Same rules as scaleXAt, applied to the Y axis.
        if (kf.isEmpty() || now <= kf[0].timeMs) return kf.getOrNull(0)?.scaleY ?: scaleY
        if (now >= kf[kf.size - 1].timeMs) return kf[kf.size - 1].scaleY
        var lo = 0; var hi = kf.size - 1; var bestIdx = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (kf[mid].timeMs <= now) { bestIdx = mid; lo = mid + 1 } else hi = mid - 1
        }
        val a = kf[bestIdx]
        val b = kf[(bestIdx + 1).coerceAtMost(kf.size - 1)]
        val total = (b.timeMs - a.timeMs).coerceAtLeast(1L)
        val t = ((now - a.timeMs).toFloat() / total).coerceIn(0f, 1f)
        return a.scaleY + (b.scaleY - a.scaleY) * t
    }

    /** 写入 [moveX, moveY, rotate] 至 out;有 Keyframes 时由 LinePose 插值。 */
    fun poseInto(now: Long, out: FloatArray) {
        val kf = sortedKeyframes()
        if (kf.isEmpty()) { out[0] = moveX; out[1] = moveY; out[2] = rotate; return }
        // out must hold at least three entries; LinePose receives the sorted array, not the raw
        // list.
        LinePose.interpolate(kf, now, out)
    }

    /** 插入/覆盖某时刻的关键帧:缺省字段取该时刻的当前值,speed 经 clampStoreSpeed 处理。 */
    fun putKeyframe(
        t: Long, x: Float, y: Float, r: Float,
        sp: Float = speedAt(t),
        sx: Float = scaleXAt(t),
        sy: Float = scaleYAt(t),
        al: Float = alphaAt(t),
    ) {
        // Default arguments are evaluated before this removal, so an existing frame at t still
        // contributes to the values read for the omitted fields.
        keyframes.removeAll { it.timeMs == t }
        keyframes.add(LineKeyframe(t, x, y, r, clampStoreSpeed(sp), al, sx, sy))
        invalidate()
    }

    /** 写某关键帧的 scale;若该 t 无 KF 返 false。 */
    fun setKeyframeScale(t: Long, sx: Float, sy: Float): Boolean {
        val i = keyframes.indexOfFirst { it.timeMs == t }
        if (i < 0) return false
        // Only the first frame at exactly t is replaced; the copy keeps all other fields of that
        // frame.
        keyframes[i] = keyframes[i].copy(scaleX = sx, scaleY = sy)
        invalidate()
        return true
    }

    /** 写某关键帧 speed(经 clampStoreSpeed);无 KF 返 false。 */
    fun setKeyframeSpeed(t: Long, sp: Float): Boolean {
        val i = keyframes.indexOfFirst { it.timeMs == t }
        if (i < 0) return false
        keyframes[i] = keyframes[i].copy(speed = clampStoreSpeed(sp))
        invalidate()
        return true
    }

    /** 写某关键帧 alpha(钳到 [0,1]);无 KF 返 false。 */
    fun setKeyframeAlpha(t: Long, a: Float): Boolean {
        val i = keyframes.indexOfFirst { it.timeMs == t }
        if (i < 0) return false
        keyframes[i] = keyframes[i].copy(alpha = a.coerceIn(0f, 1f))
        invalidate()
        return true
    }

    /** 调整某关键帧的位移/角度。无 KF 返 false。 */
    fun setKeyframePose(t: Long, x: Float, y: Float, r: Float): Boolean {
        val i = keyframes.indexOfFirst { it.timeMs == t }
        if (i < 0) return false
        keyframes[i] = keyframes[i].copy(moveX = x, moveY = y, rotate = r)
        invalidate()
        return true
    }

    /**
     * Only an exact time match is removed, and only the first one found.
     */
    fun removeKeyframeAt(t: Long): Boolean {
        val i = keyframes.indexOfFirst { it.timeMs == t }
        if (i < 0) return false
        keyframes.removeAt(i)
        invalidate()
        return true
    }

    /** 撤销快照:数值字段 + 各列表的浅拷贝。 */
    fun snapshot() = UndoEntry.LineSnap(
        id,
        posPct,
        moveX,
        moveY,
        rotate,
        clampStoreSpeed(speed),
        name,
        ArrayList(keyframes),
        fatherId,
        rotWithFather,
        ArrayList(ctrlYEvents),
        ArrayList(ctrlPosEvents),
        ArrayList(ctrlSizeEvents),
        ArrayList(ctrlAlphaEvents),
        ArrayList(inclineEvents),
        texture,
        lineText,
        scaleX,
        scaleY,
        zOrder,
        alpha,
        ArrayList(textEvents),
        textEnterFx,
        textExitFx,
        textEnterMs,
        textExitMs,
        ArrayList(colorEvents),
        cover,
    )

    /**
     * Lists are cleared and refilled rather than reassigned, so anyone holding these list objects
     * sees the restored contents; id is never changed.
     */
    fun restore(s: UndoEntry.LineSnap) {
        posPct = s.posPct
        moveX = s.moveX
        moveY = s.moveY
        rotate = s.rotate
        // The speed is taken as stored, and snapshot() has already passed it through
        // clampStoreSpeed.
        speed = s.speed
        name = s.name
        keyframes.clear()
        keyframes.addAll(s.keyframes)
        fatherId = s.fatherId
        rotWithFather = s.rotWithFather
        ctrlYEvents.clear()
        ctrlYEvents.addAll(s.ctrlY)
        ctrlPosEvents.clear()
        ctrlPosEvents.addAll(s.ctrlPos)
        ctrlSizeEvents.clear()
        ctrlSizeEvents.addAll(s.ctrlSize)
        ctrlAlphaEvents.clear()
        ctrlAlphaEvents.addAll(s.ctrlAlpha)
        inclineEvents.clear()
        inclineEvents.addAll(s.incline)
        texture = s.texture
        lineText = s.lineText
        scaleX = s.scaleX
        scaleY = s.scaleY
        zOrder = s.zOrder
        alpha = s.alpha
        textEvents.clear()
        textEvents.addAll(s.text)
        textEnterFx = s.textEnterFx
        textExitFx = s.textExitFx
        textEnterMs = s.textEnterMs
        textExitMs = s.textExitMs
        colorEvents.clear()
        colorEvents.addAll(s.colorEvents)
        cover = s.cover
        // Runs last because the restored lists may have the same sizes as before, which the
        // count-keyed caches would otherwise treat as still valid.
        invalidate()
    }
}
