/*
 * Renders timed screen effects described in a JSON list: times are given in beats and turned into
 * milliseconds through BPM segments, and each effect carries constant or keyframed parameters. The
 * caller calls update whenever the chart data may have changed, then each frame calls begin to get
 * a half-resolution offscreen canvas, draws the scene into it, and calls end. end runs every
 * active effect in list order, each reading one bitmap and writing the other, and then draws the
 * result scaled up onto the real canvas. Paints, the mesh array and scratch bitmaps are shared
 * fields reused by all effect routines, and release frees every bitmap.
 */
package com.braverix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class PezEffectRenderer {

    /**
     * length is the vector size. A variable has either a fixed value or keys, and with neither it
     * yields zeros of that length.
     */
    private class FxVar(val length: Int, private val fixed: FloatArray?, private val keys: List<FxKey>?) {
        /**
         * A time before the first key gives that key's start value. A time inside a key is eased
         * between v0 and v1, and any other time gives the last key's end value. Example: key
         * 1000..2000 ms from [0] to [10] with linear easing at t=1500 gives u=0.5 and the value
         * [5].
         */
        fun value(t: Long): FloatArray? {
            fixed?.let { return it }
            val ks = keys ?: return FloatArray(length)
            if (ks.isEmpty()) return FloatArray(length)
            if (t <= ks.first().t0) return ks.first().v0
            for (k in ks) {
                if (t in k.t0..k.t1) {
                    // At least 1 so a zero-length key does not divide by zero; its only time, t0,
                    // yields v0.
                    val span = max(1L, k.t1 - k.t0)
                    val u = ((t - k.t0).toFloat() / span).coerceIn(0f, 1f)
                    val e = ease(k.easing, u)
                    val r = FloatArray(length)
                    for (i in 0 until length) r[i] = k.v0[i] + (k.v1[i] - k.v0[i]) * e
                    return r
                }
            }
            return ks.last().v1
        }
    }

    /**
     * Times are in ms. buildFxVar has already fitted v0 and v1 to the variable's length.
     */
    private class FxKey(val t0: Long, val t1: Long, val v0: FloatArray, val v1: FloatArray, val easing: Int)

    /**
     * Active on the half-open range [startMs, endMs). shader picks the routine in applyOne.
     */
    private class Fx(val startMs: Long, val endMs: Long, val shader: String, val vars: Map<String, FxVar>) {
        /**
         * Uses only the first component, so a missing variable or an empty vector falls back to
         * def.
         */
        fun float(t: Long, name: String, def: Float): Float = vars[name]?.value(t)?.getOrNull(0) ?: def
        fun color(t: Long, name: String, def: FloatArray): FloatArray {
            // Needs at least four components; shorter vectors silently use the default.
            return vars[name]?.value(t)?.takeIf { it.size >= 4 } ?: def
        }
    }

    /**
     * Replaced as a whole by update; its order is the order in which effects are chained in end.
     */
    private var effects: List<Fx> = emptyList()
    /**
     * The inputs of the last parse, kept so that repeated calls with the same data skip parsing.
     */
    private var lastJson: String = ""; private var lastSegs: List<BpmSegment> = emptyList(); private var lastBpm: Double = 0.0

    private companion object {
        /**
         * Effects run at half size: a 1080x1920 view gets 540x960 buffers.
         */
        const val FX_SCALE = 0.5f

        /**
         * Input is clamped to 0..1. Codes 3 to 16 pick curves, and any other code, including the
         * parse default 1, is linear. Example: type 6 at u=0.5 gives 0.25, and type 5 gives 0.75.
         */
        fun ease(type: Int, u0: Float): Float {
            val u = u0.coerceIn(0f, 1f)
            return when (type) {
                3 -> sin(u * PI.toFloat() / 2f)
                4 -> 1f - cos(u * PI.toFloat() / 2f)
                5 -> { val k = 1f - u; 1f - k * k }
                6 -> u * u
                7 -> (1f - cos(u * PI.toFloat())) / 2f
                8 -> { if (u < 0.5f) 2f * u * u else { val k = 1f - u; 1f - 2f * k * k } }
                9 -> 1f - (1f - u).pow(3)
                10 -> u.pow(3)
                11 -> 1f - (1f - u).pow(4)
                12 -> u.pow(4)
                13 -> { if (u < 0.5f) u.pow(3) * 4f else 1f - (-2f * u + 2f).pow(3) / 2f }
                14 -> { if (u < 0.5f) u.pow(4) * 8f else 1f - (-2f * u + 2f).pow(4) / 2f }
                15 -> 1f - (1f - u).pow(5)
                16 -> u.pow(5)
                else -> u
            }
        }
    }

    fun update(json: String, segs: List<BpmSegment>, fallbackBpm: Double) {
        // On unchanged input the current effects stay as they are.
        if (json == lastJson && segs == lastSegs && fallbackBpm == lastBpm) return
        lastJson = json; lastSegs = segs; lastBpm = fallbackBpm
        // Any parse failure leaves no effects instead of throwing. The cache is already updated,
        // so the same bad input is not parsed again.
        effects = try {
            parse(json, segs, fallbackBpm)
        } catch (e: Throwable) {
            emptyList()
        }
    }

    /**
     * Uses the same half-open interval as end, so it matches exactly what end would draw.
     */
    fun hasActive(now: Long): Boolean = effects.any { now in it.startMs until it.endMs }

    private fun parse(json: String, bpmSegs: List<BpmSegment>, bpmFallback: Double): List<Fx> {
        if (json.isBlank()) return emptyList()
        // starts holds each segment's beat position, which beatsToMs uses to find the segment a
        // beat falls in.
        val segs = BpmTimeline.normalize(bpmSegs, bpmFallback)
        val starts = if (segs.isEmpty()) doubleArrayOf() else BpmTimeline.startBeats(segs)
        val arr = JSONArray(json)
        val out = ArrayList<Fx>(arr.length())
        for (k in 0 until arr.length()) {
            val fx = arr.optJSONObject(k) ?: continue
            val shader = fx.optString("shader", "").trim()
            // Entries without a shader name, or with end not after start, are skipped.
            if (shader.isEmpty()) continue
            // A missing time becomes 0 beats, which is 0 ms.
            val start = timeToMs(fx.opt("start"), segs, starts, bpmFallback)
            val end = timeToMs(fx.opt("end"), segs, starts, bpmFallback)
            if (end <= start) continue
            val vars = HashMap<String, FxVar>()
            val v = fx.optJSONObject("vars")
            if (v != null) {
                val it = v.keys()
                while (it.hasNext()) {
                    val name = it.next()
                    buildFxVar(v.opt(name), segs, starts, bpmFallback)?.let { vars[name] = it }
                }
            }
            out.add(Fx(start, end, shader, vars))
        }
        return out
    }

    // A time is a beat number or [whole, numerator, denominator].
    private fun timeToMs(node: Any?, segs: List<BpmSegment>, starts: DoubleArray, fallback: Double): Long {
        // Example: [2, 1, 4] is 2 + 1/4 = 2.25 beats. A zero denominator counts as 1, arrays
        // shorter than three use only their first entry, and any other node is 0.
        val beats = when (node) {
            is Number -> node.toDouble()
            is JSONArray -> if (node.length() >= 3) {
                val d = node.optDouble(2, 1.0).let { if (it == 0.0) 1.0 else it }
                node.optDouble(0, 0.0) + node.optDouble(1, 0.0) / d
            } else node.optDouble(0, 0.0)
            else -> 0.0
        }
        return beatsToMs(beats, segs, starts, fallback)
    }

    /**
     * Example without segments at 120 BPM: beat 4 gives 4 * 60000 / 120 = 2000 ms. With segments
     * it picks the last segment whose start beat is at or below the beat. If segment 1 starts at
     * beat 8 and 4000 ms at 60 BPM, beat 10 gives 4000 + 2 * 1000 = 6000 ms.
     */
    private fun beatsToMs(beat: Double, segs: List<BpmSegment>, starts: DoubleArray, fallback: Double): Long {
        if (segs.isEmpty() || starts.size != segs.size) {
            // A non-finite tempo, or one of 1 or lower, falls back to 120 BPM.
            val bpm = if (fallback.isFinite() && fallback > 1) fallback else 120.0
            return Math.round(beat * 60000.0 / bpm).coerceAtLeast(0)
        }
        // Results are never negative: zero or earlier beats map to 0 ms.
        if (beat <= 0) return 0
        var idx = segs.lastIndex
        for (i in 1 until segs.size) if (beat < starts[i]) { idx = i - 1; break }
        val s = segs[idx]
        return Math.round(s.startMs + (beat - starts[idx]) * 60000.0 / s.bpm).coerceAtLeast(0)
    }

    /**
     * A number gives a scalar, an array of plain values gives a fixed vector, and an array of
     * objects gives keyframes. Returning null drops the variable, so the effect uses its default.
     */
    private fun buildFxVar(node: Any?, segs: List<BpmSegment>, starts: DoubleArray, fallback: Double): FxVar? {
        if (node == null || node == JSONObject.NULL) return null
        if (node is Number) return FxVar(1, floatArrayOf(node.toFloat()), null)
        val arr = node as? JSONArray ?: return null
        if (arr.length() == 0) return null
        if (arr.opt(0) !is JSONObject) {
            val vec = fixedVectorToFloats(arr) ?: return null
            return FxVar(vec.size, vec, null)
        }
        val keys = ArrayList<FxKey>()
        var length = 0
        for (i in 0 until arr.length()) {
            val key = arr.optJSONObject(i) ?: continue
            val s = fixedVectorToFloats(key.opt("start")) ?: continue
            // A key without an end value holds its start value for its whole span.
            val e = fixedVectorToFloats(key.opt("end")) ?: s
            // The first accepted key sets the length; later keys are padded with zeros or cut to
            // it by fit.
            if (length == 0) length = s.size
            val st = timeToMs(key.opt("startTime"), segs, starts, fallback)
            // endTime is raised to startTime if earlier, which keeps every key's span
            // non-negative.
            val en = timeToMs(key.opt("endTime"), segs, starts, fallback).let { max(it, st) }
            val easing = key.optInt("easingType", 1)
            keys.add(FxKey(st, en, fit(s, length), fit(e, length), easing))
        }
        if (keys.isEmpty()) return null
        // Sorted by start because value treats the first key as the earliest.
        keys.sortBy { it.t0 }
        return FxVar(length.coerceAtLeast(1), null, keys)
    }

    // Four values are taken as a 0..255 color and scaled to 0..1.
    private fun fixedVectorToFloats(json: Any?): FloatArray? {
        // Example: [255, 128, 0, 255] becomes about [1, 0.502, 0, 1]. Every four-element vector is
        // scaled this way, whatever it is used for, and other lengths are kept raw.
        if (json is Number) return floatArrayOf(json.toFloat())
        val arr = json as? JSONArray ?: return null
        if (arr.length() == 0) return null
        if (arr.length() == 4) {
            return FloatArray(4) { arr.optDouble(it, 0.0).div(255.0).toFloat() }
        }
        return FloatArray(arr.length()) { arr.optDouble(it, 0.0).toFloat() }
    }

    private fun fit(v: FloatArray, length: Int): FloatArray {
        // Returns the same array when it already fits, so no copy is made then.
        if (v.size == length) return v
        return FloatArray(length) { if (it < v.size) v[it] else 0f }
    }

    /**
     * bmpA receives the scene drawn through begin, and bmpB is the second buffer for chaining
     * effects.
     */
    private var bmpA: Bitmap? = null
    private var bmpB: Bitmap? = null
    private var canvasA: Canvas? = null
    private var canvasB: Canvas? = null
    /**
     * Full view size, used to detect resizes and as the output rectangle in end.
     */
    private var viewW = 0
    private var viewH = 0

    // Returns a downscaled offscreen canvas cleared to black.
    fun begin(w: Int, h: Int): Canvas {
        // Before any valid size, a throwaway 1x1 canvas is returned; end then returns early
        // because bmpA is still null.
        ensureBuffers(w, h)
        val c = canvasA ?: Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // The matrix is reset each frame before scaling, so the caller draws in view coordinates
        // while pixels land at half size. SRC also overwrites alpha.
        c.setMatrix(null); c.scale(FX_SCALE, FX_SCALE)
        c.drawColor(Color.BLACK, PorterDuff.Mode.SRC)
        return c
    }

    // Runs active effects ping-ponging between the two buffers, then draws the result scaled up.
    fun end(outer: Canvas, now: Long) {
        // Without buffers, nothing is drawn to outer.
        val a = bmpA ?: return; val b = bmpB ?: return
        val ca = canvasA ?: return; val cb = canvasB ?: return
        // Each active effect reads src and writes dst, then the two swap. Example with two
        // effects: a goes to b, then b goes back to a, so the result is in a.
        var src = a; var dst = b; var dstCanvas = cb; var wrote = false
        for (fx in effects) {
            if (now !in fx.startMs until fx.endMs) continue
            // dst is cleared first because some routines only draw over part of it or add to it.
            dstCanvas.setMatrix(null); dstCanvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC)
            applyOne(fx, src, dst, dstCanvas, now)
            val tmp = src; src = dst; dst = tmp
            dstCanvas = if (dstCanvas === cb) ca else cb
            wrote = true
        }
        // With no active effect, the scene buffer is drawn unchanged.
        val finalBmp = if (wrote) src else a
        rectF.set(0f, 0f, viewW.toFloat(), viewH.toFloat())
        // Bitmap filtering on blitPaint smooths the 2x upscale.
        outer.drawBitmap(finalBmp, null, rectF, blitPaint)
    }

    /**
     * After this, bmpA is null, so the next begin builds new buffers.
     */
    fun release() {
        for (bmp in listOf(bmpA, bmpB, pixelBmp, blurBmp)) bmp?.recycle()
        bmpA = null; bmpB = null; pixelBmp = null; blurBmp = null
        canvasA = null; canvasB = null; pixelCanvas = null; blurCanvas = null
        vigShader = null
    }

    /**
     * Rebuilds only on a size change, and release recycles the old buffers first. Example: width
     * 1001 gives 500 pixels.
     */
    private fun ensureBuffers(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        if (bmpA != null && viewW == w && viewH == h) return
        release(); viewW = w; viewH = h
        val ew = max(1, (w * FX_SCALE).toInt()); val eh = max(1, (h * FX_SCALE).toInt())
        bmpA = Bitmap.createBitmap(ew, eh, Bitmap.Config.ARGB_8888)
        bmpB = Bitmap.createBitmap(ew, eh, Bitmap.Config.ARGB_8888)
        canvasA = Canvas(bmpA!!); canvasB = Canvas(bmpB!!)
    }

    /**
     * paint is shared by every effect routine. Each one sets the filter, xfermode, shader or alpha
     * it needs and clears what it set afterwards.
     */
    private val blitPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * No bitmap filtering, so pixel keeps hard block edges.
     */
    private val paintNoFilter = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = false }
    private val paintMesh = Paint(Paint.FILTER_BITMAP_FLAG)
    private val matrix = Matrix()
    private val rect = Rect()
    private val rectF = RectF()
    /**
     * The vignette gradient is cached by size, inner stop and edge color, which avoids building a
     * new shader on every frame.
     */
    private var vigShader: RadialGradient? = null
    private var vigW = 0; private var vigH = 0; private var vigInner = 0f; private var vigEdge = 0
    /**
     * Holds (n+1)^2 vertices with x and y each. Example: n=32 needs 33*33*2 = 2178 floats. noise
     * uses 24 and the warps use 32, so switching between them reallocates.
     */
    private var mesh = FloatArray(0); private var meshN = 0

    private fun ensureMesh(n: Int) {
        if (meshN == n && mesh.size >= (n + 1) * (n + 1) * 2) return
        meshN = n; mesh = FloatArray((n + 1) * (n + 1) * 2)
    }

    private fun applyOne(fx: Fx, src: Bitmap, dst: Bitmap, c: Canvas, t: Long) {
        // w and h are the buffer size, which is half the view size.
        val w = src.width; val h = src.height
        when (fx.shader) {
            "grayscale" -> grayscale(fx, src, dst, c, t)
            "chromatic" -> chromatic(fx, src, dst, c, t, w)
            "pixel" -> pixel(fx, src, dst, c, t)
            "vignette" -> vignette(fx, src, dst, c, t, w, h)
            "circleBlur" -> circleBlur(fx, src, dst, c, t)
            "noise" -> noise(fx, src, dst, c, t, w, h)
            "radialBlur" -> radialBlur(fx, src, dst, c, t, w, h)
            "fisheye" -> fisheye(fx, src, dst, c, t, w, h)
            "shockwave" -> shockwave(fx, src, dst, c, t, w, h)
            "glitch" -> glitch(fx, src, dst, c, t, w, h)
            else -> c.drawBitmap(src, 0f, 0f, null)
        }
    }

    private fun grayscale(fx: Fx, src: Bitmap, dst: Bitmap, c: Canvas, t: Long) {
        // Factor 1 gives full gray and factor 0 leaves colors unchanged; values outside 0..1 are
        // clamped.
        val v = clamp(fx.float(t, "factor", 1f))
        val gray = ColorMatrix()
        gray.setSaturation(1f - v)
        paint.colorFilter = ColorMatrixColorFilter(gray); paint.xfermode = null
        c.drawBitmap(src, 0f, 0f, paint)
        paint.colorFilter = null
    }

    private fun chromatic(fx: Fx, src: Bitmap, dst: Bitmap, c: Canvas, t: Long, w: Int) {
        c.drawColor(Color.BLACK, PorterDuff.Mode.SRC)
        val power = fx.float(t, "power", 0.01f)
        // Example: width 540 and power 0.01 shift red 2.7 pixels right and blue 2.7 pixels left.
        val d = w * power * 0.5f
        drawChannel(c, src, cmR, d)
        drawChannel(c, src, cmG, 0f)
        drawChannel(c, src, cmB, -d)
    }

    /**
     * Each matrix keeps one color channel plus alpha.
     */
    private val cmR = channelMatrix(0)
    private val cmG = channelMatrix(1)
    private val cmB = channelMatrix(2)
    private fun drawChannel(c: Canvas, src: Bitmap, cm: ColorMatrix, dx: Float) {
        paint.colorFilter = ColorMatrixColorFilter(cm)
        // ADD mode sums the three single-channel copies, so full color returns where they line up.
        paint.xfermode = addMode; paint.alpha = 255
        c.drawBitmap(src, dx, 0f, paint)
        paint.colorFilter = null; paint.xfermode = null
    }

    private val addMode = PorterDuffXfermode(PorterDuff.Mode.ADD)

    private var pixelBmp: Bitmap? = null
    private var pixelCanvas: Canvas? = null
    private fun pixel(fx: Fx, src: Bitmap, dst: Bitmap, c: Canvas, t: Long) {
        // size is in view pixels and is halved for the buffer. Example: 10 gives 5-pixel blocks,
        // or 108 columns across 540.
        val size = max(1, (fx.float(t, "size", 10f).coerceAtLeast(1f) * FX_SCALE).toInt())
        val cw = max(1, src.width / size); val ch = max(1, src.height / size)
        ensurePixel(cw, ch)
        rect.set(0, 0, cw, ch)
        // The downscaled copy is drawn straight back up, so each small pixel becomes one block.
        pixelCanvas?.drawBitmap(src, null, rect, paintNoFilter)
        rect.set(0, 0, src.width, src.height)
        pixelBmp?.let { c.drawBitmap(it, null, rect, paintNoFilter) }
    }

    private fun ensurePixel(w: Int, h: Int) {
        // The scratch bitmap is kept across frames and rebuilt only when the block grid changes
        // size.
        if (pixelBmp != null && pixelBmp!!.width == w && pixelBmp!!.height == h) return
        pixelBmp?.recycle(); pixelBmp = Bitmap.createBitmap(max(1, w), max(1, h), Bitmap.Config.ARGB_8888)
        pixelCanvas = Canvas(pixelBmp!!)
    }

    private fun ensureBlur(w: Int, h: Int) {
        if (blurBmp != null && blurBmp!!.width == w && blurBmp!!.height == h) return
        blurBmp?.recycle(); blurBmp = Bitmap.createBitmap(max(1, w), max(1, h), Bitmap.Config.ARGB_8888)
        blurCanvas = Canvas(blurBmp!!)
    }
    private var blurBmp: Bitmap? = null
    private var blurCanvas: Canvas? = null

    private fun vignette(fx: Fx, src: Bitmap, dst: Bitmap, c: Canvas, t: Long, w: Int, h: Int) {
        c.drawBitmap(src, 0f, 0f, null)
        val color = fx.color(t, "color", floatArrayOf(0f, 0f, 0f, 1f))
        val radius = fx.float(t, "radius", 15f)
        val extend = fx.float(t, "extend", 0.25f)
        val alpha = color[3].coerceIn(0f, 1f)
        // Example: radius 15 and extend 0.25 give 0.875 * 0.625, about 0.547. A radius of 40 or
        // more makes range 0 or less, which is clamped to 0.1.
        val range = (1f - extend * 0.5f) * (1f - radius / 40f)
        val inner = range.coerceIn(0.1f, 0.9f)
        // rgb has a zero alpha byte, so the gradient is fully transparent up to the inner stop and
        // then fades to the edge color.
        val rgb = ((color[0].coerceIn(0f, 1f) * 255).toInt() shl 16) or
                ((color[1].coerceIn(0f, 1f) * 255).toInt() shl 8) or
                (color[2].coerceIn(0f, 1f) * 255).toInt()
        val alphaByte = (alpha * 255).toInt()
        val edgeColor = (alphaByte shl 24) or (rgb and 0xFFFFFF)
        if (vigShader == null || vigW != w || vigH != h || vigInner != inner || vigEdge != edgeColor) {
            // The gradient radius is 0.55 of the diagonal, so the outer stop lies slightly past
            // the corners.
            vigShader = RadialGradient(
                w / 2f, h / 2f, hypot(w.toDouble(), h.toDouble()).toFloat() * 0.55f,
                intArrayOf(rgb, edgeColor), floatArrayOf(inner, 1f), Shader.TileMode.CLAMP
            )
            vigW = w; vigH = h; vigInner = inner; vigEdge = edgeColor
        }
        paint.shader = vigShader; paint.alpha = 255
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        paint.shader = null
    }

    private fun circleBlur(fx: Fx, src: Bitmap, dst: Bitmap, c: Canvas, t: Long) {
        // Example: size 10 gives 10/4 + 1 = 3.5, which is cut to a factor of 3. The factor always
        // stays between 2 and 12.
        val size = (fx.float(t, "size", 10f).coerceIn(1f, 60f) / 4f + 1f).toInt().coerceIn(2, 12)
        val bw = max(1, (src.width / size)); val bh = max(1, (src.height / size))
        ensureBlur(bw, bh)
        // Downscaling and then upscaling, both filtered, softens the image by that factor.
        rect.set(0, 0, bw, bh); blurCanvas?.drawBitmap(src, null, rect, paint)
        rect.set(0, 0, src.width, src.height); blurBmp?.let { c.drawBitmap(it, null, rect, paint) }
    }

    private fun noise(fx: Fx, src: Bitmap, dst: Bitmap, c: Canvas, t: Long, w: Int, h: Int) {
        // There is no time term, so a fixed seed gives the same warp on every frame.
        val seed = fx.float(t, "seed", 81f)
        val power = fx.float(t, "power", 0.03f)
        val n = 24
        ensureMesh(n)
        var k = 0
        for (y in 0..n) {
            val v = y.toFloat() / n
            for (x in 0..n) {
                val u = x.toFloat() / n
                // Each vertex moves by up to power/2 of the buffer size. Example: power 0.03 at
                // width 540 allows up to 8.1 pixels.
                mesh[k++] = (u + (hash2(u * 12.9898f + v * 78.233f + seed) - 0.5f) * power) * w
                mesh[k++] = (v + (hash2(u * -148.998f + v * -65.233f + seed) - 0.5f) * power) * h
            }
        }
        c.drawBitmapMesh(src, n, n, mesh, 0, null, 0, paintMesh)
    }

    private fun radialBlur(fx: Fx, src: Bitmap, dst: Bitmap, c: Canvas, t: Long, w: Int, h: Int) {
        val cx = fx.float(t, "centerX", 0.5f) * w
        val cy = fx.float(t, "centerY", 0.5f) * h
        val power = fx.float(t, "power", 0.01f)
        val n = fx.float(t, "sampleCount", 6f).toInt().coerceIn(1, 12)
        c.drawColor(Color.BLACK, PorterDuff.Mode.SRC)
        // Each of the n copies adds 1/n of full alpha, so the sum stays near the original
        // brightness. Example: n=6 gives alpha 42.
        paint.xfermode = addMode; paint.alpha = 255 / n
        for (i in 0 until n) {
            // Each step shrinks the copy by power around the center, for example scales 1, 0.99,
            // ..., 0.95. A negative power enlarges instead, and the scale is held within 0.05..2.
            val q = (1f - i * power).coerceIn(0.05f, 2f)
            matrix.setScale(q, q, cx, cy)
            c.drawBitmap(src, matrix, paint)
        }
        paint.xfermode = null; paint.alpha = 255
    }

    private fun fisheye(fx: Fx, src: Bitmap, dst: Bitmap, c: Canvas, t: Long, w: Int, h: Int) {
        val power = fx.float(t, "power", -0.1f)
        val width = w.toFloat(); val height = h.toFloat()
        val aspect = width / height
        // In this space x spans 0..1 across the width, y is measured in width units, and half is
        // the vertical center.
        val half = 0.5f / aspect
        val d = (0.25f + half * half).toDouble()
        val th = (2.0 * PI / (sqrt(d) * 2.0) * power).toFloat()
        // For a positive power, edge is the distance from the center to a corner.
        val edge = if (th > 0f) sqrt(d).toFloat() else if (aspect < 1f) 0.5f else half
        val n = 32
        ensureMesh(n)
        var k = 0
        for (y in 0..n) {
            val vu = y.toFloat() / n
            for (x in 0..n) {
                val uu = x.toFloat() / n
                val ddx = uu - 0.5f
                val ddy = vu * height / width - half
                val dlen = sqrt(ddx * ddx + ddy * ddy)
                var sx: Float; var sy: Float
                // The center point and zero power leave the vertex at its grid position.
                if (dlen > 1e-6f && edge > 1e-6f && abs(th) > 1e-6f) {
                    if (th > 0f) {
                        val tn = tan((dlen * th).toDouble()).toFloat(); val tm = tan((edge * th).toDouble()).toFloat()
                        if (abs(tm) > 1e-6f) {
                            // Scaling by edge/tm keeps points at distance edge in place while tan
                            // pushes inner points outward.
                            sx = 0.5f + ddx / dlen * tn * edge / tm; sy = half + ddy / dlen * tn * edge / tm
                        } else { sx = uu; sy = vu }
                    } else {
                        // A negative power uses atan, which compresses instead.
                        val tn = Math.atan((dlen * (-th) * 10f).toDouble()).toFloat(); val tm = Math.atan(((-th) * edge * 10f).toDouble()).toFloat()
                        if (abs(tm) > 1e-6f) {
                            sx = 0.5f + ddx / dlen * tn * edge / tm; sy = half + ddy / dlen * tn * edge / tm
                        } else { sx = uu; sy = vu }
                    }
                    // Converts y back from width units to the 0..1 range.
                    sy *= aspect
                } else { sx = uu; sy = vu }
                mesh[k++] = sx * width; mesh[k++] = sy * height
            }
        }
        c.drawBitmapMesh(src, n, n, mesh, 0, null, 0, paintMesh)
    }

    private fun shockwave(fx: Fx, src: Bitmap, dst: Bitmap, c: Canvas, t: Long, w: Int, h: Int) {
        val progress = fx.float(t, "progress", 0.2f)
        val cx = fx.float(t, "centerX", 0.5f); val cy = fx.float(t, "centerY", 0.5f)
        val width = fx.float(t, "width", 0.1f)
        val power = fx.float(t, "distortion", 0.8f); val expand = fx.float(t, "expand", 10f)
        val ratio = h.toFloat() / w.toFloat()
        // cy is moved into the same stretched vertical space that yp uses.
        val center = cy.let { 0.5f + (it - 0.5f) * ratio }
        val n = 32
        ensureMesh(n)
        var k = 0
        for (y in 0..n) {
            val vu = y.toFloat() / n
            for (x in 0..n) {
                val uu = x.toFloat() / n
                // Work in aspect-corrected space so the ring stays round.
                val yp = 0.5f + (vu - 0.5f) * ratio
                val dx = uu - cx; val dy = yp - center
                val dist = sqrt(dx * dx + dy * dy)
                var sx = uu; var sy = yp
                // Only vertices within width of the ring radius progress are moved, and the exact
                // center is skipped.
                if (dist in (progress - width)..(progress + width) && dist > 1e-5f) {
                    val d = dist - progress
                    // Example: d=0.05, expand 10 and distortion 0.8 give about 0.05 * (1 - 0.574)
                    // = 0.0213. With progress 0.2 and dist 0.25, div is 2, so the shift is about
                    // 0.0106.
                    val push = d * (1f - Math.pow(abs(d * expand).toDouble(), power.toDouble()).toFloat())
                    val div = progress * dist * 40f
                    if (abs(div) > 1e-6f) {
                        sx += dx / dist * push / div
                        sy += dy / dist * push / div
                    }
                }
                // The vertical coordinate is converted back from the stretched space to pixels.
                mesh[k++] = sx * w; mesh[k++] = (0.5f + (sy - 0.5f) / ratio) * h
            }
        }
        c.drawBitmapMesh(src, n, n, mesh, 0, null, 0, paintMesh)
    }

    private fun glitch(fx: Fx, src: Bitmap, dst: Bitmap, c: Canvas, t: Long, w: Int, h: Int) {
        val time = t / 1000f
        val power = fx.float(t, "power", 0.03f)
        val rate = fx.float(t, "rate", 0.6f)
        val speed = fx.float(t, "speed", 5f)
        // The default 30.5 becomes 30 bands, and any count is held within 4..48.
        val bandCount = fx.float(t, "blockCount", 30.5f).toInt().coerceIn(4, 48)
        // One on/off choice per window of 1/speed seconds, for example 200 ms at speed 5. While
        // off, bands are copied unshifted.
        val flash = if (hash1(floor(speed * time)) < rate) 1f else 0f
        c.drawColor(Color.BLACK, PorterDuff.Mode.SRC)
        val band = max(1, h / bandCount)
        val fw = w.toFloat()
        for (i in 0 until bandCount) {
            val y0 = i * band
            // 末条带延到缓冲底边，高度除不尽时余下的行也被复制。
            val y1 = if (i == bandCount - 1) h else min(h, y0 + band)
            // Each band shifts by up to power/2 of the width, and the offset changes with time.
            val shift = (hash1(i.toFloat() / bandCount + time) - 0.5f) * power
            c.save(); c.clipRect(0f, y0.toFloat(), fw, y1.toFloat())
            c.drawBitmap(src, shift * fw * flash, 0f, null)
            c.restore()
        }
    }

    private fun clamp(x: Float) = min(1f, max(0f, x))
    /**
     * Both return the fractional part of a scaled sine, a repeatable value in [0, 1).
     */
    private fun hash1(x: Float): Float { val s = sin(x * 543.2543f) * 3525.46f; return s - floor(s) }
    private fun hash2(x: Float): Float { val s = sin(x) * 43758.547f; return s - floor(s) }

    /**
     * which selects the channel kept: 0 for red, 1 for green, 2 for blue.
     */
    private fun channelMatrix(which: Int) = ColorMatrix(
        floatArrayOf(
            if (which == 0) 1f else 0f, 0f, 0f, 0f, 0f,
            0f, if (which == 1) 1f else 0f, 0f, 0f, 0f,
            0f, 0f, if (which == 2) 1f else 0f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
    )

}
