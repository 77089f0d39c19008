/*
 * Turns detected beats into RecordedNote charts and refines existing note lists. build thins the
 * beats by the gap from gapMs and samples them evenly down to a count set by difficulty and
 * length. It then makes centre taps, passes them through PatternLibrary.rewrite, turns sustained
 * beats into type 2 notes and, at higher difficulty, adds opposite-side taps on strong beats.
 * enhance thins by the same gap with at most two notes per instant, converts some taps to types 2,
 * 3 and 4 when taps dominate, and rewrites only lists flagged by looksMonotone.
 */
package com.braverix

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 自动谱面生成器：从节拍点 + 难度(DLv 0~20)生成音符，全局一致的密度、分布与持续音。
 *
 * 核心原则：
 *  - 密度/间隔完全由 难度 与曲速 决定，与选中段的位置无关；
 *  - 目标音符总数 = f(难度, 歌长)；在整个选定段再均匀抽样，使开头/中段/结尾密度一致。
 */
object AutoChart {

    /**
     * Only the first and last values, -0.75 and 0.75, are read, as positions for the added partner
     * taps.
     */
    private val GRID = floatArrayOf(-0.75f, -0.5f, -0.25f, 0f, 0.25f, 0.5f, 0.75f)

    /** 目标间隔(ms)：四分音符时长乘以随难度递减的系数。 */
    private fun gapMs(difficulty: Double, bpm: Double): Long {
        // A bpm of 1 or less falls back to 120. For example, bpm 120 at difficulty 10 gives 500 ×
        // 0.5 = 250 ms. Results are clamped to 60..900 ms, so bpm 40 at difficulty 0 gives 1125,
        // clamped to 900.
        val quarterMs = 60000.0 / bpm.let { if (it > 1) it else 120.0 }
        val mul = when {
            difficulty >= 12 -> 0.45
            difficulty >= 6 -> 0.5     // 八分
            else -> 0.75
        }
        return (quarterMs * mul).toLong().coerceIn(60, 900)
    }

    /** 去过密 + 旋律化；同一时间最多 2 个点。 */
    fun enhance(
        notes: List<RecordedNote>,
        difficulty: Double,
        durationMs: Long,
        bpm: Double
    ): List<RecordedNote> {
        if (notes.isEmpty()) return notes
        val diff = difficulty.coerceIn(0.0, 20.0)
        val base = notes.sortedBy { it.startMs }
        val minGap = gapMs(diff, bpm)
        var last: Long? = null
        var atTime = 0
        var lastTime: Long? = null
        var keepTime = false
        val thinned = ArrayList<RecordedNote>(base.size)
        // 少于 8 个音符时不做去过密
        if (base.size >= 8) for (n in base) {
            // This relies on base being sorted. A new startMs opens a new instant, which is kept
            // only if it is at least minGap after the last kept instant, and every note at a
            // rejected instant is dropped. With under 8 notes, thinned stays empty.
            if (n.startMs != lastTime) {
                lastTime = n.startMs
                atTime = 0
                keepTime = last == null || n.startMs - last >= minGap // 过滤整个过密时刻
                if (keepTime) last = n.startMs
            }
            // 同一时间（和弦）最多保留 2 个音符
            if (!keepTime || atTime >= 2) continue
            // atTime counts notes kept at this instant, so a four-note chord keeps its first two
            // in input order, since the sort is stable.
            atTime++; thinned.add(n)
        }
        // Falls back to the sorted full list when thinning was skipped or kept nothing.
        val work = if (thinned.isEmpty()) base else thinned
        val tapCount = work.count { it.type == 1 }
        val hasRhythmTypes = work.any { it.type == 3 } && work.any { it.type == 4 }
        // For example, 10 notes with 7 taps and one each of types 3 and 4 count as rich and skip
        // diversification.
        val alreadyRich = tapCount < work.size * 0.8 && hasRhythmTypes
        val diversified = if (alreadyRich) work else diversifyTypes(work, diff, durationMs)
        // Only a monotone result goes through PatternLibrary.rewrite.
        return if (looksMonotone(diversified)) PatternLibrary.rewrite(diversified, diff, durationMs) else diversified
    }

