/*
 * Supports spatial arrow-key navigation. collect walks a view tree for clickable targets, rects
 * maps them to screen rectangles, and nearest picks the rectangle to move to for a direction from
 * dirOf. isEnter and swipeOf turn other keys into the confirm action and the swipe codes that
 * KbGesture.send accepts. Callers hold the list and the current index; nothing here keeps state.
 */
package com.braverix

import android.graphics.RectF
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import kotlin.math.abs

/**
 * 画面に出ているコントロールを拾って、矢印キーで次に移す先を決める共通ヘルパ。
 */
object KbNavUtil {

    /** 表示中のViewを最大8段まで潜ってスキャンし、クリック可能で root高の80%未満の高さのものを集める。
     *  root高の80%以上のものやクリック不可のものは、その子へ潜る */
    fun collect(root: View?): List<View> {
        val out = ArrayList<View>()
        if (root == null) return out
        // The height is at least 1 so the 80% test still has a value when the root has no size.
        val rootH = (if (root.height > 0) root.height else root.measuredHeight).coerceAtLeast(1)
        fun walk(v: View, d: Int) {
            if (d > 8 || v.visibility != View.VISIBLE) return
            val w = if (v.width > 0) v.width else v.measuredWidth
            val h = if (v.height > 0) v.height else v.measuredHeight
            if (w > 0 && h > 0) {
                val tall = h >= rootH * 0.8f
                // A view nearly as tall as the root is treated as a container even if it is
                // clickable: with a 1000 px root, an 850 px list is descended into and a 120 px
                // row is collected. Tall or unclickable views that are not ViewGroups are dropped.
                if (tall || !v.isClickable && !v.hasOnClickListeners()) {
                    if (v is ViewGroup) {
                        for (i in 0 until v.childCount) walk(v.getChildAt(i), d + 1)
                    }
                } else out.add(v)
            }
        }
        walk(root, 0)
        return out.distinct()
    }

    /** 現在位置 cur(範囲外なら先頭/末尾)から dir(-1上/+1下/-2左/+2右) へ最も近い要素のindex */
    fun nearest(rects: List<RectF>, cur: Int, dir: Int): Int {
        if (rects.isEmpty()) return -1
        // With no valid current index, down and right start at the first item, and up and left
        // start at the last.
        if (cur !in rects.indices) return if (dir > 0) 0 else rects.lastIndex
        val cr = rects[cur]
        val cx = (cr.left + cr.right) / 2f; val cy = (cr.top + cr.bottom) / 2f
        var best = cur; var bestScore = Float.MAX_VALUE
        for (i in rects.indices) {
            if (i == cur) continue
            val r = rects[i]
            val rx = (r.left + r.right) / 2f; val ry = (r.top + r.bottom) / 2f
            val dx = rx - cx; val dy = ry - cy
            val ok = when (dir) {
                // A 4 px dead band keeps items on the same row from counting as above or below,
                // and items in the same column from counting as left or right.
                1 -> dy > 4; -1 -> dy < -4; 2 -> dx > 4; -2 -> dx < -4; else -> false
            }
            if (!ok) continue
            val along = if (abs(dir) == 2) abs(dx) else abs(dy)
            val perp = if (abs(dir) == 2) abs(dy) else abs(dx)
            // Sideways offset costs three times as much as distance, so an item straight ahead
            // wins. Going right, dx 100 dy 0 scores 100, while dx 40 dy 30 scores 130.
            val score = along + perp * 3f
            if (score < bestScore) { bestScore = score; best = i }
        }
        // This returns cur itself when nothing lies in that direction, so focus stays where it is.
        return best
    }

    fun rects(views: List<View>): List<RectF> = views.map { KbGesture.rectOf(it) }

    /** keyCode→dir。上下左右以外は0 */
    fun dirOf(kc: Int): Int = when (kc) {
        KeyEvent.KEYCODE_DPAD_UP -> -1
        KeyEvent.KEYCODE_DPAD_DOWN -> 1
        KeyEvent.KEYCODE_DPAD_LEFT -> -2
        KeyEvent.KEYCODE_DPAD_RIGHT -> 2
        else -> 0
    }

    fun isEnter(kc: Int): Boolean = kc == KeyEvent.KEYCODE_ENTER
            || kc == KeyEvent.KEYCODE_NUMPAD_ENTER || kc == KeyEvent.KEYCODE_DPAD_CENTER

    /** キーコード→スワイプ種別(カンマ=2左/ピリオド=4右, 無ければ-1) */
    fun swipeOf(kc: Int): Int = when (kc) {
        KeyEvent.KEYCODE_COMMA -> KbAct.SWIPE_LEFT
        KeyEvent.KEYCODE_PERIOD -> KbAct.SWIPE_RIGHT
        else -> -1
    }
}
