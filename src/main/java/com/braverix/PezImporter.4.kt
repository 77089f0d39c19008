/*
 * Turns one line object of a chart JSON into a ParsedLine. Event layers become per-channel lists
 * of Anim, which LayerAnim sums. The control arrays, the extended incline, text, color and scale
 * events, and the notes are read alongside them. Beat triples pass through tripleBeats and
 * bpm.seconds: event times then get offsetSec added and are rounded to milliseconds, while note
 * times stay in unrounded seconds without the offset. Entries that are not objects or lack a
 * startTime are skipped, and non-finite numbers fall back to per-field defaults.
 */
package com.braverix

import org.json.JSONArray
import org.json.JSONObject

object PezImporter {

    /**
     * Combines every layer of one channel by adding the layers' values at the same time, so layers
     * stack rather than override each other.
     */
    private class LayerAnim(val layers: List<Anim>) {
        val isEmpty: Boolean get() = layers.isEmpty()
        /**
         * With no layers the result is 0.0. Two layers giving 2.0 and -0.5 at t give 1.5.
         */
        fun at(t: Double): Double = if (layers.isEmpty()) 0.0 else layers.sumOf { it.at(t) }
        /**
         * Appends each layer's times to the shared list, in layer order, without sorting or
         * removing duplicates.
         */
        fun collectTimes(out: MutableList<Double>) { layers.forEach { it.collectTimes(out) } }
    }

    /**
     * Linear segment from ([t0], [v0]) to ([t1], [v1]); held at [v0] before and at [v1] after.
     */
    class PgrSeg(val t0: Double, val t1: Double, val v0: Double, val v1: Double) {
        /**
         * Example: t0=1, t1=3, v0=0, v1=10 at t=2 gives u=0.5 and a value of 5.0.
         */
        fun at(t: Double): Double {
            if (t <= t0) return v0
            if (t >= t1) return v1
            val d = t1 - t0
            // Reached only when t lies strictly between t0 and t1. A near-zero span returns the
            // end value instead of dividing by a tiny d.
            if (d <= 1e-9) return v1
            val u = (t - t0) / d
            return v0 + (v1 - v0) * u
        }
    }

