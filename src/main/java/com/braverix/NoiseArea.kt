/*
 * Holds a timed, axis-aligned rectangle with an appear/disappear lifetime, active intervals,
 * animated value tracks and optional rectangle keyframes. It reads these from two JSON layouts and
 * writes them back as JSON. The first layout uses screen percentages and seconds and is read by
 * parseOnePgr; the second uses beat triples, converted to milliseconds through Beats, and is read
 * by parseOne. parseAllAuto chooses between the two for each object. Both parsers let an optional
 * "_frphi" block override times, intervals, keys and flags; when that block is present the area is
 * marked dirty. Export reuses the stored source object unless the area is dirty, and otherwise
 * rebuilds a beat-triple object through build; it fills in missing anchors in both cases.
 */
package com.braverix

import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every time is in milliseconds. By default the rectangle spans -250..250 by -150..150, appears at
 * 0 and never disappears, because Double.MAX_VALUE marks an endless lifetime. raw holds the parsed
 * source object, which toJson returns as-is while dirty is false.
 */
class NoiseArea(
    val name: String = "",
    val left: Float = -250f,
    val bottom: Float = -150f,
    val right: Float = 250f,
    val top: Float = 150f,
    val appearMs: Double = 0.0,
    val disappearMs: Double = Double.MAX_VALUE,
    val invert: Boolean = false,
    val intervals: List<Interval> = emptyList(),
    val tracks: Map<String, List<NoiseEvent>> = emptyMap(),
    val layerId: String = "",
    val rectKeys: List<RectKey> = emptyList(),
    val visible: Boolean = true,
    val warning: Boolean = false,
    val dirty: Boolean = false,
    var raw: JSONObject? = null,
    val collapsed: Boolean = false,
) {
    /**
     * Gives the centre of the static rectangle only; rectKeys are not consulted, so for a keyed
     * area this can differ from the centre of rectAt.
     */
    val cx get() = (left + right) / 2f
    val cy get() = (bottom + top) / 2f

    /**
     * parseFrphi truncates key times to whole milliseconds and sorts the keys by timeMs, and the
     * binary search in rectAt depends on that order.
     */
    class RectKey(
        val timeMs: Long, val left: Float, val bottom: Float,
        val right: Float, val top: Float,
    )

    /**
     * Intervals parsed from the percentage layout get a readyFlash of 0.0; the beat layout and the
     * "_frphi" block default it to 0.5.
     */
    class Interval(
        val startMs: Double,
        val endMs: Double,
        val readyFlash: Double = 0.5,
    )

    /**
     * Moves a value from start to end across startMs..endMs. An anchor of NaN means unset, and on
     * export it becomes 0.5.
     */
    class NoiseEvent(
        val startMs: Double,
        val endMs: Double,
        val start: Float,
        val end: Float,
        val easing: Int = 1,
        val anchorX: Float = Float.NaN,
        val anchorY: Float = Float.NaN,
    )

    /** Rect at [nowMs], linearly interpolated between the surrounding rect keys. */
    fun rectAt(nowMs: Double): FloatArray {
        /**
         * Without keyframes the static rectangle is returned unchanged.
         */
        if (rectKeys.isEmpty()) {
            return floatArrayOf(left, bottom, right, top)
        }
        val first = rectKeys[0]
        /**
         * Times before the first key or after the last key hold that key's rectangle, so the
         * animation never extrapolates.
         */
        if (nowMs <= first.timeMs) {
            return floatArrayOf(first.left, first.bottom, first.right, first.top)
        }
        val last = rectKeys[rectKeys.size - 1]
        if (nowMs >= last.timeMs) {
            return floatArrayOf(last.left, last.bottom, last.right, last.top)
        }
        /**
         * Binary search keeping keys[lo].timeMs <= nowMs < keys[hi].timeMs until the two indices
         * are adjacent; for example, with keys at 0, 1000 and 2000 and nowMs 1500, lo ends at 1
         * and hi at 2.
         */
        var lo = 0; var hi = rectKeys.size - 1
        while (lo + 1 < hi) {
            val mid = (lo + hi) ushr 1
            if (rectKeys[mid].timeMs <= nowMs) lo = mid else hi = mid
        }
        val a = rectKeys[lo]; val b = rectKeys[hi]
        val span = (b.timeMs - a.timeMs).toDouble()
        /**
         * When the two bracketing keys share a timestamp, the later key is returned rather than
         * dividing by a zero span.
         */
        if (span <= 1e-9) {
            return floatArrayOf(b.left, b.bottom, b.right, b.top)
        }
        /**
         * This is the linear blend factor: between keys at 1000 and 2000 with a left edge going
         * from 0 to 100, nowMs 1500 gives t = 0.5 and a left edge of 50.
         */
        val t = ((nowMs - a.timeMs) / span).coerceIn(0.0, 1.0).toFloat()
        return floatArrayOf(
            a.left + (b.left - a.left) * t,
            a.bottom + (b.bottom - a.bottom) * t,
            a.right + (b.right - a.right) * t,
            a.top + (b.top - a.top) * t,
        )
    }

    /** Return a copied NoiseArea with selected fields replaced. */
    fun edited(
        rectKeys: List<RectKey> = this.rectKeys,
        visible: Boolean = this.visible,
        warning: Boolean = this.warning,
        tracks: Map<String, List<NoiseEvent>> = this.tracks,
    ) = NoiseArea(
        name = name, left = left, bottom = bottom, right = right, top = top,
        appearMs = appearMs, disappearMs = disappearMs, invert = invert,
        intervals = intervals, tracks = tracks, layerId = layerId,
        rectKeys = rectKeys, visible = visible, warning = warning,
        dirty = true, raw = null,
    )

    /**
     * Finds the last event whose startMs <= nowMs by binary search, which needs the list sorted by
     * startMs as parseTrack leaves it, and blends linearly within it. The fallback is returned
     * when the track is missing or empty, or when nowMs is before the first event. After an event
     * ends, the value holds at its end until the next event begins; for example, 0→10 over
     * 1000..2000 gives 5 at 1500 and 10 at 2500.
     */
    fun trackValue(track: String, nowMs: Double, fallback: Float): Float {
        val list = tracks[track] ?: return fallback
        if (list.isEmpty()) return fallback
        var lo = 0
        var hi = list.size - 1
        // -1 means no event has started yet.
        var current = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (list[mid].startMs <= nowMs) { current = mid; lo = mid + 1 } else hi = mid - 1
        }
        if (current < 0) return fallback
        val ev = list[current]
        // An event with zero or negative length is an instant jump to its end value.
        return if (ev.endMs <= ev.startMs) ev.end else {
            val t = ((nowMs - ev.startMs) / (ev.endMs - ev.startMs)).toFloat().coerceIn(0f, 1f)
            ev.start + (ev.end - ev.start) * t
        }
    }

    /**
     * Both the lifetime and the intervals are half-open. An area is active only while it is alive
     * and inside at least one interval, so an area without intervals is never active.
     */
    fun activeAt(nowMs: Double): Boolean {
        if (nowMs < appearMs || nowMs >= disappearMs) return false
        for (iv in intervals) {
            if (nowMs >= iv.startMs && nowMs < iv.endMs) return true
            // A zero-length interval still counts as active for one millisecond: start = end =
            // 3000 is active for 3000 <= nowMs < 3001. parseOnePgr produces such an interval when
            // the enable and disable times are equal.
            if (iv.startMs == iv.endMs && nowMs >= iv.startMs && nowMs < iv.startMs + 1.0) return true
        }
        return false
    }

    /**
     * Checks only the lifetime window and ignores the active intervals.
     */
    fun aliveAt(nowMs: Double): Boolean = nowMs >= appearMs && nowMs < disappearMs

    companion object {
        /**
         * anchorOf and ensureAnchors write these values in place of any anchor that is missing or
         * not finite.
         */
        private const val DEFAULT_ANCHOR_X = 0.5
        private const val DEFAULT_ANCHOR_Y = 0.5

        /**
         * Converts beat positions to milliseconds using a piecewise-constant tempo list made of
         * (beat, bpm) pairs.
         */
        class Beats(items: List<Pair<Double, Double>>) {
            private val startBeats: DoubleArray; private val startSec: DoubleArray; private val bpms: DoubleArray
            init {
                // Drops tempos that are not finite or not positive and sorts the rest by beat. If
                // none remain, a single 120 BPM segment at beat 0 is used.
                val list = items.filter { it.second.isFinite() && it.second > 0.0 }
                    .sortedBy { it.first }.ifEmpty { listOf(0.0 to 120.0) }
                startBeats = DoubleArray(list.size); startSec = DoubleArray(list.size); bpms = DoubleArray(list.size)
                // acc accumulates the seconds at which each segment starts, adding the beat delta
                // times 60/bpm of the previous segment. With (0,120) and (4,60), segment 1 starts
                // at 4 × 0.5 = 2 s.
                var acc = 0.0; var pb = 0.0; var prev = false; var i = 0
                for ((beat, bpmV) in list) {
                    if (prev) acc += (beat - pb) * (60.0 / list[i - 1].second)
                    startBeats[i] = beat; startSec[i] = acc; bpms[i] = bpmV; prev = true; pb = beat; i++
                }
            }
            /**
             * Uses the last segment starting at or before the beat, or segment 0 for earlier
             * beats, so those extrapolate at the first tempo. With (0,120) and (4,60), beat 6
             * gives 2 + 2 × 1 = 4 s, which is 4000 ms. Input that is not finite gives NaN, and the
             * parsers treat NaN as a missing time.
             */
            fun ms(beats: Double): Double {
                if (!beats.isFinite()) return Double.NaN
                var i = startBeats.size - 1
                while (i > 0 && startBeats[i] > beats) i--
                return (startSec[i] + (beats - startBeats[i]) * (60.0 / bpms[i])) * 1000.0
            }
        }

        /**
         * A null field means the "_frphi" block lacked that value, and the caller then keeps its
         * own parsed value. keys is never null, so a block without keys yields no keyframes.
         */
        internal class Frphi(
            val keys: List<RectKey>,
            val visible: Boolean,
            val warning: Boolean,
            val appearMs: Double?,
            val disappearMs: Double?,
            val intervals: List<Interval>?,
        )

        /**
         * Lists the track keys in the order parseOne reads them and build writes them.
         */
        val TRACKS = arrayOf("moveXEvents","moveYEvents","rotateEvents","scaleXEvents","scaleYEvents")
        /**
         * Also includes "scaleEvents", so that ensureAnchors repairs anchors in stored source
         * objects that still use that key.
         */
        private val ANCHOR_TRACKS = arrayOf("moveXEvents","moveYEvents","rotateEvents","scaleXEvents","scaleYEvents","scaleEvents")

        /**
         * Reads only the beat layout. Entries that are not objects are skipped silently. An
         * exception from parseOne counts that entry as bad instead of aborting, and one warning
         * with the total count is added at the end.
         */
        fun parseAll(arr: JSONArray?, bpmItems: List<Pair<Double, Double>>, warnings: MutableList<String>? = null): List<NoiseArea> {
            arr ?: return emptyList()
            if (arr.length() == 0) return emptyList()
            val beats = Beats(bpmItems)
            val out = ArrayList<NoiseArea>(arr.length())
            var bad = 0
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val a = runCatching { parseOne(o, beats) }.getOrNull()
                if (a != null) out += a else bad++
            }
            if (bad > 0) warnings?.add("噪域有 ${bad} 块字段不完整，已跳过（其余照常读取）")
            return out
        }

        /**
         * Passes every object entry through parseOnePgr without catching exceptions; entries that
         * are not objects are skipped.
         */
        fun parseAllPgr(arr: JSONArray?, warnings: MutableList<String>? = null): List<NoiseArea> {
            arr ?: return emptyList()
            if (arr.length() == 0) return emptyList()
            val out = ArrayList<NoiseArea>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out += parseOnePgr(o)
            }
            return out
        }

        /**
         * Chooses a parser for each object: the presence of either percentage key selects
         * parseOnePgr, and anything else goes through parseOne. Both layouts may appear in one
         * array.
         */
        fun parseAllAuto(arr: JSONArray?, bpmItems: List<Pair<Double, Double>> = emptyList(), warnings: MutableList<String>? = null): List<NoiseArea> {
            arr ?: return emptyList()
            if (arr.length() == 0) return emptyList()
            // Without tempo items, a single default Beats object at 120 BPM is created on first
            // need and then reused, so beat 2 maps to 1000 ms.
            val beats = if (bpmItems.isEmpty()) null else Beats(bpmItems)
            var fallbackBeats: Beats? = null
            val out = ArrayList<NoiseArea>(arr.length())
            var bad = 0
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.has("bottomLeftPercentage") || o.has("topRightPercentage")) {
                    out += parseOnePgr(o)
                } else {
                    val a = runCatching { parseOne(o, beats ?: fallbackBeats ?: Beats(emptyList()).also { fallbackBeats = it }) }.getOrNull()
                    if (a != null) out += a else bad++
                }
            }
            if (bad > 0) warnings?.add("噪域有 ${bad} 块字段不完整，已跳过（其余照常读取）")
            return out
        }

        /**
         * Returns null only when the block is absent. Any present block overrides the parser's
         * values for the fields it contains.
         */
        private fun parseFrphi(fr: JSONObject?): Frphi? {
            if (fr == null) return null
            val keys = ArrayList<RectKey>()
            fr.optJSONArray("rectKeys")?.let { ka ->
                for (i in 0 until ka.length()) {
                    val o = ka.optJSONObject(i) ?: continue
                    // A key without a time is dropped. Missing edges default to 0, and a key with
                    // any value that is not finite is skipped.
                    val t = o.optDouble("t", Double.NaN); val l = o.optDouble("l", 0.0)
                    val b = o.optDouble("b", 0.0); val r = o.optDouble("r", 0.0); val tt = o.optDouble("top", 0.0)
                    if (!t.isFinite() || !l.isFinite() || !b.isFinite() || !r.isFinite() || !tt.isFinite()) continue
                    keys.add(RectKey(t.toLong(), l.toFloat(), b.toFloat(), r.toFloat(), tt.toFloat()))
                }
            }
            // Sorting is required by the binary search in rectAt.
            if (keys.size > 1) keys.sortBy { it.timeMs }
            // intervals stays null when the array is absent, so the caller keeps its own
            // intervals. Reversed pairs are swapped, and rf defaults to 0.5.
            val intervals = fr.optJSONArray("intervals")?.let { ia ->
                val list = ArrayList<Interval>()
                for (i in 0 until ia.length()) {
                    val o = ia.optJSONObject(i) ?: continue
                    val s = o.optDouble("s", Double.NaN); val e = o.optDouble("e", Double.NaN)
                    if (!s.isFinite() || !e.isFinite()) continue
                    val lo = minOf(s, e); val hi = maxOf(s, e)
                    list.add(Interval(lo, hi, o.optDouble("rf", 0.5)))
                }
                list
            }
            val visible = fr.optBoolean("visible", true)
            val warning = fr.optBoolean("warning", false)
            // Values that are missing or not finite become null, leaving the caller's times in
            // place.
            val appearMs = fr.optDouble("appearMs", Double.NaN).takeIf { it.isFinite() }
            val disappearMs = fr.optDouble("disappearMs", Double.NaN).takeIf { it.isFinite() }
            return Frphi(keys, visible, warning, appearMs, disappearMs, intervals)
        }

        /** Maps a 0..1 screen percentage to world coordinates. */
        private fun pctToWorldX(pct: Double): Float = (((pct - 0.5) * 2.0) * 675.0).toFloat()

        /**
         * The axis is flipped compared with X: pct 0 gives 450, pct 0.5 gives 0 and pct 1 gives
         * -450.
         */
        private fun pctToWorldY(pct: Double): Float = (((0.5 - pct) * 2.0) * 450.0).toFloat()

        /**
         * A missing block, a missing key or a value that is not finite all read as 0.0, which maps
         * to pct 0.
         */
        private fun parseOnePgrNum(o: JSONObject, block: String, key: String): Double =
            o.optJSONObject(block)?.optDouble(key, 0.0)?.takeIf { it.isFinite() } ?: 0.0

        /**
         * Converts seconds to milliseconds; a missing or non-finite value becomes NaN so the
         * caller can fall back.
         */
        private fun parseOnePgrSec(o: JSONObject, key: String): Double =
            o.optDouble(key, Double.NaN).takeIf { it.isFinite() }?.times(1000.0) ?: Double.NaN

        fun parseOnePgr(o: JSONObject): NoiseArea {
            var left = pctToWorldX(parseOnePgrNum(o, "bottomLeftPercentage", "x"))
            var bottom = pctToWorldY(parseOnePgrNum(o, "bottomLeftPercentage", "y"))
            var right = pctToWorldX(parseOnePgrNum(o, "topRightPercentage", "x"))
            var top = pctToWorldY(parseOnePgrNum(o, "topRightPercentage", "y"))
            if (!left.isFinite()) left = -250f
            if (!bottom.isFinite()) bottom = -150f
            if (!right.isFinite()) right = 250f
            if (!top.isFinite()) top = 150f
            // Because Y is flipped, the corners often arrive reversed. A bottom-left y of 0.2
            // gives 270 and a top-right y of 0.8 gives -270, so after the swap bottom = -270 and
            // top = 270.
            if (right < left) { val t = left; left = right; right = t }
            if (top < bottom) { val t = bottom; bottom = top; top = t }

            var appearMs = parseOnePgrSec(o, "appearTime")
            var disappearMs = parseOnePgrSec(o, "disappearTime")
            val enableMs = parseOnePgrSec(o, "enableTime")
            val disableMs = parseOnePgrSec(o, "disableTime")
            // appear falls back to enableTime and then to 0. disappear falls back to disableTime
            // and then to never. disappear is then clamped so it is not before appear.
            if (!appearMs.isFinite()) appearMs = if (enableMs.isFinite()) enableMs else 0.0
            if (!disappearMs.isFinite()) disappearMs = if (disableMs.isFinite()) disableMs else Double.MAX_VALUE
            if (disappearMs < appearMs) disappearMs = appearMs

            val intervals = ArrayList<Interval>(1)
            // Builds the single active interval from enableTime (or appear) to disableTime (or
            // disappear), with readyFlash 0.
            val flashFrom = if (enableMs.isFinite()) enableMs else appearMs
            val flashTo = if (disableMs.isFinite()) disableMs else disappearMs
            // A reversed window produces no interval. Equal ends produce a zero-length interval,
            // which activeAt treats as one millisecond long.
            if (flashTo > flashFrom || flashTo == flashFrom) {
                intervals.add(Interval(minOf(flashFrom, flashTo), maxOf(flashFrom, flashTo), 0.0))
            }

            // The combined move and scale arrays are split into separate X and Y tracks, which
            // build writes back under the keys in TRACKS.
            val tracks = LinkedHashMap<String, List<NoiseEvent>>(4)
            pgrMoveBoth(o.optJSONArray("moveEvents"))?.let {
                tracks["moveXEvents"] = it[0]
                tracks["moveYEvents"] = it[1]
            }
            pgrRot(o.optJSONArray("rotateEvents"))?.let { tracks["rotateEvents"] = it }
            pgrScaleBoth(o.optJSONArray("scaleEvents"))?.let {
                tracks["scaleXEvents"] = it[0]
                tracks["scaleYEvents"] = it[1]
            }

            // Values from "_frphi" take precedence, and dirty is set whenever the block exists, so
            // export rebuilds the object. layerId is not read in this layout.
            val frphi = parseFrphi(o.optJSONObject("_frphi"))
            val name = o.optString("Name", "")
            val appearFromFrphi = frphi?.appearMs ?: appearMs
            val disappearFromFrphi = frphi?.disappearMs ?: disappearMs
            val invert = o.optBoolean("isSubtract", false)
            val intervalsFromFrphi = frphi?.intervals ?: intervals
            val rectKeysFromFrphi = frphi?.keys ?: emptyList()
            val visibleFromFrphi = frphi?.visible ?: true
            val warningFromFrphi = frphi?.warning ?: false
            return NoiseArea(
                name = name,
                left = left, bottom = bottom, right = right, top = top,
                appearMs = appearFromFrphi,
                disappearMs = disappearFromFrphi,
                invert = invert,
                intervals = intervalsFromFrphi,
                tracks = tracks,
                rectKeys = rectKeysFromFrphi,
                visible = visibleFromFrphi,
                warning = warningFromFrphi,
                dirty = frphi != null,
                raw = o,
            )
        }

        /**
         * Each entry is a keyframe giving the target position at its time. Each event runs from
         * the previous keyframe (starting at 0 ms and position 0) to this one. With times 1 s and
         * 3 s and x pcts 1 and 0.5, X runs 0→675 over 0..1000, then 675→0 over 1000..3000.
         */
        private fun pgrMoveBoth(a: JSONArray?): Array<List<NoiseEvent>>? {
            a ?: return null
            if (a.length() == 0) return null
            val xs = ArrayList<NoiseEvent>(a.length())
            val ys = ArrayList<NoiseEvent>(a.length())
            var prevMs = 0.0
            var prevX = 0f; var prevY = 0f
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val time = o.optDouble("time", Double.NaN).takeIf { it.isFinite() }?.times(1000.0) ?: continue
                val endPos = o.optJSONObject("endPosition")
                val ex = pctToWorldX(endPos?.optDouble("x", 0.0) ?: 0.0)
                val ey = pctToWorldY(endPos?.optDouble("y", 0.0) ?: 0.0)
                if (!ex.isFinite() || !ey.isFinite()) continue
                // Times that go backwards are clamped to the previous end, so they become instant
                // jumps. Skipped entries do not advance prevMs or the previous values.
                val endMs = maxOf(prevMs, time)
                xs.add(NoiseEvent(prevMs, endMs, prevX, ex, o.optInt("easeTypeX", 1)))
                ys.add(NoiseEvent(prevMs, endMs, prevY, ey, o.optInt("easeTypeY", 1)))
                prevMs = endMs; prevX = ex; prevY = ey
            }
            // The X and Y lists always have equal length and share their time spans.
            return if (xs.isEmpty()) null else arrayOf<List<NoiseEvent>>(xs, ys)
        }

        /**
         * Works like pgrMoveBoth but starts at 0 degrees. The anchor is NaN without an anchor
         * object, and 0 when the object lacks a coordinate.
         */
        private fun pgrRot(a: JSONArray?): List<NoiseEvent>? {
            a ?: return null
            if (a.length() == 0) return null
            val out = ArrayList<NoiseEvent>(a.length())
            var prevMs = 0.0
            var prevR = 0f
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val time = o.optDouble("time", Double.NaN).takeIf { it.isFinite() }?.times(1000.0) ?: continue
                val deg = o.optDouble("rotation", 0.0).toFloat()
                if (!deg.isFinite()) continue
                val anchor = o.optJSONObject("anchor")
                val ax = anchor?.optDouble("x", 0.0)?.toFloat() ?: Float.NaN
                val ay = anchor?.optDouble("y", 0.0)?.toFloat() ?: Float.NaN
                val endMs = maxOf(prevMs, time)
                out.add(NoiseEvent(prevMs, endMs, prevR, deg, o.optInt("easeType", 1), ax, ay))
                prevMs = endMs; prevR = deg
            }
            return if (out.isEmpty()) null else out
        }

        /**
         * Works like pgrMoveBoth but starts from a scale of 1. A missing scale object or
         * coordinate also reads as 1.
         */
        private fun pgrScaleBoth(a: JSONArray?): Array<List<NoiseEvent>>? {
            a ?: return null
            if (a.length() == 0) return null
            val xs = ArrayList<NoiseEvent>(a.length())
            val ys = ArrayList<NoiseEvent>(a.length())
            var prevMs = 0.0
            var prevX = 1f; var prevY = 1f
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val time = o.optDouble("time", Double.NaN).takeIf { it.isFinite() }?.times(1000.0) ?: continue
                val scale = o.optJSONObject("scale")
                val sx = scale?.optDouble("x", 1.0)?.toFloat() ?: 1f
                val sy = scale?.optDouble("y", 1.0)?.toFloat() ?: 1f
                if (!sx.isFinite() || !sy.isFinite()) continue
                val anchor = o.optJSONObject("anchor")
                val ax = anchor?.optDouble("x", 0.0)?.toFloat() ?: Float.NaN
                val ay = anchor?.optDouble("y", 0.0)?.toFloat() ?: Float.NaN
                val endMs = maxOf(prevMs, time)
                xs.add(NoiseEvent(prevMs, endMs, prevX, sx, o.optInt("easeTypeX", 1), ax, ay))
                ys.add(NoiseEvent(prevMs, endMs, prevY, sy, o.optInt("easeTypeY", 1), ax, ay))
                prevMs = endMs; prevX = sx; prevY = sy
            }
            return if (xs.isEmpty()) null else arrayOf<List<NoiseEvent>>(xs, ys)
        }

        /**
         * A missing key gives NaN, which parseOne replaces with its defaults.
         */
        private fun parseOneBeat(o: JSONObject, beats: Beats, key: String): Double =
            o.optJSONArray(key)?.let { beats.ms(tripleBeatsOf(it)) } ?: Double.NaN

        /**
         * Each corner coordinate defaults separately, to -250, -150, 250 and 150, before the edges
         * are swapped into order.
         */
        fun parseOne(o: JSONObject, beats: Beats): NoiseArea {
            val blj = o.optJSONObject("bottomLeft"); val trj = o.optJSONObject("topRight")
            var left = blj?.optDouble("x", -250.0)?.toFloat() ?: -250f
            var bottom = blj?.optDouble("y", -150.0)?.toFloat() ?: -150f
            var right = trj?.optDouble("x", 250.0)?.toFloat() ?: 250f
            var top = trj?.optDouble("y", 150.0)?.toFloat() ?: 150f
            if (!left.isFinite()) left = -250f
            if (!bottom.isFinite()) bottom = -150f
            if (!right.isFinite()) right = 250f
            if (!top.isFinite()) top = 150f
            if (right < left) { val t = left; left = right; right = t }
            if (top < bottom) { val t = bottom; bottom = top; top = t }

            var appear = parseOneBeat(o, beats, "appearTime")
            var disappear = parseOneBeat(o, beats, "disappearTime")
            if (!appear.isFinite()) appear = 0.0
            if (!disappear.isFinite()) disappear = Double.MAX_VALUE

            val iv = ArrayList<Interval>()
            // Intervals missing either time are skipped. Reversed ends are swapped, and the list
            // is then sorted by start.
            o.optJSONArray("activeIntervals")?.let { a ->
                for (i in 0 until a.length()) {
                    val io = a.optJSONObject(i) ?: continue
                    val s = msOf(io, "startTime", beats); val e = msOf(io, "endTime", beats)
                    if (s.isNaN() || e.isNaN()) continue
                    val readyFlashRaw = io.opt("readyFlash")
                    // readyFlash true maps to 0.5 and false to 0.0. A finite, non-negative number
                    // is kept, and anything else becomes 0.5.
                    val rf = when (readyFlashRaw) {
                        is Boolean -> if (readyFlashRaw) 0.5 else 0.0
                        is Number -> readyFlashRaw.toDouble().takeIf { it.isFinite() && it >= 0.0 } ?: 0.5
                        else -> 0.5
                    }
                    iv.add(Interval(minOf(s, e), maxOf(s, e), rf))
                }
            }
            if (iv.size > 1) iv.sortBy { it.startMs }
            val tracks = LinkedHashMap<String, List<NoiseEvent>>()
            for (k in TRACKS) {
                val list = parseTrack(o.optJSONArray(k), beats)
                if (!list.isNullOrEmpty()) tracks[k] = list
            }

            val frphi = parseFrphi(o.optJSONObject("_frphi"))
            val name = o.optString("Name", "")
            val appearIn = frphi?.appearMs ?: appear
            // Without a "_frphi" override, disappear is raised to at least appear.
            val disappearIn = frphi?.disappearMs ?: maxOf(disappear, appear)
            val invert = o.optBoolean("isInvert", false)
            val intervalsIn = frphi?.intervals ?: iv
            val layerId = o.optString("layerId", "")
            val rectKeysIn = frphi?.keys ?: emptyList()
            val visibleIn = frphi?.visible ?: true
            val warningIn = frphi?.warning ?: false
            val dirtyIn = frphi != null
            return NoiseArea(
                name, left, bottom, right, top,
                appearIn, disappearIn, invert,
                // 两个以上 rect 键时，移动/缩放轨是 build 由键导出的，再叠到键上会放大两遍，只留旋转轨
                intervalsIn, if (rectKeysIn.size >= 2) tracks.filterKeys { it == "rotateEvents" } else tracks,
                layerId, rectKeysIn, visibleIn, warningIn, dirtyIn, o
            )
        }

        /**
         * Returns null for a missing or empty array, and parseOne stores no track in that case.
         * Reversed times are swapped, and the list is sorted by startMs, which the binary search
         * in trackValue requires.
         */
        private fun parseTrack(a: JSONArray?, beats: Beats): List<NoiseEvent>? {
            a ?: return null
            if (a.length() == 0) return null
            val out = ArrayList<NoiseEvent>(a.length())
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val s = msOf(o, "startTime", beats); val e = msOf(o, "endTime", beats)
                if (s.isNaN() || e.isNaN()) continue
                val v0 = o.optDouble("start", 0.0).toFloat(); val v1 = o.optDouble("end", 0.0).toFloat()
                if (!v0.isFinite() || !v1.isFinite()) continue
                val anchor = o.optJSONObject("anchor")
                val ax = anchor?.optDouble("x", 0.0)?.toFloat() ?: Float.NaN
                val ay = anchor?.optDouble("y", 0.0)?.toFloat() ?: Float.NaN
                out.add(NoiseEvent(minOf(s, e), maxOf(s, e), v0, v1, o.optInt("easingType", 1), ax, ay))
            }
            if (out.size > 1) out.sortBy { it.startMs }
            return out
        }

        private fun msOf(o: JSONObject, key: String, beats: Beats): Double =
            o.optJSONArray(key)?.let { beats.ms(tripleBeatsOf(it)) } ?: Double.NaN

        /**
         * Reads a [whole, numerator, denominator] triple as whole + numerator / denominator, so
         * [3, 1, 4] gives 3.25. Arrays shorter than three give 0, and a denominator that is zero
         * or not finite gives just the whole part.
         */
        fun tripleBeatsOf(a: JSONArray): Double {
            if (a.length() < 3) return 0.0
            val q = a.optDouble(0, 0.0); val n = a.optDouble(1, 0.0); val d = a.optDouble(2, 1.0)
            if (d == 0.0) return q
            return if (d.isFinite()) q + n / d else q
        }

        /**
         * Rebuilds an area when it is dirty or has no raw object, and otherwise reuses raw.
         * ensureAnchors then edits that same object, so the stored raw object is modified too.
         * With no beatsOfMs, beatsTriple divides milliseconds by 500.
         */
        fun toJson(list: List<NoiseArea>, beatsOfMs: ((Double) -> Double)? = null): JSONArray {
            val arr = JSONArray()
            for (a in list) arr.put(ensureAnchors((if (a.dirty) build(a, beatsOfMs) else a.raw ?: build(a, beatsOfMs))))
            return arr
        }

        fun toJsonObject(a: NoiseArea, beatsOfMs: ((Double) -> Double)? = null): JSONObject =
            ensureAnchors((if (a.dirty) build(a, beatsOfMs) else a.raw ?: build(a, beatsOfMs)))

        /**
         * Any event in these tracks without both anchor coordinates finite gets a fresh {0.5, 0.5}
         * anchor; a partly valid anchor is replaced whole.
         */
        private fun ensureAnchors(o: JSONObject): JSONObject {
            for (track in ANCHOR_TRACKS) {
                val events = o.optJSONArray(track) ?: continue
                for (i in 0 until events.length()) {
                    val ev = events.optJSONObject(i) ?: continue
                    val anchor = ev.optJSONObject("anchor")
                    val ax = anchor?.optDouble("x", Double.NaN) ?: Double.NaN
                    val ay = anchor?.optDouble("y", Double.NaN) ?: Double.NaN
                    if (!ax.isFinite() || !ay.isFinite()) ev.put("anchor",
                        JSONObject().put("x", DEFAULT_ANCHOR_X).put("y", DEFAULT_ANCHOR_Y))
                }
            }
            return o
        }

        /**
         * Both axes fall back to DEFAULT_ANCHOR_X, which equals DEFAULT_ANCHOR_Y.
         */
        private fun anchorOf(v: Float): Double = v.takeIf { it.isFinite() }?.toDouble() ?: DEFAULT_ANCHOR_X

        /**
         * The static rectangle is written from the first rect key when keys exist, so a
         * beat-layout reader starts at the keyed position.
         */
        private fun build(a: NoiseArea, beatsOfMs: ((Double) -> Double)?): JSONObject {
            val o = JSONObject()
            val k0 = a.rectKeys.firstOrNull()
            val outLeft = k0?.left ?: a.left
            val outBottom = k0?.bottom ?: a.bottom
            val outRight = k0?.right ?: a.right
            val outTop = k0?.top ?: a.top
            o.put("Name", a.name)
            o.put("bottomLeft", JSONObject().put("x", outLeft).put("y", outBottom))
            o.put("topRight", JSONObject().put("x", outRight).put("y", outTop))
            o.put("isInvert", a.invert)
            if (a.layerId.isNotEmpty()) o.put("layerId", a.layerId)
            o.put("appearTime", beatsTriple(a.appearMs, beatsOfMs))
            o.put("disappearTime", beatsTriple(a.disappearMs, beatsOfMs))
            val ia = JSONArray()
            for (iv in a.intervals) ia.put(JSONObject()
                .put("startTime", beatsTriple(iv.startMs, beatsOfMs))
                .put("endTime", beatsTriple(iv.endMs, beatsOfMs))
                .put("readyFlash", iv.readyFlash))
            o.put("activeIntervals", ia)

            // With two or more keys, the stored tracks are replaced by move and scale tracks
            // derived from the keys; parseOne drops them again, since the keys already carry them.
            val effective: Map<String, List<NoiseEvent>> = if (a.rectKeys.size >= 2) rectTracks(a) else a.tracks
            for (k in TRACKS) {
                val list = effective[k] ?: continue
                val arr = JSONArray()
                for (e in list) arr.put(JSONObject()
                    .put("startTime", beatsTriple(e.startMs, beatsOfMs))
                    .put("endTime", beatsTriple(e.endMs, beatsOfMs))
                    .put("start", e.start.toDouble())
                    .put("end", e.end.toDouble())
                    .put("easingType", e.easing)
                    .put("anchor", JSONObject()
                        .put("x", anchorOf(e.anchorX))
                        .put("y", anchorOf(e.anchorY))))
                o.put(k, arr)
            }

            // The "_frphi" block repeats the exact millisecond values. Because parseFrphi prefers
            // them, parsing again restores these values instead of the rounded beat triples.
            val frphiObj = JSONObject()
            frphiObj.put("visible", a.visible)
            frphiObj.put("warning", a.warning)
            frphiObj.put("appearMs", a.appearMs)
            frphiObj.put("disappearMs", a.disappearMs)
            val intervalsArr = JSONArray()
            for (iv in a.intervals) intervalsArr.put(JSONObject().put("s", iv.startMs).put("e", iv.endMs).put("rf", iv.readyFlash))
            frphiObj.put("intervals", intervalsArr)
            if (a.rectKeys.isNotEmpty()) {
                val keysArr = JSONArray()
                for (k in a.rectKeys) keysArr.put(
                    JSONObject().put("t", k.timeMs).put("l", k.left)
                        .put("b", k.bottom).put("r", k.right).put("top", k.top)
                )
                frphiObj.put("rectKeys", keysArr)
            }
            o.put("_frphi", frphiObj)
            return o
        }

        /**
         * Makes one event per pair of consecutive keys: move tracks carry the rectangle centres,
         * and scale tracks carry widths and heights relative to the first key. A key 100 wide at 0
         * ms followed by one 200 wide at 1000 ms gives scaleX 1→2 over 0..1000.
         */
        private fun rectTracks(a: NoiseArea): Map<String, List<NoiseEvent>> {
            val keys = a.rectKeys
            if (keys.size < 2) return emptyMap()
            // The 0.001 floor avoids dividing by zero when the first key has no width or height.
            val baseW = (keys[0].right - keys[0].left).coerceAtLeast(0.001f)
            val baseH = (keys[0].top - keys[0].bottom).coerceAtLeast(0.001f)
            val mx = ArrayList<NoiseEvent>(keys.size - 1)
            val my = ArrayList<NoiseEvent>(keys.size - 1)
            val sx = ArrayList<NoiseEvent>(keys.size - 1)
            val sy = ArrayList<NoiseEvent>(keys.size - 1)
            for (i in 0 until keys.size - 1) {
                val a0 = keys[i]; val b0 = keys[i + 1]
                val cx0 = (a0.left + a0.right) / 2f; val cy0 = (a0.bottom + a0.top) / 2f
                val cx1 = (b0.left + b0.right) / 2f; val cy1 = (b0.bottom + b0.top) / 2f
                val w0 = (a0.right - a0.left) / baseW; val w1 = (b0.right - b0.left) / baseW
                val h0 = (a0.top - a0.bottom) / baseH; val h1 = (b0.top - b0.bottom) / baseH
                val s = a0.timeMs.toDouble(); val e = b0.timeMs.toDouble()
                mx.add(NoiseEvent(s, e, cx0, cx1)); my.add(NoiseEvent(s, e, cy0, cy1))
                sx.add(NoiseEvent(s, e, w0, w1));   sy.add(NoiseEvent(s, e, h0, h1))
            }
            return mapOf("moveXEvents" to mx, "moveYEvents" to my, "scaleXEvents" to sx, "scaleYEvents" to sy)
        }

        /**
         * Whole-beat count written for never-ending times; tripleBeatsOf reads it back as 1048576
         * beats.
         */
        private const val NEVER_BEATS = 1048576.0

        /**
         * Candidate denominators, tried in ascending order.
         */
        private val DENS = intArrayOf(1,2,3,4,6,8,12,16,24,32,48,64,96,192)

        /**
         * Encodes a millisecond time as a beat triple through beatsOfMs, or at 120 BPM when it is
         * absent.
         */
        private fun beatsTriple(ms: Double, beatsOfMs: ((Double) -> Double)? = null): JSONArray {
            // Half of Double.MAX_VALUE and above counts as "never"
            if (ms >= 8.988465674311579E307) return JSONArray().put(NEVER_BEATS.toLong()).put(0).put(1)
            // Times that are not finite, zero or negative all encode as beat 0.
            if (!ms.isFinite() || ms <= 0.0) return JSONArray().put(0).put(0).put(1)
            val beats = beatsOfMs?.invoke(ms) ?: (ms / 500.0)
            if (!beats.isFinite()) return JSONArray().put(0).put(0).put(1)
            // Splits the beats into a whole part and a fraction, then writes the first denominator
            // that represents the fraction within 1e-6. For example, 1750 ms is 3.5 beats: d = 1
            // fails, d = 2 gives r = 1, so the result is [3, 1, 2]. A fraction just below 1 can
            // round to r = d, which still reads back as the next whole beat.
            val whole = floor(beats)
            val frac = beats - whole
            for (d in DENS) {
                val r = Math.round(frac * d).toInt()
                if (abs(r.toDouble() / d - frac) < 1e-6)
                    return JSONArray().put(whole.toLong()).put(r).put(d)
            }
            // When no denominator fits closely, the fraction is rounded to the nearest 1/192.
            val d = 192; val r = Math.round(frac * d).toInt()
            return JSONArray().put(whole.toLong()).put(r).put(d)
        }
    }
}
