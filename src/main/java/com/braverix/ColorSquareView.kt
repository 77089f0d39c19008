/*
 * Custom View that draws a saturation-by-brightness square for the current hue and lets a touch
 * pick a point on it. onDraw stacks three full-size rectangles: a solid pure-hue fill, a
 * horizontal white-to-transparent gradient, and a vertical transparent-to-black gradient. It then
 * draws a ring marker at (sat, 1 − value). Touch down or move sets sat and value from the finger
 * position and reports the resulting color through onColorChanged. hue is set from outside, and
 * each of the three setters triggers a redraw.
 */
package com.braverix

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * HSV 의 채도(가로) x 명도(세로) 를 다루는 정사각 색상 선택 사각형.
 */
class ColorSquareView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    var hue: Float = 0f
        set(v) {
            field = v; invalidate()
        }
    var sat: Float = 1f
        set(v) {
            field = v; invalidate()
        }
    var value: Float = 1f
        set(v) {
            field = v; invalidate()
        }
    var onColorChanged: ((Int) -> Unit)? = null

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val satPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val valPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * These record the size and hue the cached gradients were built for; the initial −1 and NaN
     * never match, so the first onDraw always builds both shaders.
     */
    private var valShaderWidth = -1f
    private var valShaderHeight = -1f
    private var satShaderWidth = -1f
    private var satShaderHeight = -1f
    private var satShaderHue = Float.NaN

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        // base = pure hue at full sat+value
        val hsvBase = floatArrayOf(hue, 1f, 1f)
        basePaint.shader = null
        basePaint.color = Color.HSVToColor(hsvBase)
        c.drawRect(0f, 0f, w, h, basePaint)
        // white on the left -> transparent on the right: saturation axis
        if (w != satShaderWidth || h != satShaderHeight || hue != satShaderHue) {
            satPaint.shader = LinearGradient(
                0f, 0f, w, 0f,
                Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP,
            )
            satShaderWidth = w
            satShaderHeight = h
            satShaderHue = hue
        }
        c.drawRect(0f, 0f, w, h, satPaint)
        // transparent -> black at the bottom: brightness axis
        if (w != valShaderWidth || h != valShaderHeight) {
            valPaint.shader = LinearGradient(
                0f, 0f, 0f, h,
                0x00000000, 0xFF000000.toInt(), Shader.TileMode.CLAMP,
            )
            valShaderWidth = w
            valShaderHeight = h
        }
        c.drawRect(0f, 0f, w, h, valPaint)
        // marker: white ring with a thin dark outline so it stays visible on any color
        val mx = sat.coerceIn(0f, 1f) * w
        val my = (1f - value.coerceIn(0f, 1f)) * h
        // The radius scales with the shorter side: 200 px gives 6 + 8 = 14 px.
        val r = 6f + (w.coerceAtMost(h)) * 0.04f
        markPaint.style = Paint.Style.STROKE
        markPaint.strokeWidth = 3f
        markPaint.color = Color.WHITE
        c.drawCircle(mx, my, r, markPaint)
        markPaint.strokeWidth = 1.5f
        markPaint.color = 0x99000000.toInt()
        c.drawCircle(mx, my, r + 1.5f, markPaint)
        // reset style for subsequent draw calls
        markPaint.style = Paint.Style.FILL
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // coerceAtLeast(1) avoids dividing by a zero size before layout; a drag past the
                // edge, e.g. x = 300 in width 200, clamps to sat 1.
                sat = (event.x / width.coerceAtLeast(1)).coerceIn(0f, 1f)
                value = (1f - event.y / height.coerceAtLeast(1)).coerceIn(0f, 1f)
                // The reported color combines the externally set hue with the new sat and value.
                onColorChanged?.invoke(Color.HSVToColor(floatArrayOf(hue, sat, value)))
                invalidate()
                return true
            }
        }
        // Returning true for every action keeps the gesture stream coming after ACTION_DOWN; UP
        // and CANCEL change nothing.
        return true
    }
}
