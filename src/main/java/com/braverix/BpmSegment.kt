package com.braverix

/** One segment of a piecewise-constant BPM map: [bpm] applies from [startMs] until the next
 *  segment starts. */
data class BpmSegment(val startMs: Long, val bpm: Double)
