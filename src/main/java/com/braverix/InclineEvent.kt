package com.braverix

/** Incline change from [start] to [end] between [startMs] and [endMs]. */
data class InclineEvent(val startMs: Long, val endMs: Long,
                        val start: Float, val end: Float, val easing: Int)
