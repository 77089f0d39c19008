/*
 * Decodes an image from a content Uri at a power-of-two downsample, then crops away its
 * transparent border. loadTrimmed opens the stream twice: first to read the bounds only, then to
 * decode the pixels. It hands the bitmap to trim, and any decode failure or exception yields null.
 */
package com.braverix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * Image loading helpers.
 *
 * [loadTrimmed] decodes a downsampled bitmap and [trim] removes the transparent
 * padding around it.
 */
object ImgFit {

    fun loadTrimmed(ctx: Context, uri: Uri, maxW: Int, maxH: Int): Bitmap? {
        var sample = 1
        try {
            val cr = ctx.contentResolver
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
            // Sample doubles only while one more halving keeps both sides at or above the limits;
            // for example, 4000x3000 with limits 1000x1000 gives sample 2, because at 4 the height
            // would be 750.
            while (opts.outWidth / (sample * 2) >= maxW &&
                opts.outHeight / (sample * 2) >= maxH) sample *= 2
            val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts2) }
                ?: return null
            return trim(bmp)
        } catch (e: Exception) { return null }
    }

    /** Crop [src] to the minimal rect containing non-transparent pixels. No alpha → unchanged. */
    fun trim(src: Bitmap): Bitmap {
        if (!src.hasAlpha()) return src
        val w = src.width; val h = src.height
        if (w <= 0 || h <= 0) return src
        val pix = IntArray(w * h)
        src.getPixels(pix, 0, w, 0, 0, w, h)
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        for (y in 0 until h) for (x in 0 until w) {
            // Pixels with alpha above 8 out of 255 count as visible, so a faint fringe is trimmed
            // too.
            if ((pix[y * w + x] ushr 24) > 8) {
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
            }
        }
        if (maxX < minX || maxY < minY) return src          // fully transparent — leave as-is
        // The visible area already spans the whole bitmap, so no crop is made.
        if (minX == 0 && minY == 0 && maxX == w - 1 && maxY == h - 1) return src
        val cw = maxX - minX + 1; val ch = maxY - minY + 1
        return try { Bitmap.createBitmap(src, minX, minY, cw, ch) } catch (e: Exception) { src }
    }
}
