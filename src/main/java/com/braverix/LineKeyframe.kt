package com.braverix

/** 線のキーフレーム。移動・回転に加え、速度・透明度・拡大率を持つ(省略時は1.0)。 */
data class LineKeyframe(
    val timeMs: Long,
    val moveX: Float,
    val moveY: Float,
    val rotate: Float,
    val speed: Float = 1.0f,
    val alpha: Float = 1.0f,
    val scaleX: Float = 1.0f,
    val scaleY: Float = 1.0f
)
