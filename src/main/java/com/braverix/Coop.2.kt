/*
 * Color helpers for the coop UI frames: a tint toward white, and a translucent rounded background
 * with a solid stroke.
 */
package com.braverix

import android.graphics.drawable.GradientDrawable

// 联机界面的玻璃框色板
const val FRAME_BLUE = 0xFF2D7FF9.toInt()
const val FRAME_GREEN = 0xFF22C55E.toInt()
const val FRAME_PURPLE = 0xFFA855F7.toInt()

/** 颜色 [c] 各通道朝白提亮比例 [t]（0=原色，1=纯白），结果不透明。 */
fun frameTint(c: Int, t: Float): Int {
    fun ch(shift: Int): Int {
        val v = (c shr shift) and 0xFF
        // Example: channel 0x2D (45) at t=0.5 gives 45+210×0.5=150, and the alpha byte is always
        // 0xFF.
        return (v + (255 - v) * t).toInt().coerceIn(0, 255)
    }
    return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
}

/** 玻璃框描边底：20% 透明底色（0x33）+ [frame] 描边 + 圆角。 */
fun frameBg(frame: Int, radiusPx: Float): GradientDrawable = GradientDrawable().apply {
    setColor((0x33 shl 24) or (frame and 0xFFFFFF))
    setStroke(2, frame)
    cornerRadius = radiusPx
}
