/*
 * Custom View drawing an HSV hue ring with a disc in the middle showing the current color. The
 * ring is rendered once into a square bitmap sized to the view's shorter side and reused until
 * that size changes. A touch on the ring sets hue from its angle and saturation from its radius,
 * keeps the stored value, rebuilds color, and calls onColorChanged. setHsv sets all three
 * components from outside; assigning color directly only changes the disc and leaves the knob
 * where it is.
 */
package com.braverix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/**
 * HSV 색상 휠.
 * - 외곽 링: 각도로 hue, 반경으로 채도(내경=0, 외경=1)를 고른다.
 * - 중앙 원: 현재 색을 표시한다.
 */
class ColorWheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * Setting this does not update hue, sat or value, so the next touch rebuilds color from the
     * old stored value component.
     */
    var color: Int = 0xFFFFFFFF.toInt()
        set(v) { field = v; invalidate() }

    var onColorChanged: ((Int) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ringRect = RectF()

    private var hue = 0f   // 0..360
    private var sat = 1f   // 0..1
    private var value = 1f // 0..1

    /**
     * This holds the cached ring bitmap, and ringPx is the side length it was drawn for.
     */
    private var ringBmp: Bitmap? = null
    private var ringPx = 0

    /** 외부에서 hue/sat/value 를 직접 설정 */
    fun setHsv(h: Float, s: Float, v: Float) {
        // Hue is clamped rather than wrapped, so 360 and 0 both place the knob at the same angle.
        hue = h.coerceIn(0f, 360f)
        sat = s.coerceIn(0f, 1f)
        value = v.coerceIn(0f, 1f)
        color = Color.HSVToColor(floatArrayOf(hue, sat, value))
        invalidate()
    }

    /**
     * The bitmap is rebuilt only when the size changes, and the old one is recycled first.
     * Example: size 200 gives outer 94, inner 52.64 and stroke 41.36. The arc rectangle is inset
     * by half the stroke so the stroke covers exactly inner to outer.
     */
    private fun ensureRing(size: Int) {
        val existing = ringBmp
        if (existing != null && ringPx == size) return
        existing?.recycle()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = size / 2f
        val cy = size / 2f
        val outer = size / 2f - 6f
        // 내경: 외경의 56%
        val inner = outer * 0.56f
        val strokeW = (outer - inner).coerceAtLeast(2f)
        // draw the ring in 2-degree steps; each arc sweeps 2.6 degrees so neighbours overlap
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeW
        var deg = 0
        while (deg < 360) {
            paint.color = Color.HSVToColor(floatArrayOf(deg.toFloat(), 1f, 1f))
            ringRect.set(cx - outer + strokeW / 2, cy - outer + strokeW / 2,
                cx + outer - strokeW / 2, cy + outer - strokeW / 2)
            // Arcs start at 3 o'clock and run clockwise, the same convention the knob and the
            // touch angle use, so hue positions line up.
            c.drawArc(ringRect, deg.toFloat(), 2.6f, false, paint)
            deg += 2
        }
        ringBmp = bmp
        ringPx = size
    }

    override fun onDraw(c: Canvas) {
        val size = min(width, height)
        // Views this small would give a ring with no usable width, so nothing is drawn.
        if (size <= 8) return
        ensureRing(size)
        val bmp = ringBmp ?: return
        // The bitmap is centered in a non-square view so it shares the center (cx, cy) used for
        // the disc, knob and touch math.
        val ox = (width - size) / 2f
        val oy = (height - size) / 2f
        c.drawBitmap(bmp, ox, oy, null)

        val cx = width / 2f
        val cy = height / 2f
        val outer = size / 2f - 6f
        val inner = outer * 0.56f
        // center disc filled with the current color
        centerPaint.style = Paint.Style.FILL
        centerPaint.color = color
        // The disc is 4 px smaller than the ring's inner radius, leaving a visible gap.
        c.drawCircle(cx, cy, inner - 4f, centerPaint)
        // faint outline
        centerPaint.style = Paint.Style.STROKE
        centerPaint.strokeWidth = 3f
        centerPaint.color = 0x55FFFFFF
        c.drawCircle(cx, cy, inner - 4f, centerPaint)
        // 색상 노브: 링 중간 반경의 hue 위치에 표시
        val rad = Math.toRadians(hue.toDouble())
        val mid = (outer + inner) / 2f
        val nx = cx + (kotlin.math.cos(rad) * mid).toFloat()
        val ny = cy + (kotlin.math.sin(rad) * mid).toFloat()
        centerPaint.strokeWidth = 3f
        centerPaint.color = 0xFFFFFFFF.toInt()
        c.drawCircle(nx, ny, 10f, centerPaint)
        centerPaint.strokeWidth = 1.5f
        centerPaint.color = 0x99000000.toInt()
        c.drawCircle(nx, ny, 12f, centerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val cx = width / 2f
                val cy = height / 2f
                val dx = event.x - cx
                val dy = event.y - cy
                val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                val outer = min(width, height) / 2f - 6f
                val inner = outer * 0.56f
                // Touches between 85% of the inner radius and the inner edge still count and clamp
                // to saturation 0.
                if (dist < inner * 0.85f) return true // ignore touches on the center disc
                // With screen y pointing down, atan2 gives a clockwise angle in −180..180; for
                // example, a touch straight below the center gives 90°.
                var h = Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())).toFloat()
                if (h < 0f) h += 360f
                hue = h
                // 반경에 따라 채도: 내경=0, 외경=1
                sat = ((dist - inner) / (outer - inner)).coerceIn(0f, 1f)
                // Near the inner edge, saturation snaps to exactly 0 so a pure gray is easy to
                // hit.
                if (sat <= 0.02f) sat = 0f
                color = Color.HSVToColor(floatArrayOf(hue, sat, value))
                onColorChanged?.invoke(color)
                invalidate()
                return true
            }
        }
        return true
    }
}