    /** 检测 trill / 扫弦等单调段；检测到才重写。 */
    private fun looksMonotone(notes: List<RecordedNote>): Boolean {
        if (notes.size < 8) return false

        // Positions are bucketed into 0.05 steps. Three or fewer distinct buckets across 8 or more
        // notes counts as monotone.
        val distinctPos = notes.map { Math.round(it.posX * 20f) }.distinct()
        if (distinctPos.size <= 3) return true

        // A-B-A 交替（与前一个不同、与前两个相同）占七成五以上 -> trill
        var trillCount = 0
        for (i in 2 until notes.size) {
            val sameAsPrev = abs(notes[i].posX - notes[i - 1].posX) < 0.05f
            val sameAsPrev2 = abs(notes[i].posX - notes[i - 2].posX) < 0.05f
            if (!sameAsPrev && sameAsPrev2) trillCount++
        }
        // For example, 10 notes give 8 triples, so 6 or more A-B-A triples mark a trill.
        if (trillCount >= (notes.size - 2) * 0.75) return true

        // 等差扫弦：连续 3 个位置 delta 几乎相同，占一半以上 -> 单调
        var sweepCount = 0
        for (i in 2 until notes.size) {
            val deltaA = notes[i - 1].posX - notes[i - 2].posX
            val deltaB = notes[i].posX - notes[i - 1].posX
            // Steps must match within 0.03 and be at least 0.15, so repeated positions never
            // count. With 10 notes, 4 such triples suffice.
            if (abs(deltaA - deltaB) < 0.03f && abs(deltaA) >= 0.15f) sweepCount++
        }
        return sweepCount >= (notes.size - 2) * 0.5
    }

    /** 按下标规律把部分 type 1 音符改成其他类型，不动位置。 */
    private fun diversifyTypes(
        notes: List<RecordedNote>,
        difficulty: Double,
        durationMs: Long
    ): List<RecordedNote> {
        val total = notes.size
        // Lists under 16 notes are returned unchanged.
        if (total < 16) return notes

        // Each quota subtracts notes already of that type. For example, 30 notes holding 2 of type
        // 4 target round(9.9) = 10, leaving 8 to convert.
        val targetDrags = (total * 0.33).roundToInt()
        var remainingDrags = (targetDrags - notes.count { it.type == 4 }).coerceAtLeast(0)

        val targetFlicks = (total * 0.22).roundToInt()
        var remainingFlicks = (targetFlicks - notes.count { it.type == 3 }).coerceAtLeast(0)

        // At difficulty 8 or below the type 2 quota is 12% of notes, above it 4%.
        val holdFraction = if (difficulty <= 8.0) 0.12 else 0.04
        val targetHolds = (total * holdFraction).roundToInt()
        var remainingHolds = (targetHolds - notes.count { it.type == 2 }).coerceAtLeast(0)

        val out = ArrayList<RecordedNote>(notes.size)
        for ((index, note) in notes.withIndex()) {
            if (note.type != 1) {
                out.add(note); continue
            }

            when {
                // Rules are tried in this order on the index within the whole list. Index 7 also
                // matches the %5 and %3 rules but becomes type 2 while that quota lasts. A type 2
                // conversion ends 420 ms after its start, capped at durationMs.
                remainingHolds > 0 && index % 19 == 7 -> {
                    remainingHolds--
                    out += note.copy(type = 2, endMs = (note.startMs + 420).coerceAtMost(durationMs), pass = 4)
                }
                remainingFlicks > 0 && index % 5 == 2 -> {
                    remainingFlicks--
                    out += note.copy(type = 3, pass = 3)
                }
                remainingDrags > 0 && index % 3 == 1 -> {
                    remainingDrags--
                    out += note.copy(type = 4, pass = 2)
                }
                else -> out += note
            }
        }
        return out
    }

