package com.braverix

/**
 * Abstract movement patterns. A pattern is NOT fixed notes — it is a gesture
 * (a path through horizontal zones plus a note type) that rewrite() lays over
 * the notes of a received chart, in order.
 *
 * Each step is (x in -1..1, type, optional hold length in ms). Which templates
 * are used, and in what order, depends on the difficulty.
 */
object PatternLibrary {
    data class Step(val x: Float, val type: Int = 1, val holdMs: Int = 0)
    class Template(val name: String, val steps: List<Step>)

    // 1) Jack — repeated taps in one zone.
    private val jack = Template("", List(8) { Step(0.5f) })

    // 2) Interaction — alternating left/right jumps.
    private val interaction = Template("", listOf(
        Step(-0.6f), Step(0.6f), Step(-0.6f), Step(0.6f), Step(-0.6f), Step(0.6f), Step(-0.6f), Step(0.6f),
    ))

    // 3) Stairs — ascending.
    private val stairUp = Template("", listOf(
        Step(-0.75f), Step(-0.5f), Step(-0.25f), Step(0f), Step(0.25f), Step(0.5f), Step(0.75f), Step(0.25f),
    ))

    // 4) Stairs — descending.
    private val stairDown = Template("", listOf(
        Step(0.75f), Step(0.5f), Step(0.25f), Step(0f), Step(-0.25f), Step(-0.5f), Step(-0.75f), Step(-0.25f),
    ))

    // 5) Scatter — mixed zones.
    private val scatter = Template("", listOf(
        Step(0.75f), Step(-0.25f), Step(0.25f), Step(-0.75f), Step(0f), Step(0.5f), Step(-0.5f), Step(0.25f),
    ))

    // 6) Drag run — type-4 notes sweeping side-to-side.
    private val dragRun = Template("", listOf(
        Step(-0.4f,4), Step(-0.2f,4), Step(0f,4), Step(0.2f,4), Step(0.4f,4), Step(0.2f,4), Step(0f,4), Step(-0.2f,4),
    ))

    // 7) flick run — type-3 notes mixed with taps.
    private val flickRun = Template("", listOf(
        Step(0.60f,3), Step(-0.60f,3), Step(0.30f,1), Step(-0.30f,3), Step(0.60f,3), Step(-0.30f,1), Step(0.30f,3), Step(-0.60f,1),
    ))

    // 8) hold run — holds alternating with taps.
    private val holdRun = Template("", listOf(
        Step(-0.50f,2,380), Step(-0.50f,1), Step(0.50f,2,380), Step(0.50f,1),
        Step(-0.25f,2,300), Step(-0.25f,1), Step(0.25f,1), Step(0.25f,1),
    ))

    // 9) jump mix — stronger center->edge transitions.
    private val jumpMix = Template("", listOf(
        Step(0.75f), Step(-0.75f), Step(0.5f), Step(-0.5f), Step(0f), Step(0.6f), Step(-0.6f), Step(0.25f),
    ))

    fun sequenceFor(difficulty: Double): List<Template> = when {
        difficulty <= 6.0 -> listOf(jack, holdRun, interaction, stairUp, dragRun, scatter)
        difficulty <= 12.0 -> listOf(jack, interaction, stairUp, scatter, dragRun, stairDown, flickRun)
        else -> listOf(stairUp, scatter, interaction, flickRun, stairDown, jumpMix, jack)
    }

    val abstractExamples: String
        get() = ""

    /** Rewrite [notes] to follow the abstract patterns for [difficulty]. Each note
     *  keeps its start time and takes x and type from a template step; hold steps
     *  set the end time, capped at [durationMs]. */
    fun rewrite(notes: List<RecordedNote>, difficulty: Double, durationMs: Long): List<RecordedNote> {
        if (notes.isEmpty()) return notes
        val d = difficulty.coerceIn(0.0, 20.0)
        val seq = sequenceFor(d)
        val out = ArrayList<RecordedNote>(notes.size)
        var ti = 0
        var t = 0
        while (t < notes.size) {
            val tmpl = seq[ti % seq.size]
            // deterministic per-template phase so consecutive phrases vary
            val phase = (ti * 3) % tmpl.steps.size
            var k = 0
            while (t < notes.size && k < tmpl.steps.size) {
                val src = notes[t]
                val st = tmpl.steps[(k + phase) % tmpl.steps.size]
                out.add(applyStep(src, st, durationMs))
                t++; k++
            }
            ti++
        }
        return out
    }

    fun applyStep(n: RecordedNote, s: Step, durationMs: Long): RecordedNote {
        val end = when {
            s.type == 2 && s.holdMs > 0 -> minOf(n.startMs + s.holdMs, durationMs)
            s.type == 2                 -> minOf(n.startMs + 300, durationMs)
            else                        -> n.startMs
        }
        return n.copy(
            s.type,
            endMs = end,
            posX = s.x.coerceIn(-1f, 1f),
            // step types 1 and 3 keep their code, 4 becomes 2, anything else 4
            pass = when (s.type) { 1 -> 1; 3 -> 3; 4 -> 2; else -> 4 },
            above = true,
            fake = false,
        )
    }
}