    /** Reads `start`/`end` segments under [key], scaling times by [sBeat] and clipping them at [limit]. */
    private fun importPgrPlainSegs(
        obj: JSONObject,
        sBeat: Double,
        limit: Double,
        key: String,
    ): List<PgrSeg> {
        // A missing array gives an empty list rather than an error.
        val arr = obj.optJSONArray(key) ?: return emptyList()
        val out = ArrayList<PgrSeg>(arr.length())
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val tstRaw = e.optDouble("startTime", 0.0).takeIf { it.isFinite() } ?: 0.0
            // endTime defaults to the start time, so an event without one becomes a zero-length
            // segment.
            val tenRaw = e.optDouble("endTime", tstRaw).takeIf { it.isFinite() } ?: tstRaw
            // Reversed segments are dropped. This check uses the raw times, before the start is
            // clamped to zero.
            if (tenRaw < tstRaw) continue
            // Only the start is clamped. A segment from -2 to 4 beats keeps its end at 4.
            val tst = maxOf(0.0, tstRaw)
            val t0 = tst * sBeat
            if (t0 >= limit) continue
            // Example: sBeat=0.5, start 4, end 10, limit 4 gives t0=2 and t1=min(5,4)=4. A segment
            // whose t0 already reaches the limit was skipped above.
            val t1 = minOf(tenRaw * sBeat, limit)
            val v0 = e.optDouble("start", 0.0).takeIf { it.isFinite() } ?: 0.0
            val v1 = e.optDouble("end", v0).takeIf { it.isFinite() } ?: v0
            out.add(PgrSeg(t0, t1, v0, v1))
        }
        // sortBy is stable, so segments with equal starts keep their input order.
        if (out.size > 1) out.sortBy { it.t0 }
        return out
    }

    private fun parseLine(line: JSONObject, bpm: BpmMap, offsetSec: Double): ParsedLine {
        val texture = line.optString("Texture", "")
        // "line.png" maps to an empty name. Any other path keeps only its final part, so
        // "res/a.png" becomes "a.png".
        val texName = when {
            texture == "line.png" -> ""
            else -> texture.substringAfterLast('/')
        }

        // One list per channel. Each event layer adds at most one Anim per channel, and empty
        // Anims are left out.
        val mvXLayers = ArrayList<Anim>()
        val mvYLayers = ArrayList<Anim>()
        val rotLayers = ArrayList<Anim>()
        val spdLayers = ArrayList<Anim>()
        val aLayers = ArrayList<Anim>()
        (line.optJSONArray("eventLayers") ?: JSONArray()).let { layers ->
            for (li in 0 until layers.length()) with(layers.optJSONObject(li) ?: continue) {
                toAnim(bpm, optJSONArray("moveXEvents")).takeIf { !it.isEmpty }?.let { mvXLayers.add(it) }
                toAnim(bpm, optJSONArray("moveYEvents")).takeIf { !it.isEmpty }?.let { mvYLayers.add(it) }
                toAnim(bpm, optJSONArray("rotateEvents")).takeIf { !it.isEmpty }?.let { rotLayers.add(it) }
                toAnim(bpm, optJSONArray("speedEvents")).takeIf { !it.isEmpty }?.let { spdLayers.add(it) }
                toAnim(bpm, optJSONArray("alphaEvents")).takeIf { !it.isEmpty }?.let { aLayers.add(it) }
            }
        }

        // Any father below -1 is normalized to -1; other values pass through unchanged.
        val father = line.optInt("father", -1).let { if (it < -1) -1 else it }
        val rotWithFather = line.optBoolean("rotateWithFather", false)

        val yControl = parseCtrl(line, "yControl", "y")
        val posControl = parseCtrl(line, "posControl", "pos")
        val sizeControl = parseCtrl(line, "sizeControl", "size")
        val alphaControl = parseCtrl(line, "alphaControl", "alpha")

        val ext = line.optJSONObject("extended")
        val incline = ArrayList<InclineEvent>()
        ext?.optJSONArray("inclineEvents")?.let { arr ->
            for (i in 0 until arr.length()) {
                val ev = arr.optJSONObject(i) ?: continue
                val st = ev.optJSONArray("startTime") ?: continue
                val et = ev.optJSONArray("endTime") ?: st
                // Example: a start that bpm.seconds maps to 1.5 s, with offsetSec 0.2, gives 1700
                // ms. A missing endTime reuses the start.
                val s = Math.round((bpm.seconds(tripleBeats(st)) + offsetSec) * 1000.0)
                val e = Math.round((bpm.seconds(tripleBeats(et)) + offsetSec) * 1000.0)
                val start = ev.optDouble("start", 0.0).takeIf { it.isFinite() }?.toFloat() ?: 0f
                val end = ev.optDouble("end", 0.0).takeIf { it.isFinite() }?.toFloat() ?: 0f
                // Incline and color events default to easing 1, while text events default to 0.
                val easing = ev.optInt("easingType", 1)
                incline.add(InclineEvent(s, e, start, end, easing))
            }
        }

        // Lines without a texture take the first non-empty text as their display text.
        val attachText = texName.isEmpty() || texName == "line.png"
        var displayText = ""
        val textEvents = ArrayList<TextEvent>()
        ext?.optJSONArray("textEvents")?.let { arr ->
            for (i in 0 until arr.length()) {
                val ev = arr.optJSONObject(i) ?: continue
                var s = ev.optString("start", "")
                // The end text defaults to the start text.
                val e = ev.optString("end", s)
                // Only the first non-empty start string becomes displayText. This runs before the
                // startTime check, so an event later skipped for lacking startTime can still set
                // it.
                if (attachText && displayText.isEmpty() && s.isNotEmpty()) {
                    displayText = s
                    s = displayText
                }
                val st = ev.optJSONArray("startTime") ?: continue
                val et = ev.optJSONArray("endTime") ?: st
                val t1 = Math.round((bpm.seconds(tripleBeats(st)) + offsetSec) * 1000.0)
                val t2 = Math.round((bpm.seconds(tripleBeats(et)) + offsetSec) * 1000.0)
                val easing = ev.optInt("easingType", 0)
                val font = ev.optString("font", "")
                val linkgroup = ev.optInt("linkgroup", 0)
                textEvents.add(TextEvent(t1, t2, s, e, easing, font, linkgroup))
            }
        }

        val textEvents2 = ArrayList<ColorEvent>()
        ext?.optJSONArray("colorEvents")?.let { arr ->
            for (i in 0 until arr.length()) {
                val ev = arr.optJSONObject(i) ?: continue
                // parseRgb returns -1 for a missing or short array. Valid packed colors are
                // 0..0xFFFFFF, so a negative value flags absence.
                val c0 = parseRgb(ev, "start")
                if (c0 < 0) continue
                // The end color falls back to the start color.
                val c1 = parseRgb(ev, "end").let { if (it >= 0) it else c0 }
                val st = ev.optJSONArray("startTime") ?: continue
                val et = ev.optJSONArray("endTime") ?: st
                val t1 = Math.round((bpm.seconds(tripleBeats(st)) + offsetSec) * 1000.0)
                val t2 = Math.round((bpm.seconds(tripleBeats(et)) + offsetSec) * 1000.0)
                val easing = ev.optInt("easingType", 1)
                textEvents2.add(ColorEvent(t1, t2, c0, c1, easing))
            }
        }

        val scaleX = toAnim(bpm, ext?.optJSONArray("scaleXEvents"), 1.0)
        val scaleY = toAnim(bpm, ext?.optJSONArray("scaleYEvents"), 1.0)

        // Notes that are not objects or lack a startTime are dropped without error.
        val rawNotes = ArrayList<RawNote>()
        line.optJSONArray("notes")?.let { arr ->
            for (i in 0 until arr.length()) {
                val n = arr.optJSONObject(i) ?: continue
                val st = n.optJSONArray("startTime") ?: continue
                val et = n.optJSONArray("endTime") ?: st
                // Unlike event times, note times are neither shifted by offsetSec nor rounded to
                // milliseconds.
                val t1 = bpm.seconds(tripleBeats(st))
                // A tint takes precedence over color. When neither is present the color stays -1.
                val color = parseRgbOf(n, "tint").let { if (it >= 0) it else parseRgbOf(n, "color") }
                val note = RawNote(
                    type = n.optInt("type", 1),
                    noteTime = t1,
                    holdTime = bpm.seconds(tripleBeats(et)),
                    beatN = tripleBeats(st),
                    beatD = st.optInt(2, 1),
                    isAbove = n.optInt("above", 1) == 1,
                    x = n.optDouble("positionX", 0.0).takeIf { it.isFinite() } ?: 0.0,
                    yOff = n.optDouble("yOffset", 0.0).takeIf { it.isFinite() } ?: 0.0,
                    isFake = n.optInt("isFake", 0) != 0,
                    alpha = n.optDouble("alpha", 255.0).takeIf { it.isFinite() } ?: 255.0,
                    size = n.optDouble("size", 1.0).takeIf { it.isFinite() }?.toFloat() ?: 1f,
                    speed = n.optDouble("speed", 1.0).takeIf { it.isFinite() }?.toFloat() ?: 1f,
                    visibleTime = n.optDouble("visibleTime", 999999.0).takeIf { it.isFinite() } ?: 999999.0,
                    judgeArea = n.optDouble("judgeArea", 1.0).takeIf { it.isFinite() }?.toFloat()?.coerceAtLeast(0f) ?: 1f,
                    color = color,
                    hitTint = parseRgbOf(n, "tintHitEffects"),
                    hitsound = n.optString("hitsound", ""),
                )
                rawNotes.add(note)
            }
        }

        // Missing names and attachUI fall back to empty strings, and attachUI is trimmed of
        // surrounding whitespace.
        val name = line.optString("Name", "")
        val attachUI = line.optString("attachUI", "").trim()

        return ParsedLine(
            name = name,
            texName = texName,
            attachUI = attachUI,
            mvX = LayerAnim(mvXLayers),
            mvY = LayerAnim(mvYLayers),
            rot = LayerAnim(rotLayers),
            spd = LayerAnim(spdLayers),
            alpha = LayerAnim(aLayers),
            rawNotes = rawNotes,
            father = father,
            rotateWithFather = rotWithFather,
            yCtrl = yControl,
            posCtrl = posControl,
            sizeCtrl = sizeControl,
            alphaCtrl = alphaControl,
            incline = incline,
            displayText = displayText,
            textEvents = textEvents,
            scaleX = scaleX,
            scaleY = scaleY,
            zOrder = line.optInt("zOrder", 0),
            colorEvents = textEvents2,
            isCover = line.optInt("isCover", 1) == 1,
        )
    }

    /**
     * Reads a list of (x, value, easing) points stored under key, with the value read from valKey.
     */
    private fun parseCtrl(line: JSONObject, key: String, valKey: String): List<CtrlEvent> {
        val arr = line.optJSONArray(key) ?: return emptyList()
        val out = ArrayList<CtrlEvent>(arr.length())
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            // A NaN default forces the continue, so points without a finite value are dropped,
            // while a missing x becomes 0.
            val v = e.optDouble(valKey, Double.NaN).takeIf { it.isFinite() } ?: continue
            val x = e.optDouble("x", 0.0).takeIf { it.isFinite() } ?: 0.0
            // Easing defaults to 1, which is the easing the two-point check below tests for.
            out.add(CtrlEvent(x.toFloat(), v.toFloat(), e.optInt("easing", 1)))
        }
        // A two-point linear control starting at 1 is treated as no control.
        if (out.size == 2 && out[0].easing == 1 && kotlin.math.abs(out[0].value - 1f) < 1e-4f)
            return emptyList()
        return out
    }

    /**
     * Packs the first three numbers as 0xRRGGBB. Each number is truncated and then clamped: [300,
     * 128.7, -5] gives r=255, g=128, b=0, which is 0xFF8000. A non-numeric entry ends up as 0.
     */
    private fun parseRgb(obj: JSONObject, key: String): Int {
        val arr = obj.optJSONArray(key) ?: return -1
        if (arr.length() < 3) return -1
        val r = arr.optDouble(0, -1.0).toInt().coerceIn(0, 255)
        val g = arr.optDouble(1, -1.0).toInt().coerceIn(0, 255)
        val b = arr.optDouble(2, -1.0).toInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or b
    }

    /**
     * Same packing as parseRgb. It serves the tint, color and tintHitEffects fields of notes, and
     * -1 again means absent.
     */
    private fun parseRgbOf(obj: JSONObject, key: String): Int {
        val arr = obj.optJSONArray(key) ?: return -1
        if (arr.length() < 3) return -1
        val r = arr.optDouble(0, -1.0).toInt().coerceIn(0, 255)
        val g = arr.optDouble(1, -1.0).toInt().coerceIn(0, 255)
        val b = arr.optDouble(2, -1.0).toInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or b
    }
}
