/*
 * Scans raw JSON bytes, maps a numeric easing type and a progress value to an eased value, and
 * sums layered animations at a given time. JsonDoc parses nothing until members, has, member or
 * arrayElements is first used. From then on every lookup reuses the same byte offsets into the
 * original array. Values come back as copied raw byte slices, and callers decode them themselves.
 */
package com.braverix

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object PezImporter {

    /** Easing curves selected by a numeric type; the input is clamped to 0..1 and unknown types are linear. */
    object Ease {
        /**
         * Reports false only for 0, 1 and -1, and each of those falls into the identity branch of
         * of.
         */
        fun isNonLinear(t: Int) = t != 0 && t != 1 && t != -1

        fun of(type: Int, x: Double): Double {
            // Clamping happens before dispatch, so of(2, 1.5) evaluates sinOut(1.0) and returns
            // 1.0.
            val t = x.coerceIn(0.0, 1.0)
            return when (type) {
                2 -> sinOut(t); 3 -> sinIn(t); 4 -> quadOut(t); 5 -> quadIn(t)
                6 -> sinInOut(t); 7 -> quadInOut(t); 8 -> cubicOut(t); 9 -> cubicIn(t)
                10 -> quartOut(t); 11 -> quartIn(t); 12 -> cubicInOut(t); 13 -> quartInOut(t)
                14 -> quintOut(t); 15 -> quintIn(t); 16 -> expoOut(t); 17 -> expoIn(t)
                18 -> circOut(t); 19 -> circIn(t); 20 -> backOut(t); 21 -> backIn(t)
                22 -> circInOut(t); 23 -> backInOut(t); 24 -> elasticOut(t); 25 -> elasticIn(t)
                26 -> bounceOut(t); 27 -> bounceIn(t); 28 -> bounceInOut(t); 29 -> elasticInOut(t)
                else -> t
            }
        }

        private const val C1 = 1.70158; private const val C2 = 2.5949095; private const val C3 = 2.70158
        /**
         * For example, quadOut(0.5) = 1 - 0.25 = 0.75.
         */
        private fun quadOut(t: Double) = 1 - (1 - t).let { it * it }
        private fun quadIn(t: Double) = t * t
        /**
         * Both halves meet at t = 0.5: the first gives 2·0.25 = 0.5 and the second gives 1 - 1/2 =
         * 0.5.
         */
        private fun quadInOut(t: Double) = if (t < 0.5) 2 * t * t else 1 - Math.pow(-2 * t + 2, 2.0) / 2
        private fun cubicOut(t: Double) = 1 - Math.pow(1 - t, 3.0)
        private fun cubicIn(t: Double) = t * t * t
        private fun cubicInOut(t: Double) = if (t < 0.5) 4 * t * t * t else 1 - Math.pow(-2 * t + 2, 3.0) / 2
        private fun quartOut(t: Double) = 1 - Math.pow(1 - t, 4.0)
        private fun quartIn(t: Double) = t * t * t * t
        private fun quartInOut(t: Double) = if (t < 0.5) 8 * t * t * t * t else 1 - Math.pow(-2 * t + 2, 4.0) / 2
        private fun quintOut(t: Double) = 1 - Math.pow(1 - t, 5.0)
        private fun quintIn(t: Double) = t * t * t * t * t
        /**
         * The guard makes expoIn(0) exactly 0; otherwise the formula would give 2^-10, about
         * 0.000977.
         */
        private fun expoIn(t: Double) = if (t <= 0.0) 0.0 else Math.pow(2.0, 10 * t - 10)
        /**
         * The guard makes expoOut(1) exactly 1 instead of 1 - 2^-10.
         */
        private fun expoOut(t: Double) = if (t >= 1.0) 1.0 else 1 - Math.pow(2.0, -10 * t)
        /**
         * The square-root argument is held at zero or above, so the result is never NaN.
         */
        private fun circIn(t: Double) = 1 - sqrt((1 - t * t).coerceAtLeast(0.0))
        private fun circOut(t: Double) = sqrt((1 - (t - 1) * (t - 1)).coerceAtLeast(0.0))
        private fun circInOut(t: Double) = if (t < 0.5) (1 - sqrt((1 - 4 * t * t).coerceAtLeast(0.0))) / 2
        else (sqrt((1 - Math.pow(-2 * t + 2, 2.0)).coerceAtLeast(0.0)) + 1) / 2
        /**
         * Back curves overshoot the 0..1 range even though the input is clamped.
         */
        private fun backOut(t: Double): Double { val d = t - 1; return 1 + C3 * Math.pow(d, 3.0) + C1 * Math.pow(d, 2.0) }
        /**
         * For example, backIn(0.5) = C3·0.125 - C1·0.25 ≈ -0.088, which dips below zero.
         */
        private fun backIn(t: Double) = C3 * t * t * t - C1 * t * t
        private fun backInOut(t: Double) = if (t < 0.5) (Math.pow(2 * t, 2.0) * ((C2 + 1) * 2 * t - C2)) / 2
        else (Math.pow(2 * t - 2, 2.0) * ((C2 + 1) * (2 * t - 2) + C2) + 2) / 2
        private fun elasticIn(t: Double): Double { if (t <= 0.0) return 0.0; if (t >= 1.0) return 1.0; val d = t * 10; return -Math.pow(2.0, d - 10) * sin((d - 10.75) * ((2 * PI) / 3)) }
        /**
         * Elastic output can exceed 1. For example, elasticOut(0.1) = 0.5·sin(π/6) + 1 = 1.25.
         */
        private fun elasticOut(t: Double): Double { if (t <= 0.0) return 0.0; if (t >= 1.0) return 1.0; return Math.pow(2.0, -10 * t) * sin((t * 10 - 0.75) * ((2 * PI) / 3)) + 1 }
        private fun elasticInOut(t: Double): Double { if (t <= 0.0) return 0.0; if (t >= 1.0) return 1.0
            return if (t < 0.5) { val d = t * 20; -(Math.pow(2.0, d - 10) * sin((d - 11.125) * ((2 * PI) / 4.5))) / 2 } else Math.pow(2.0, -20 * t + 10) * sin((20 * t - 11.125) * ((2 * PI) / 4.5)) / 2 + 1 }
        private fun bounceOut(t: Double): Double {
            // Segment bounds are multiples of 1 / 2.75.
            val n1 = 7.5625
            // Each branch is a parabola scaled by n1. For example, t = 0.5 lands in the second
            // segment with d ≈ -0.04545, giving 0.015625 + 0.75 = 0.765625. At t = 1 the last
            // segment gives exactly 1.
            return when {
                t < 0.36363636363636365 -> n1 * t * t
                t < 0.7272727272727273 -> { val d = t - 0.5454545454545454; n1 * d * d + 0.75 }
                t < 0.9090909090909091 -> { val d = t - 0.8181818181818182; n1 * d * d + 0.9375 }
                else -> { val d = t - 0.9545454545454546; n1 * d * d + 0.984375 }
            }
        }
        /**
         * Mirrors bounceOut in both time and value.
         */
        private fun bounceIn(t: Double) = 1 - bounceOut(1 - t)
        /**
         * Each half runs a bounce at double speed and scales it into half of the output range.
         * Both halves give 0.5 at t = 0.5.
         */
        private fun bounceInOut(t: Double) = if (t < 0.5) (1 - bounceOut(1 - 2 * t)) / 2 else (1 + bounceOut(2 * t - 1)) / 2
        private fun sinIn(t: Double) = 1 - cos(t * PI / 2)
        private fun sinOut(t: Double) = sin(t * PI / 2)
        private fun sinInOut(t: Double) = -(cos(PI * t) - 1) / 2
    }

    /** Minimal JSON object/array scanner over raw bytes. */
    class JsonDoc(private val b: ByteArray) {
        /**
         * Maps each top-level key to the half-open byte range of its value. A repeated key keeps
         * the range of its last occurrence. Keys are the raw bytes between the quotes, with
         * escapes left undecoded.
         */
        val members: Map<String, IntRange> by lazy { scan() }
        fun has(name: String) = name in members
        /**
         * Returns a copy, so changes to it do not reach the scanned bytes. The result is null when
         * the key is absent.
         */
        fun member(name: String): ByteArray? = members[name]?.let { b.copyOfRange(it.first, it.last + 1) }

        /** Each element of the array member [name], as raw JSON bytes. */
        fun arrayElements(name: String): Sequence<ByteArray> = sequence {
            val r = members[name] ?: return@sequence
            // Uses the same skipping rules as scan. For {"a": [1, 2]}, it yields "1" and then "2"
            // before stopping at the closing bracket.
            var i = skipWs(r.first)
            if (i >= b.size || b[i] != '['.code.toByte()) return@sequence
            i++
            while (true) {
                i = skipWs(i); if (i >= b.size) return@sequence
                if (b[i] == ']'.code.toByte()) return@sequence
                // A malformed element ends the sequence quietly and yields nothing past the last
                // good element.
                val end = skipValue(i); if (end < 0) return@sequence
                yield(b.copyOfRange(i, end))
                i = skipWs(end)
                if (i < b.size && b[i] == ','.code.toByte()) i++ else return@sequence
            }
        }

        /**
         * Stops at the first malformed token and returns every member found before it. Input that
         * does not start with an object gives an empty map.
         */
        private fun scan(): Map<String, IntRange> {
            val out = HashMap<String, IntRange>()
            var i = skipWs(0)
            if (i >= b.size || b[i] != '{'.code.toByte()) return out
            i++
            while (true) {
                i = skipWs(i)
                if (i >= b.size || b[i] == '}'.code.toByte()) return out
                if (b[i] != '"'.code.toByte()) return out
                val keyEnd = skipString(i + 1); if (keyEnd < 0) return out
                // Decodes from offset i + 1 so the opening quote is left out; the closing quote
                // sits at keyEnd.
                val key = String(b, i + 1, keyEnd - i - 1, Charsets.UTF_8)
                i = skipWs(keyEnd + 1)
                if (i >= b.size || b[i] != ':'.code.toByte()) return out
                val vStart = skipWs(i + 1)
                val vEnd = skipValue(vStart); if (vEnd < 0) return out
                // For {"a": [1, 2]}, the value starts at '[' (index 6) and ends just past ']'
                // (index 12). The range 6 until 12 therefore covers "[1, 2]".
                out[key] = vStart until vEnd
                i = skipWs(vEnd)
                if (i < b.size && b[i] == ','.code.toByte()) i++ else return out
            }
        }

        /** Index just past the JSON value starting at [start] (string / object / array / literal / number), or -1. */
        private fun skipValue(start: Int): Int {
            val i = start
            if (i >= b.size) return -1
            when (b[i]) {
                '"'.code.toByte() -> { val e = skipString(i + 1); return if (e < 0) -1 else e + 1 }
                '{'.code.toByte(), '['.code.toByte() -> {
                    // Tracks one depth counter for both bracket kinds, so the value ends when the
                    // count returns to zero.
                    var depth = 0; var k = i
                    while (k < b.size) {
                        when (b[k]) {
                            '"'.code.toByte() -> { k = skipString(k + 1); if (k < 0) return -1 }
                            '{'.code.toByte(), '['.code.toByte() -> depth++
                            '}'.code.toByte(), ']'.code.toByte() -> { depth--; if (depth == 0) return k + 1 }
                        }
                        k++
                    }
                    // Reached when the input ends before the brackets balance.
                    return -1
                }
                else -> { // number / true / false / null
                    var k = i
                    // A literal runs until a delimiter or whitespace. If start already sits on
                    // one, the result is start itself and the range is empty.
                    while (k < b.size) { val c = b[k]; if (c == ','.code.toByte() || c == '}'.code.toByte() || c == ']'.code.toByte() || c == ' '.code.toByte() || c == '\t'.code.toByte() || c == '\n'.code.toByte() || c == '\r'.code.toByte()) break; k++ }
                    return k
                }
            }
        }

        /** [start] points just after the opening quote; returns the index of the closing quote, or -1. */
        private fun skipString(start: Int): Int {
            var i = start
            while (i < b.size) {
                val c = b[i]
                // A backslash skips the next byte as well, so an escaped quote never ends the
                // string. Bytes of multi-byte UTF-8 characters are all 0x80 or higher, so they
                // never match a quote or a backslash.
                if (c == '\\'.code.toByte()) { i += 2; continue }
                if (c == '"'.code.toByte()) return i
                i++
            }
            return -1
        }

        private fun skipWs(start: Int): Int {
            var i = start
            while (i < b.size) {
                val c = b[i]
                if (c == ' '.code.toByte() || c == '\t'.code.toByte() || c == '\n'.code.toByte() || c == '\r'.code.toByte()) i++ else break
            }
            // Returns b.size when only whitespace remains, and callers treat that as the end of
            // the input.
            return i
        }
    }

    /** Sum of several [Anim] layers evaluated at the same time. */
    private class LayerAnim(val layers: List<Anim>) {
        val isEmpty get() = layers.isEmpty()
        /**
         * Every layer is evaluated at the same t and the results are added. With no layers the sum
         * is 0.0.
         */
        fun at(t: Double): Double { if (layers.isEmpty()) return 0.0; var s = 0.0; for (l in layers) s += l.at(t); return s }
        /**
         * Appends each layer's times in layer order to the caller's list, without sorting or
         * removing duplicates.
         */
        fun collectTimes(out: MutableList<Double>) { for (l in layers) l.collectTimes(out) }
    }

}
