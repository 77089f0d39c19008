/*
 * Decodes video frames on one daemon thread, started in the constructor, always for the most
 * recently requested time. request and close hand work to that thread under a shared lock. The
 * thread takes the pending time, resets it to -1, decodes, publishes the bitmap through a volatile
 * field and calls onFrame on itself. The retriever is opened lazily on the first request, which
 * also fills durationMs. Any exception ends the loop and sets failed, and the retriever is
 * released when the loop exits.
 */
package com.braverix

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build

/** 视频画面的拉取器。
 *  单个后台解码线程按 request 的**最新**目标时间抽帧到共享槽 [bitmap]；
 *  尚未处理的旧请求会被新请求覆盖（只取最新）。 */
class VideoFrameLoader(private val path: String) {
    /** 最近一帧（可能略旧于最新请求）。 */
    @Volatile
    var bitmap: Bitmap? = null
        private set

    @Volatile
    var failed: Boolean = false
        private set

    /** 视频时长 ms（首次打开视频后填入；0=尚未知）。 */
    @Volatile
    var durationMs: Long = 0
        private set

    /** 每产出一帧回调一次（在解码线程上调用）。 */
    @Volatile
    var onFrame: (() -> Unit)? = null

    private val lock = Object()
    /**
     * -1 means no request is pending; request clamps times to 0 or more, so a real request is
     * never negative.
     */
    private var requestedMs: Long = -1L
    private var closed = false
    private val thread = Thread({ loop() }, "frphi-video").apply { isDaemon = true; start() }

    /** 请求加载 atMs 处的帧。时间戳更新会覆盖未开始的旧请求。 */
    fun request(atMs: Long) {
        synchronized(lock) {
            // If the thread is busy decoding, several calls collapse into the last one, because
            // only this single slot is kept.
            requestedMs = atMs.coerceAtLeast(0)
            lock.notifyAll()
        }
    }

    fun close() {
        synchronized(lock) {
            closed = true
            lock.notifyAll()
        }
    }

    private fun loop() {
        var r: MediaMetadataRetriever? = null
        try {
            while (true) {
                val target = synchronized(lock) {
                    while (!closed && requestedMs < 0) lock.wait()
                    // Once closed, a pending request is dropped and null breaks the loop, which
                    // leads to the release in finally.
                    if (closed) null else requestedMs.also { requestedMs = -1L }
                } ?: break
                val ret = r ?: MediaMetadataRetriever().also {
                    r = it
                    it.setDataSource(path)
                    // A missing or non-numeric duration leaves durationMs at 0, the same as not
                    // yet known.
                    durationMs = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                }
                val bmp = decode(ret, target)
                if (bmp != null) {
                    bitmap = bmp
                    onFrame?.invoke()
                }
            }
        } catch (t: Throwable) {
            // 打开或解码出错 → 标记失败，由调用方读取 failed
            failed = true
        } finally {
            try { r?.release() } catch (_: Throwable) {}
        }
    }

    private fun decode(r: MediaMetadataRetriever, atMs: Long): Bitmap? {
        val us = atMs * 1000L
        // API 27+：解码时直接按宽度上限 640 等比缩放；否则取全尺寸帧后再缩放。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val vw = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val vh = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            if (vw > 0 && vh > 0) {
                // Example: a 1920x1080 video decodes at 640x360; a video narrower than 640 keeps
                // its own width.
                val maxW = 640.coerceAtMost(vw)
                val outH = (vh.toLong() * maxW / vw).toInt().coerceAtLeast(2)
                val f = r.getScaledFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST, maxW, outH)
                // A null scaled frame falls through to the full-size path below.
                if (f != null) return f
            }
        }
        val f = r.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST) ?: return null
        if (f.width <= 640) return f
        val outW = 640
        // Example: a 1280x720 frame scales to 640x360, and the height never drops below 2.
        val outH = (f.height * (outW.toFloat() / f.width)).toInt().coerceAtLeast(2)
        val scaled = Bitmap.createScaledBitmap(f, outW, outH, true)
        // The scaled bitmap is compared by reference so the source is recycled only when a new
        // bitmap was created.
        if (scaled !== f) f.recycle()
        return scaled
    }
}
