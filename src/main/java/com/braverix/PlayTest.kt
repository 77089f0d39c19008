/*
 * The play-test on a RecordView in play mode. draw paints the chart as the game shows it: the
 * blurred background, the video backgrounds (one VideoFrameLoader each), the noise areas that
 * NoiseBudget keeps, the lines with their notes in the active resource pack's sprites, and the
 * pack's hit effects, all through PezEffectRenderer while an effect of extra.json is active. Touches
 * are judged against the notes; a finger that lands on an active noise area is jammed
 * (NoiseRuntime.updateFinger) and judges nothing until it lifts.
 */
package com.braverix

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.SoundPool
import android.view.MotionEvent
import java.io.File
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class PlayTest(private val v: RecordView) {

    init {
        v.play = this
        v.playMode = true
    }

    private class Hit(val x: Float, val y: Float, val ms: Long)

    /** 每个音符的判定：0 未判、1 完美、2 好、3 漏。 */
    private var state = IntArray(0)
    /** 音符下标按开始时间排序。 */
    private var order = IntArray(0)
    var perfect = 0; private set
    var good = 0; private set
    var miss = 0; private set
    var combo = 0; private set
    var maxCombo = 0; private set
    /** 要判定的音符数（不含假音符）。 */
    var total = 0; private set
    private var lastMs = 0L

    /** 模糊后的曲绘，画在最底层。 */
    var bg: Bitmap? = null

    private val fx = PezEffectRenderer()
    private var loaders: List<Pair<VideoBg, VideoFrameLoader>> = emptyList()
    private var pack: ResPack? = null
    private var sprites = arrayOfNulls<Bitmap>(8)
    private var hitSheet: Bitmap? = null
    private var sounds: SoundPool? = null
    private var soundIds = IntArray(4)
    private val hits = ArrayList<Hit>()
    /** 按下且未被噪点占住的手指：id → 屏幕坐标。 */
    private val fingers = HashMap<Int, FloatArray>()
    private var jamUntil = Long.MIN_VALUE

    private val at = FloatArray(3)
    private val rect = RectF()
    private val src = Rect()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sprite = Paint(Paint.FILTER_BITMAP_FLAG)
    private val hud = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /** 开局：清判定，按画布上的谱面准备特效、视频与当前资源包。 */
    fun start(segs: List<BpmSegment>) {
        release()
        val n = v.notes.size
        state = IntArray(n)
        order = IntArray(n) { it }.also { NoteFrustum.sortIdxByStart(it, v.notes) }
        perfect = 0; good = 0; miss = 0; combo = 0; maxCombo = 0
        total = v.notes.count { !it.fake }
        lastMs = v.notes.maxOfOrNull { it.endMs } ?: 0L
        hits.clear(); fingers.clear()
        fx.update(v.extraEffects, segs, v.bpm)
        loaders = v.videos.filter { it.localPath.isNotEmpty() }
            .map { vb -> vb to VideoFrameLoader(vb.localPath).also { it.onFrame = { v.postInvalidate() } } }
        loadPack()
    }

    /** 当前资源包（未选用时是落盘的内置包）的音符图、打击特效图与音效。 */
    private fun loadPack() {
        val p = ResPackStore.active(v.context) ?: File(v.context.cacheDir, "respack_builtin").let { dir ->
            if (!ResPack.isValid(dir)) ResPackStore.materializeBuiltin(v.context, dir)
            ResPack(dir)
        }
        pack = p
        fun png(name: String) = File(p.dir, name).takeIf { it.isFile }?.inputStream()?.use { BitmapFactory.decodeStream(it) }
        sprites = Array(8) { png(ResPack.NOTE_FILES[it]) }
        hitSheet = png("hit_fx.png")
        val sp = SoundPool.Builder().setMaxStreams(8).build()
        soundIds = IntArray(4) { k -> p.sfx(SFX[k])?.let { sp.load(it.path, 1) } ?: 0 }
        sounds = sp
    }

    fun release() {
        fx.release()
        for ((_, l) in loaders) l.close()
        loaders = emptyList()
        sounds?.release()
        sounds = null
    }

    /** 分数：90 万按准度（好计 0.65），10 万按最高连击。 */
    fun score(): Int = if (total == 0) 0
        else Math.round(900_000.0 * (perfect + good * 0.65) / total + 100_000.0 * maxCombo / total).toInt()

    /** 所有音符都已判定，且最后一个音符已过去。 */
    fun done(now: Long): Boolean = now > lastMs + 600 && v.notes.indices.all { v.notes[it].fake || state[it] != 0 }

    /** 已判定、不再画的音符（长条画到结束）。 */
    fun gone(ni: Int): Boolean = state.getOrElse(ni) { 0 } != 0 && v.notes[ni].type != 2

    /** 每帧：拖键与滑键由按住的手指接住，过了判定窗的记漏。 */
    fun sweep(now: Long) {
        for (i in order) {
            val n = v.notes[i]
            if (n.startMs > now) break
            if (n.fake || state[i] != 0) continue
            if ((n.type == 3 || n.type == 4) && fingers.values.any { under(n, it[0], it[1], now) }) judge(i, 1, now)
            else if (now - n.startMs > GOOD_MS) { state[i] = 3; miss++; combo = 0 }
        }
    }

    fun onTouch(ev: MotionEvent): Boolean {
        val now = v.nowMs
        val i = ev.actionIndex
        val id = ev.getPointerId(i)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = ev.getX(i); val y = ev.getY(i)
                if (updateJam(id, true, x, y, now)) return true
                fingers[id] = floatArrayOf(x, y)
                tap(x, y, now)
            }
            MotionEvent.ACTION_MOVE -> for (k in 0 until ev.pointerCount) {
                val pid = ev.getPointerId(k)
                val f = fingers[pid] ?: continue
                f[0] = ev.getX(k); f[1] = ev.getY(k)
                if (updateJam(pid, true, f[0], f[1], now)) fingers.remove(pid)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> { updateJam(id, false, 0f, 0f, now); fingers.remove(id) }
            MotionEvent.ACTION_CANCEL -> { v.noiseRuntime.clear(); fingers.clear() }
        }
        return true
    }

    /** 手指落在激活的噪点上即被占住（true）。 */
    private fun updateJam(id: Int, down: Boolean, x: Float, y: Float, now: Long): Boolean {
        val s = v.stageScale
        return v.noiseRuntime.updateFinger(id, down, x, y, now.toDouble(), 1350f * s, 900f * s, v.width.toFloat(), v.height.toFloat())
    }

    /** 按下：取判定窗内离现在最近、位置对得上的未判音符。 */
    private fun tap(px: Float, py: Float, now: Long) {
        var best = -1
        var bestDt = GOOD_MS + 1
        for (i in order) {
            val n = v.notes[i]
            if (n.startMs > now + GOOD_MS) break
            val dt = abs(n.startMs - now)
            if (n.fake || state[i] != 0 || dt >= bestDt || !under(n, px, py, now)) continue
            best = i; bestDt = dt
        }
        if (best >= 0) judge(best, if (bestDt <= PERFECT_MS) 1 else 2, now)
    }

    /** 屏幕点沿音符所在线的位置是否落在音符的判定宽度内。 */
    private fun under(n: RecordedNote, px: Float, py: Float, now: Long): Boolean {
        val l = v.lines.firstOrNull { it.id == n.lineId } ?: return false
        v.linePose(l, now, at)
        val r = Math.toRadians(at[2].toDouble())
        val along = (px - at[0]) * cos(r) + (py - at[1]) * sin(r)
        return abs(along - n.posX * 675f * v.stageScale) <= 120f * v.stageScale * n.size * n.judgeArea
    }

    private fun judge(i: Int, grade: Int, now: Long) {
        state[i] = grade
        if (grade == 1) perfect++ else good++
        combo++
        maxCombo = max(maxCombo, combo)
        val n = v.notes[i]
        val sid = soundIds[(n.type - 1).coerceIn(0, 3)]
        if (sid != 0) sounds?.play(sid, 1f, 1f, 1, 0, 1f)
        val l = v.lines.firstOrNull { it.id == n.lineId } ?: return
        v.linePose(l, now, at)
        val r = Math.toRadians(at[2].toDouble())
        val d = n.posX * 675f * v.stageScale
        hits.add(Hit(at[0] + d * cos(r).toFloat(), at[1] + d * sin(r).toFloat(), now))
    }

    /** 试玩画面；有激活的特效时整幅场景先画进 PezEffectRenderer 的缓冲。 */
    fun draw(out: Canvas) {
        val now = v.nowMs
        val c = if (fx.hasActive(now)) fx.begin(v.width, v.height) else out
        c.drawColor(Color.BLACK)
        bg?.let { fill(c, it, VideoBg.SCALE_CROP, null); c.drawColor(0x99000000.toInt()) }
        for ((vb, ld) in loaders) {
            if (now < vb.startMs) continue
            ld.request(now - vb.startMs)
            val b = ld.bitmap ?: continue
            paint.alpha = (255 * vb.alpha).toInt().coerceIn(0, 255)
            fill(c, b, vb.scaleMode, paint)
            c.drawColor((255 * vb.dim).toInt().coerceIn(0, 255) shl 24)
        }
        drawNoise(c, now)
        val hints = NoteAlgos.doubleHints(order, order.size, now, now + 6000L, 1L, { v.notes[it].startMs }, { state[it] != 0 })
        for (l in v.lines) v.drawLine(c, l, false, now, hints)
        drawHits(c, now)
        if (c !== out) fx.end(out, now)
        val dp = v.resources.displayMetrics.density
        hud.textSize = 16f * dp
        hud.textAlign = Paint.Align.RIGHT
        out.drawText(score().toString().padStart(7, '0'), v.width - 8f * dp, 22f * dp, hud)
        hud.textAlign = Paint.Align.CENTER
        if (combo >= 3) out.drawText("$combo COMBO", v.width / 2f, 22f * dp, hud)
        if (now < jamUntil) out.drawColor(0x33FF5252)
    }

    /** 画 NoiseBudget 留下的噪点块；本帧新占住的手指让画面闪一下红。 */
    private fun drawNoise(c: Canvas, now: Long) {
        val rt = v.noiseRuntime
        if (rt.newJams > 0) jamUntil = now + 200
        rt.beginFrame()
        val s = v.stageScale
        val w = v.width.toFloat(); val h = v.height.toFloat()
        val smps = rt.areas.mapNotNull { rt.sample(it, now.toDouble(), 1350f * s, 900f * s, w, h) }
        val keep = NoiseBudget.limit(smps.map { floatArrayOf(it.xs.min(), it.ys.min(), it.xs.max(), it.ys.max()) },
            w, h, MAX_BLOCKS, MAX_COVER)
        for (smp in smps.take(keep)) v.fillNoise(c, smp, 0x40, 0x90)
    }

    /** 音符图（多押时用 _mh 图）；长条的图拉满 yA..yB，头不再另画。没有图时返回 false，照常画方块。 */
    fun drawNote(c: Canvas, n: RecordedNote, mh: Boolean, x: Float, yA: Float, yB: Float, w: Float): Boolean {
        val b = sprites[(n.type - 1).coerceIn(0, 3) + if (mh) 4 else 0] ?: return false
        if (n.type == 2 && yA == yB) return true
        val hh = if (n.type == 2) 0f else w * b.height / b.width / 2f
        rect.set(x - w / 2f, min(yA, yB) - hh, x + w / 2f, max(yA, yB) + hh)
        sprite.alpha = (255 * n.alpha).toInt().coerceIn(0, 255)
        c.drawBitmap(b, null, rect, sprite)
        return true
    }

    /** 打击特效：hit_fx.png 按 hitFx 的列×行切帧，在 hitFxDuration 内播完。 */
    private fun drawHits(c: Canvas, now: Long) {
        val sheet = hitSheet ?: return
        val p = pack ?: return
        val frames = p.hitFxCols * p.hitFxRows
        if (frames <= 0 || p.hitFxDurationMs <= 0) return
        hits.removeAll { now - it.ms !in 0 until p.hitFxDurationMs }
        val fw = sheet.width / p.hitFxCols; val fh = sheet.height / p.hitFxRows
        val half = 100f * v.stageScale * p.hitFxScale
        sprite.alpha = 255
        for (hit in hits) {
            val f = ((now - hit.ms) * frames / p.hitFxDurationMs).toInt()
            src.set(f % p.hitFxCols * fw, f / p.hitFxCols * fh, f % p.hitFxCols * fw + fw, f / p.hitFxCols * fh + fh)
            rect.set(hit.x - half, hit.y - half, hit.x + half, hit.y + half)
            c.drawBitmap(sheet, src, rect, sprite)
        }
    }

    /** 按 VideoBg 的缩放方式把图铺进画布：裁剪、完整或拉伸。 */
    private fun fill(c: Canvas, b: Bitmap, mode: Int, p: Paint?) {
        val vw = v.width.toFloat(); val vh = v.height.toFloat()
        val k = if (mode == VideoBg.SCALE_INSIDE) min(vw / b.width, vh / b.height) else max(vw / b.width, vh / b.height)
        val bw = if (mode == VideoBg.SCALE_FIT) vw else b.width * k
        val bh = if (mode == VideoBg.SCALE_FIT) vh else b.height * k
        rect.set((vw - bw) / 2f, (vh - bh) / 2f, (vw + bw) / 2f, (vh + bh) / 2f)
        c.drawBitmap(b, null, rect, p)
    }

    companion object {
        const val PERFECT_MS = 80L
        const val GOOD_MS = 160L
        const val MAX_BLOCKS = 48
        const val MAX_COVER = 0.6f
        /** 音符类型 1..4 的音效名。 */
        val SFX = arrayOf("click", "hold", "flick", "drag")
    }
}
