/*
 * Draws a timing calibration screen: a dark background, a judgment line at 72% of the height, hit
 * effect sprite animations, a fading flash band, and a tap texture that falls onto the line once
 * per cycle. The caller sets running, firstDipAt, audioLagMs and optionally mediaPosProvider;
 * spawnHitFx and flashNow only store timestamps that onDraw later turns into animation progress.
 * Every onDraw schedules another frame, so the view redraws continuously.
 */
package com.braverix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * 延迟校准画面:
 * - 中央落体 click.png 圆头,按 CYCLE_MS 周期循环
 * - 判定线处 hit_fx.png 8×7=56帧 按时间 HIT_FX_DUR 单次播完
 * - 判定线闪光作为"踩点"附加反馈
 */
class CalibView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    var running = false
    var firstDipAt = 0L      // 首脉冲基准时刻
    var audioLagMs = 0L      // 音视频端到端补偿
    var mediaPosProvider: (() -> Int)? = null  // 优先读媒体播放位置;null 则按 elapsedRealtime 推算

    private val linePaint = Paint().apply { color = 0xFFFFFFFF.toInt(); strokeWidth = 6f; isAntiAlias = true }
    private val lanePaint  = Paint().apply { color = 0x55FFFFFF.toInt(); isAntiAlias = true }
    private val flashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val texPaint  = Paint(Paint.FILTER_BITMAP_FLAG).apply { isAntiAlias = true }
    var judgeLineY = 0f
        private set

    /**
     * Null when the asset cannot be opened or decoded; drawing then silently skips the tap
     * texture.
     */
    private val tapBmp: Bitmap? = try { ctx.assets.open("notes/click.png").use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
    // 打击特效序列帧 8×7=56帧,按时间单次播完
    private val hitFxBmp: Bitmap? = try { ctx.assets.open("notes/hit_fx.png").use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
    private class HitFx(val x: Float, val y: Float, val at: Long)
    private val hitFxList = ArrayList<HitFx>()
    private val HIT_FX_COLS = 8; private val HIT_FX_ROWS = 7; private val HIT_FX_DUR = 460L

    fun spawnHitFx(x: Float, y: Float) {
        // Drops the oldest effect once more than ten are queued, so the list holds at most eleven.
        if (hitFxList.size > 10) hitFxList.removeAt(0)
        hitFxList.add(HitFx(x, y, SystemClock.elapsedRealtime()))
    }
    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun drawTapTex(canvas: Canvas, cx: Float, cy: Float, targetW: Float, alpha: Int) {
        val b = tapBmp ?: return
        // Keeps the bitmap's aspect ratio: the height scales by the same factor as targetW /
        // width.
        val tH = b.height * targetW / b.width
        texPaint.alpha = alpha.coerceIn(0, 255)
        canvas.drawBitmap(b, null,
            android.graphics.RectF(cx - targetW/2f, cy - tH/2f, cx + targetW/2f, cy + tH/2f), texPaint)
    }

    private var flashAt = 0L

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Stays 0 until the first layout, so the line is drawn at the top before that.
        judgeLineY = h * 0.72f
    }

    fun flashNow() { flashAt = SystemClock.elapsedRealtime(); invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        canvas.drawColor(Color.parseColor("#0B0E15"))
        canvas.drawLine(0f, judgeLineY, w, judgeLineY, linePaint)

        // HIT特效:按经过时间逐帧播放 hit_fx.png 一次
        hitFxBmp?.let { tex ->
            if (hitFxList.isNotEmpty()) {
                val cW = tex.width / HIT_FX_COLS; val cH = tex.height / HIT_FX_ROWS
                val total = HIT_FX_COLS * HIT_FX_ROWS
                val dst = dp(150f) * 0.9f
                val now = SystemClock.elapsedRealtime()
                val it = hitFxList.iterator()
                while (it.hasNext()) {
                    val fx = it.next(); val t = now - fx.at
                    // Expired effects are removed here, which is what keeps hitFxList short
                    // between spawns.
                    if (t > HIT_FX_DUR) { it.remove(); continue }
                    if (t < 0) continue
                    // 帧:progress×total,末帧安全(1.0×→total-1)
                    val idx = (t * total / HIT_FX_DUR).toInt().coerceIn(0, total - 1)
                    val col = idx % HIT_FX_COLS; val row = idx / HIT_FX_COLS
                    texPaint.alpha = 255
                    val src = Rect(col*cW, row*cH, (col+1)*cW, (row+1)*cH)
                    val half = dst/2
                    canvas.drawBitmap(tex, src, android.graphics.RectF(
                        fx.x - half, fx.y - half, fx.x + half, fx.y + half), texPaint)
                }
            }
        }

        // 判定线闪光(点击反馈)
        val fa = (SystemClock.elapsedRealtime() - flashAt)
        // flashAt of 0 means no flash has been triggered yet.
        if (flashAt > 0 && fa < 260) {
            // Alpha fades linearly from 110 to 0 over 260 ms; at fa = 130 the top byte is 55.
            flashPaint.color = (((1f - fa / 260f) * 110).toInt() shl 24) or 0x00E5FF
            canvas.drawRect(0f, judgeLineY - dp(10f), w, judgeLineY + dp(10f), flashPaint)
        }

        if (running && firstDipAt > 0L) {
            // Without a provider, the clock reads DIP_OFFSET_MS (1600) at firstDipAt, which
            // matches the first dip of cycle 0.
            val now = mediaPosProvider?.invoke()?.toLong()
                ?: (SystemClock.elapsedRealtime() - firstDipAt + DIP_OFFSET_MS)
            val tNow = now - audioLagMs                 // 补偿音频延迟后的谱时
            val travel = h * 0.55f
            val vFall = travel / FALL_MS
            // 谱时按 CYCLE_MS 周期循环,绘制当前及前后各一个周期
            val cBase = (tNow - DIP_OFFSET_MS).floorDiv(CYCLE_MS)
            for (c in (cBase - 1)..(cBase + 1)) {
                val dip1 = c * CYCLE_MS + DIP_OFFSET_MS
                // 每周期 5 拍,仅最后一拍绘制 tap;过线后 150ms 内淡出
                for (s in 0 until 5) {
                    // dt is the time left until beat s reaches the line; beat s lands at dip1 − (4
                    // − s) × 400. For example, tNow = 1300 and s = 4 in cycle 0 gives dt = 300.
                    val dt = (dip1 - (4 - s) * BEAT_MS - tNow).toFloat()
                    if (dt < -150f || dt > 960f) continue
                    // Moves up by dt × (0.55h / 900) above the line.
                    val y1 = judgeLineY - dt * vFall
                    if (y1 < -dp(40f) || y1 > judgeLineY + dp(30f)) continue
                    // At dt = −75 the alpha factor is 0.5.
                    val inA = if (dt < 0f) ((1f - (-dt / 150f)).coerceIn(0f, 1f)) else 1f
                    if (s == 4) {
                        drawTapTex(canvas, w / 2f, y1, 0.1317f * w, (inA * 255).toInt())
                    }
                }
            }
            lanePaint.color = 0x55FFFFFF.toInt()
            canvas.drawCircle(0f, judgeLineY, dp(3f), lanePaint)   // 判定线两端标记
            canvas.drawCircle(w, judgeLineY, dp(3f), lanePaint)
            // Both branches request the next frame, so flashes and hit effects keep animating even
            // when running is false.
            postInvalidateOnAnimation()
        } else {
            postInvalidateOnAnimation()
        }
    }

    companion object {
        const val BEAT_MS = 400L          // 脉冲节拍
        const val DIP_OFFSET_MS = 1600L   // 周期内脉冲起点偏移
        const val CYCLE_MS = 2000L        // 节拍循环周期
        const val FALL_MS = 900L          // 落体时长(行程 = 高度 × 0.55)
    }
}