    /**
     * 由节拍点生成粗谱：目标数量随难度与时长而定，间隔由难度与曲速决定；
     * 密度不随选段位置而变。
     */
    fun build(
        beats: List<AudioBeats.Beat>,
        difficulty: Double,
        lineId: Int,
        durationMs: Long,
        bpm: Double
    ): List<RecordedNote> {
        if (beats.isEmpty()) return emptyList()
        val diff = difficulty.coerceIn(0.0, 20.0)
        // For example, difficulty 10 on a 60 s clip gives (0.7 + 1.3) × 60 = 120 notes. The target
        // never drops below 20.
        val durSec = durationMs / 1000.0
        val runtimeCount = (0.7 + 0.13 * diff) * durSec
        val target = runtimeCount.roundToInt().coerceAtLeast(20)
        val minGap = gapMs(diff, bpm)

        val thinned = ArrayList<AudioBeats.Beat>(beats.size)
        // Starting far back lets the first beat pass the gap check, and dividing by 4 keeps b.t -
        // lastT from overflowing for ordinary times. Thinning assumes the beats are in time order.
        var lastT = Long.MIN_VALUE / 4
        for (b in beats) {
            if (b.t - lastT >= minGap) {
                thinned.add(b); lastT = b.t
            }
        }
        val cand = if (thinned.isEmpty()) beats else thinned

        val picked = pick(cand, target)

        val tapNotes = picked.map { b ->
            RecordedNote(
                type = 1,
                startMs = b.t,
                endMs = b.t,
                posX = 0f,
                pass = 1,
                lineId = lineId,
                above = true,
                fake = false
            )
        }

        val rewritten = PatternLibrary.rewrite(tapNotes, diff, durationMs)
        // Pairs each rewritten note with the beat at the same index, so rewrite must return one
        // note per input, in order.
        var out = rewritten.mapIndexed { index, note ->
            val beat = picked[index]
            // A type 1 note on a beat sustained at least 300 ms becomes type 2, with the sustain
            // clamped to 300..1200 ms and capped at durationMs. For example, a 2000 ms sustain at
            // t = 5000 ends at 6200.
            if (diff <= 15.0 && beat.sustainMs >= 300 && note.type == 1) {
                val endMs = (beat.t + beat.sustainMs.coerceIn(300L, 1200L)).coerceAtMost(durationMs)
                note.copy(type = 2, endMs = endMs, pass = 4)
            } else {
                note
            }
        }

        // Sets which notes may get a partner: every 6th from difficulty 12, every 9th from 8, none
        // below.
        val doubleInterval = when {
            diff >= 12 -> 6
            diff >= 8 -> 9
            else -> 0
        }
        if (doubleInterval > 0) {
            val extras = ArrayList<RecordedNote>()
            // A note gets a partner only at a multiple of the interval with beat strength of at
            // least 0.72. A missing beat counts as strength 0.
            out.forEachIndexed { index, note ->
                if (index % doubleInterval != 0 || (picked.getOrNull(index)?.strength ?: 0f) < 0.72f) return@forEachIndexed
                // The partner goes to the opposite side: -0.75 for notes at or right of centre,
                // 0.75 for notes left of it.
                val grid = if (note.posX >= 0f) GRID[0] else GRID[GRID.lastIndex]
                extras += RecordedNote(
                    type = 1,
                    startMs = note.startMs,
                    endMs = note.startMs,
                    posX = grid,
                    pass = 1,
                    lineId = lineId,
                    above = true,
                    fake = false
                )
            }
            out = out + extras
        }

        // Partners share start times with their notes, so this stable sort slots them back into
        // time order.
        return out.sortedBy { it.startMs }
    }

    /** 均匀抽样：对候选节拍点按固定步长，保证整段间隔一致。 */
    private fun pick(cand: List<AudioBeats.Beat>, target: Int): List<AudioBeats.Beat> {
        if (cand.size <= target) return cand
        // Takes every step-th candidate. For example, 250 candidates for a target of 120 give step
        // 3 and yield 84 beats.
        val step = ceil(cand.size.toDouble() / target).toInt().coerceAtLeast(1)
        val out = ArrayList<AudioBeats.Beat>(target)
        var i = 0
        while (i < cand.size && out.size < target) {
            out.add(cand[i]); i += step
        }
        return out
    }
}
