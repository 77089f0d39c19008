/*
 * Holds the intermediate data for converting PEC charts and PGR curves into Pez: parsed lines, raw
 * notes, poses and piecewise-linear evaluators. Raw PEC events gathered per channel in PecLineData
 * become PecTrack curves, where each event continues from the previous event's value. LayerAnim
 * adds several Anim layers into one movement channel, and ParsedLine bundles those channels with
 * notes, control events and optional PGR pairs. PgrSeg evaluates one linear PGR segment, clamped
 * at both ends.
 */
package com.braverix

/**
 * Importador de charts PEC (y de curvas PGR) a Pez.
 */
class PezImporter {

    /**
     * Suma de varias [Anim]: el valor en un instante es la suma de todas las capas (0 si no hay ninguna).
     */
    private class LayerAnim(val layers: List<Anim>) {
        val isEmpty: Boolean get() = layers.isEmpty()
        /**
         * Overlapping layers add up, so layers worth 2 and 3 at time t give 5.
         */
        fun at(t: Double): Double = if (layers.isEmpty()) 0.0 else layers.sumOf { it.at(t) }
        // Junta en `out` los tiempos de todas las capas.
        fun collectTimes(out: MutableList<Double>) { layers.forEach { it.collectTimes(out) } }
    }

    /**
     * Línea ya parseada: los canales de movimiento como [LayerAnim] más las notas crudas, la jerarquía,
     * los eventos de control y los datos opcionales de texto, escala, color y curvas PGR.
     */
    private class ParsedLine(
        val name: String,
        val texture: String, val attachUi: String,
        val moveX: LayerAnim, val moveY: LayerAnim, val rotate: LayerAnim, val speed: LayerAnim, val alpha: LayerAnim,
        val rawNotes: List<RawNote>,
        // Índice de la línea padre.
        val father: Int,
        val rotWithFather: Boolean,
        val ctrlY: List<CtrlEvent>, val ctrlPos: List<CtrlEvent>, val ctrlSize: List<CtrlEvent>,
        val ctrlAlpha: List<CtrlEvent>, val incline: List<InclineEvent>,
        // Texto de la línea y sus eventos de texto; vacíos por defecto.
        val lineText: String = "", val textEvents: List<TextEvent> = emptyList(),
        // Escala de la línea; sin eventos por defecto.
        val scaleXEv: Anim = Anim(emptyList()), val scaleYEv: Anim = Anim(emptyList()),
        val zOrder: Int = 0,
        val colorEvents: List<ColorEvent> = emptyList(),
        val cover: Boolean = false,
        // Curvas PGR por parámetro como pares (tiempo, valor); null = sin curva.
        val pgrX: List<Pair<Double, Double>>? = null,
        val pgrY: List<Pair<Double, Double>>? = null,
        val pgrRot: List<Pair<Double, Double>>? = null,
        val pgrAlpha: List<Pair<Double, Double>>? = null,
        val pgrSpeed: List<Pair<Double, Double>>? = null,
        val pgrBpm: Double? = null
    )

    /** Evento PEC: inicio, fin y valor. */
    private class PecEvent(val start: Double, val end: Double, val value: Double)

    /** Línea PEC con sus canales de eventos y sus notas. */
    private class PecLineData {
        /**
         * Events may be appended in any order, since PecTrack sorts them by start and then end
         * when it builds a curve.
         */
        val x = ArrayList<PecEvent>()
        val y = ArrayList<PecEvent>()
        val rot = ArrayList<PecEvent>()
        val alpha = ArrayList<PecEvent>()
        val speed = ArrayList<PecEvent>()
        val notes = ArrayList<RecordedNote>()
    }

    /**
     * Curva de un parámetro a partir de sus eventos ordenados por inicio y fin: cada tramo va del valor
     * anterior (al principio, `fallback`) al valor del evento con interpolación lineal. Los eventos con
     * valores no finitos se descartan.
     */
    private class PecTrack(events: List<PecEvent>, fallback: Double) {
        private class Seg(val s: Double, val e: Double, val from: Double, val to: Double)
        private val segs = ArrayList<Seg>()
        init {
            var prev = fallback
            for (b in events.sortedWith(compareBy({ it.start }, { it.end }))) {
                // A skipped event does not update prev, so the next segment starts from the last
                // finite value.
                if (!b.start.isFinite() || !b.end.isFinite() || !b.value.isFinite()) continue
                // Example: with fallback 0 and events (0, 4, 3) then (6, 8, 1), the segments run
                // 0→3 over 0..4 and 3→1 over 6..8.
                segs.add(Seg(b.start, b.end, prev, b.value))
                prev = b.value
            }
        }
        fun at(t: Double): Double {
            // With no usable events the result is 0.0, not the fallback.
            if (segs.isEmpty()) return 0.0
            // Before the first segment the curve holds that segment's starting value, which is the
            // fallback.
            if (t < segs[0].s) return segs[0].from
            var lo = 0; var hi = segs.size - 1
            // Keeps segs[lo].s <= t, which holds from the start because the check above ruled out
            // t < segs[0].s.
            while (lo + 1 < hi) { val m = (lo + hi) / 2; if (segs[m].s <= t) lo = m else hi = m }
            var i = lo
            // The search never tests hi, so this scan moves on to the last segment starting at or
            // before t. With starts 0, 2, 4 and t = 5, the search stops at index 1 and the scan
            // moves to 2.
            while (i + 1 < segs.size && segs[i + 1].s <= t) i++
            val seg = segs[i]
            // A segment with zero or negative length jumps straight to its value.
            if (seg.e <= seg.s) return seg.to
            if (t >= seg.e) return seg.to
            val k = ((t - seg.s) / (seg.e - seg.s)).coerceIn(0.0, 1.0)
            // Example: segment 0..4 going from 1 to 3, at t = 1, gives k = 0.25 and the value 1.5.
            // Between segments, the check above holds the last value reached.
            return seg.from + (seg.to - seg.from) * k
        }
    }

    /**
     * Tramo lineal de (t0, v0) a (t1, v1); fuera del tramo vale el valor del extremo más cercano.
     */
    class PgrSeg(val t0: Double, val t1: Double, val v0: Double, val v1: Double) {
        fun at(t: Double): Double = when {
            t <= t0 -> v0
            t >= t1 -> v1
            // This is reached only when t lies strictly inside a span of at most 1e-9, and it
            // avoids dividing by that tiny width.
            t1 - t0 <= 1e-9 -> v1
            else -> v0 + (v1 - v0) * ((t - t0) / (t1 - t0))
        }
    }

    /** Pose de una línea: movimiento, rotación, velocidad, alpha, escala y sus keyframes. */
    private class Pose(
        val pct: Int,
        val moveX: Float,
        val moveY: Float,
        val rotate: Float,
        val speed: Float,
        val alpha: Float,
        val scaleX: Float = 1f,
        val scaleY: Float = 1f,
        val keyframes: List<LineKeyframe>
    )

    /** Nota cruda del chart. */
    private class RawNote(
        val type: Int,
        val startSec: Double, val endSec: Double,
        val startBeats: Double, val startDenom: Int,
        val above: Boolean,
        val positionX: Double, val yOffset: Double,
        val fake: Boolean, val alpha: Double,
        val size: Float, val speed: Float,
        val visibleTime: Double,
        val judgeArea: Float = 1f,
        /** Color de la nota; -1 por defecto. */
        val tint: Int = -1,
        /** Color al impactar; -1 por defecto. */
        val tintHit: Int = -1,
        val hitsound: String = ""
    )

}
