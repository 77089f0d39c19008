/*
 * Draws a dashed white outline around either a tracked view or a fixed screen rectangle. focus,
 * focusRect and clear switch between these two targets, which are mutually exclusive, and set
 * visibility to match. onDraw converts screen coordinates to its own by subtracting the overlay's
 * screen position. While showing, it schedules a new frame each time so the box follows targets
 * that move or animate.
 */
package com.braverix

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * キーボード/コントローラーの「今フォーカス中」の対象に白点線枠を描く透明オーバーレイ。
 * 対象 v を focus() で渡し、画面座標に追従して白点線で囲む。
 */
class KeyboardFocusOverlay(ctx: Context) : View(ctx) {

    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE
        strokeWidth = 2f
        pathEffect = DashPathEffect(floatArrayOf(9f, 6f), 0f)
    }
    private var target: View? = null
    /** view なしで囲む範囲(画面上の矩形) */
    private var targetRect: RectF? = null
    /**
     * These reused location buffers for the target and the overlay avoid allocating arrays every
     * frame.
     */
    private val tl = IntArray(2); private val ol = IntArray(2)

    /**
     * The overlay is not clickable or focusable, so it never takes touches or focus from the
     * controls it outlines.
     */
    init { visibility = GONE; isClickable = false; isFocusable = false }

    fun focus(v: View?) { target = v; targetRect = null; visibility = if (v == null) GONE else VISIBLE; if (v != null) invalidate() }

    /** 画面上の矩形を囲む。null を渡すと消す */
    fun focusRect(r: RectF?) { target = null; targetRect = r; visibility = if (r == null) GONE else VISIBLE; if (r != null) invalidate() }
    fun clear() { target = null; targetRect = null; visibility = GONE }
    val isShowing get() = visibility == VISIBLE && (target != null || targetRect != null)

    override fun onDraw(canvas: Canvas) {
        if (!isShowing) return
        val r = targetRect
        if (r != null) {
            getLocationOnScreen(ol)
            // Insetting by 1 px on each side keeps the 2 px stroke inside the target's bounds.
            canvas.drawRect(r.left - ol[0] + 1f, r.top - ol[1] + 1f, r.right - ol[0] - 1f, r.bottom - ol[1] - 1f, boxPaint)
        } else {
            val t = target ?: return
            // Returning here also skips the per-frame redraw request at the end of onDraw.
            if (!t.isAttachedToWindow || t.visibility != VISIBLE) return
            val w = if (t.width > 0) t.width else t.measuredWidth
            val h = if (t.height > 0) t.height else t.measuredHeight
            if (w <= 0 || h <= 0) return
            t.getLocationOnScreen(tl); getLocationOnScreen(ol)
            val x = (tl[0] - ol[0]).toFloat(); val y = (tl[1] - ol[1]).toFloat()
            canvas.drawRect(x + 1f, y + 1f, x + w - 1f, y + h - 1f, boxPaint)
        }
        // 対象の移動に追従するよう、表示中は毎フレーム再描画する
        if (isShowing) postInvalidateOnAnimation()
    }
}
