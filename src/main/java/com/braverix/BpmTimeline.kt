/*
 * Builds and queries a tempo map made of BpmSegment entries. normalize cleans and sorts the input,
 * and encode and decode carry the map to and from a compact string. bpmAt, beatsAt and startBeats
 * turn milliseconds into a tempo or a beat count. The query methods walk the segments in list
 * order and assume the sorted, zero-anchored shape that normalize produces.
 */
package com.braverix

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Piecewise-constant BPM map + piecewise beat-position helpers.
 */
object BpmTimeline {

    /** Drop segments whose bpm is non-finite or outside 1..1000, sort by startMs, clamp startMs >= 0,
     *  collapse duplicate startMs (keep the last), and guarantee a segment at exactly 0
     *  (filled with [fallbackBpm] if the first real one starts later). */
    fun normalize(segs: List<BpmSegment>, fallbackBpm: Double = 120.0): List<BpmSegment> {
        val sorted = segs
            .filter { it.bpm.isFinite() && it.bpm >= 1.0 && it.bpm <= 1000.0 }
            .sortedBy { it.startMs }
            .map { BpmSegment(max(0L, it.startMs), it.bpm) }
        val out = ArrayList<BpmSegment>()
        for (s in sorted) {
            // The input is already sorted, so equal starts sit next to each other and only the
            // last entry needs checking.
            if (out.isNotEmpty() && out.last().startMs == s.startMs) {
                out[out.size - 1] = s            // later duplicate wins
            } else out.add(s)
        }
        if (out.isEmpty()) return emptyList()
        if (out[0].startMs > 0L) {
            // When the kept segments start after 0, the gap before them gets fallbackBpm if it is
            // finite and above 1, and otherwise gets the first segment's bpm.
            val b = if (fallbackBpm.isFinite() && fallbackBpm > 1.0) fallbackBpm else out[0].bpm
            out.add(0, BpmSegment(0L, b))
        }
        return out
    }

    /** BPM in effect at [ms]; [fallback] for empty maps. */
    fun bpmAt(ms: Long, segs: List<BpmSegment>, fallback: Double = 120.0): Double {
        if (segs.isEmpty()) return fallback
        // A time before the first start still reports the first segment's bpm.
        var cur = segs[0].bpm
        for (s in segs) { if (s.startMs > ms) break; cur = s.bpm }
        return cur
    }

    /** Beats elapsed from 0 to [ms]: sum over segments of dt_ms/60000 * bpm, clamping the
     *  last in-progress segment at [ms]. Elapsed beats measured from song start. */
    fun beatsAt(ms: Long, segs: List<BpmSegment>): Double {
        if (segs.isEmpty()) return 0.0
        val t = if (ms < 0L) 0L else ms
        var beats = 0.0
        for (i in segs.indices) {
            val s = segs[i]
            if (t <= s.startMs) break
            val segEnd = if (i + 1 < segs.size) segs[i + 1].startMs else Long.MAX_VALUE
            // Worked case: with segments 0:120 and 1000:60 at ms 1500, the loop adds
            // 1000/60000*120 = 2 beats, then 500/60000*60 = 0.5, for a total of 2.5.
            val hi = min(t, segEnd)
            if (hi > s.startMs) {
                beats += (hi - s.startMs) / 60000.0 * s.bpm
            }
            // The loop stops once t falls inside this segment, so later segments are never read.
            if (t < segEnd) break
        }
        return beats
    }

    fun beatsAt(ms: Double, segs: List<BpmSegment>): Double {
        if (segs.isEmpty() || ms <= 0.0) return 0.0
        val lo = floor(ms).toLong()
        // The fractional millisecond is counted at the bpm in effect at its floor; for example,
        // 1000.5 ms at 120 bpm adds 0.001 beats.
        return beatsAt(lo, segs) + (ms - lo) / 60000.0 * bpmAt(lo, segs)
    }

    /** Cumulative beats at the START of each segment: bStart[0] = 0 (segment 0 always
     *  starts at ms 0), and bStart[i] = bStart[i-1] + (segs[i].startMs - segs[i-1].startMs)/60000 * segs[i-1].bpm. */
    fun startBeats(segs: List<BpmSegment>): DoubleArray {
        // Index 0 stays 0.0 because a new array starts zeroed. For segments 0:120 and 1000:60 the
        // result is [0.0, 2.0].
        val b = DoubleArray(segs.size)
        for (i in 1 until segs.size) {
            b[i] = b[i - 1] + (segs[i].startMs - segs[i - 1].startMs) / 60000.0 * segs[i - 1].bpm
        }
        return b
    }

    /** "startMs:bpm|startMs:bpm|..." with bpm trimmed by [trim].
     *  Normalizes first, so the encoding is canonical and stable. Empty input -> "". */
    fun encode(segs: List<BpmSegment>): String =
        normalize(segs).joinToString("|") { "${it.startMs}:${trim(it.bpm)}" }

    /** Parse the encoded form. Malformed entries skipped; result normalized. */
    fun decode(s: String?): List<BpmSegment> {
        if (s.isNullOrBlank()) return emptyList()
        val parsed = ArrayList<BpmSegment>()
        for (part in s.split('|')) {
            val t = part.trim()
            if (t.isEmpty()) continue
            val colon = t.indexOf(':')
            // Skips entries that have no colon or nothing before it.
            if (colon <= 0) continue
            val ms = t.substring(0, colon).trim().toLongOrNull() ?: continue
            val bpm = t.substring(colon + 1).trim().toDoubleOrNull() ?: continue
            parsed.add(BpmSegment(ms, bpm))
        }
        // Negative times are clamped and out-of-range bpm values are dropped here, so "-5:100"
        // becomes a segment at 0.
        return normalize(parsed)
    }

    /** Round to 3 decimals and drop the fraction when the result is whole. */
    private fun trim(v: Double): String {
        // For example, 90.5004 rounds to 90.5, and 120.0 prints as "120".
        val r = Math.round(v * 1000.0) / 1000.0
        return if (r == floor(r)) r.toLong().toString() else r.toString()
    }
}
