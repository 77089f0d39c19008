/*
 * Immutable value spanning startMs to endMs, with start and end Ints and an easing type that
 * defaults to 1.
 */
package com.braverix

data class ColorEvent(
        val startMs: Long,
        val endMs: Long,
        val start: Int,
        val end: Int,
        val easingType: Int = 1,
)
