/*
 * Clamps line speeds to a playback range of 0 to 100 or a storage range of ±1e6; both map NaN and
 * infinity to 1.
 */
@file:JvmName("LineKt")

package com.braverix

/** 線の再生速度の範囲 */
const val LINE_SPEED_MIN = 0f
const val LINE_SPEED_MAX = 100f

/** 非有限(NaN/Infinity)は既定1.0、それ以外は LINE_SPEED_MIN..LINE_SPEED_MAX に clamp */
fun clampLineSpeed(v: Float): Float = if (v.isFinite()) {
    v.coerceIn(LINE_SPEED_MIN, LINE_SPEED_MAX)
} else {
    1f
}

/** 保存用の速度。非有限は既定1.0、それ以外は ±1e6 に clamp */
fun clampStoreSpeed(v: Float): Float = if (v.isFinite()) {
    v.coerceIn(-1_000_000f, 1_000_000f)
} else {
    1f
}
