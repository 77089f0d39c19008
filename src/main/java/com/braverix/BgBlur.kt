/*
 * Blurs an ARGB image in place with three rounds of horizontal-then-vertical box blur, which
 * together approximate a Gaussian. One scratch array is reused, so each round writes its result
 * back into the caller's buffer. Every output pixel is made fully opaque.
 */
package com.braverix

/** Pure-Kotlin, dependency-free image blur.
 *  [blur] mutates [px] in place (ARGB, row-major); a few box-blur passes approximate a Gaussian. */
object BgBlur {

    fun blur(px: IntArray, w: Int, h: Int, radius: Int): IntArray {
        val r = radius.coerceAtLeast(1)
        val tmp = IntArray(px.size)
        // Each round goes from px to tmp along rows, then from tmp back to px along columns, so px
        // holds the result after every round.
        repeat(3) {
            boxBlur(px, tmp, w, h, r, horizontal = true)   // px -> tmp
            boxBlur(tmp, px, w, h, r, horizontal = false)  // tmp -> px
        }
        return px
    }

    fun boxBlur(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val outer = if (horizontal) h else w   // rows (h) when blurring along x; columns (w) when along y
        val inner = if (horizontal) w else h   // line length
        // Width of the window. Sums are divided by it with integer truncation; for example, r=2
        // gives div=5, and a channel sum of 12 gives 2.
        val div = 2 * r + 1
        for (o in 0 until outer) {
            var sr = 0; var sg = 0; var sb = 0
            // Sliding window, clamp-to-edge. Prime with the window centred on pixel 0.
            for (k in -r..r) {
                // Indices outside the line repeat the edge pixel, so a radius wider than the line
                // still averages div samples.
                val i = k.coerceIn(0, inner - 1)
                val p = if (horizontal) src[o * w + i] else src[i * w + o]
                sr += p ushr 16 and 0xFF; sg += p ushr 8 and 0xFF; sb += p and 0xFF
            }
            for (q in 0 until inner) {
                val out = (0xFF shl 24) or ((sr / div) shl 16) or ((sg / div) shl 8) or (sb / div)
                if (horizontal) dst[o * w + q] = out else dst[q * w + o] = out
                // Slide: add the pixel entering at q+r+1, drop the one leaving at q-r.
                val pIn = if (horizontal) src[o * w + (q + r + 1).coerceAtMost(inner - 1)]
                          else src[(q + r + 1).coerceAtMost(inner - 1) * w + o]
                val pOut = if (horizontal) src[o * w + (q - r).coerceAtLeast(0)]
                           else src[(q - r).coerceAtLeast(0) * w + o]
                sr += (pIn ushr 16 and 0xFF) - (pOut ushr 16 and 0xFF)
                sg += (pIn ushr 8 and 0xFF) - (pOut ushr 8 and 0xFF)
                sb += (pIn and 0xFF) - (pOut and 0xFF)
            }
        }
    }
}
