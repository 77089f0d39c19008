/*
 * Directional focus movement among sibling views: itemsOf collects the visible ViewGroup children,
 * nearest picks the next one by screen geometry, and ensureVisible scrolls a ScrollView so the
 * chosen item is shown.
 */
package com.braverix

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import kotlin.math.abs

/**
 * 方向键焦点导航：在同一组视图中按屏幕距离找最近项，并把焦点项滚进可视区。
 */
object FocusNav {
    /** 某容器的直系子项中可见的 ViewGroup。 */
    fun itemsOf(group: ViewGroup): List<View> =
        (0 until group.childCount).mapNotNull { group.getChildAt(it) }.filterIsInstance<ViewGroup>().filter { it.visibility == View.VISIBLE }

    /**
     * [items] 内当前项 [cur] 向方向键 [dir] 的最近项；[cur] 为 null 时取首项（入组）。
     * 方向候选要求中心在该方向上偏出 > 4px，距离 = 主轴距离 + 横向偏移 3 倍惩罚。
     */
    fun nearest(items: List<View>, cur: View?, dir: Int): View? {
        if (items.isEmpty()) return null
        if (cur == null) return items.first()
        val cl = IntArray(2).also { cur.getLocationOnScreen(it) }
        // Before layout the width is zero, so the measured size is used instead.
        val cw = if (cur.width > 0) cur.width else cur.measuredWidth
        val ch = if (cur.height > 0) cur.height else cur.measuredHeight
        val cx = cl[0] + cw / 2f
        val cy = cl[1] + ch / 2f
        val loc = IntArray(2)
        var best: View? = null
        var bestD = Float.MAX_VALUE
        for (v in items) {
            if (v === cur || v.visibility != View.VISIBLE) continue
            val vw = if (v.width > 0) v.width else v.measuredWidth
            val vh = if (v.height > 0) v.height else v.measuredHeight
            if (vw <= 0 || vh <= 0) continue             // 尺寸未定的项跳过
            v.getLocationOnScreen(loc)
            val dx = loc[0] + vw / 2f - cx
            val dy = loc[1] + vh / 2f - cy
            val ok = when (dir) {
                // The 4px dead zone keeps items on the same row or column from counting as up,
                // down, left or right.
                KeyEvent.KEYCODE_DPAD_UP -> dy < -4f; KeyEvent.KEYCODE_DPAD_DOWN -> dy > 4f
                KeyEvent.KEYCODE_DPAD_LEFT -> dx < -4f; KeyEvent.KEYCODE_DPAD_RIGHT -> dx > 4f
                else -> false
            }
            if (!ok) continue
            // Cross-axis offset is tripled: moving right, dx=100, dy=20 scores 160, while dx=150,
            // dy=0 scores 150 and wins.
            val d = if (dir == KeyEvent.KEYCODE_DPAD_LEFT || dir == KeyEvent.KEYCODE_DPAD_RIGHT) abs(dx) + abs(dy) * 3f
            else abs(dy) + abs(dx) * 3f
            if (d < bestD) { bestD = d; best = v }
        }
        // Returning cur instead of null lets callers keep focus at an edge.
        return best ?: cur                                // 无候选 = 边界，不动
    }

    /**
     * 把 [target] 滚进 [sv] 的可视区（留 [pad] 边距）；只在被遮住时滚动，只补齐看不见的一边。
     */
    fun ensureVisible(target: View, sv: ScrollView?, pad: Int = 10) {
        if (sv == null) return
        val loc = IntArray(2); target.getLocationOnScreen(loc)
        val svLoc = IntArray(2); sv.getLocationOnScreen(svLoc)
        // top is measured in the scrolled content's coordinates, found from the screen offset plus
        // scrollY.
        val top = loc[1] - svLoc[1] + sv.scrollY
        val bottom = top + target.height
        val want = when {
            // Example: with scrollY 0, height 500, pad 10 and bottom 560, want is 70, which puts
            // the bottom 10px above the edge.
            bottom > sv.scrollY + sv.height - pad -> bottom - sv.height + pad
            top < sv.scrollY + pad -> top - pad
            else -> return
        }
        val contentH = sv.getChildAt(0)?.height ?: sv.height
        // The scroll is clamped between 0 and the content height minus the viewport, never below
        // 0.
        sv.scrollTo(0, want.coerceIn(0, (contentH - sv.height).coerceAtLeast(0)))
    }
}
