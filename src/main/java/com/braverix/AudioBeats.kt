/*
 * Detects beats in an audio file entirely offline and returns them with the track length. analyze
 * pulls the first audio track through a MediaCodec decoder and turns the PCM into mean-square
 * energy per 10 ms window: one series for the whole signal and one each for low, mid and high
 * bands. beats then takes the positive energy rise between windows, smooths it, and keeps the
 * local peaks that clear an adaptive threshold. makeBeat turns each peak into a Beat with band
 * shares, relative strength and sustain length.
 */
package com.braverix

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.nio.ByteOrder
import java.util.PriorityQueue
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 自动节拍识别。
 * 解码音频 → 10ms 窗口短时能量 → 用 IIR 一阶滤波分离 低/中/高 三个能量带
 * → 能量增量(onset)函数 + 自适应门限 + 局部峰值 → 节拍点。纯离线。
 */
object AudioBeats {

    private const val TAG = "FRPHI"
    // 分析用的短窗口(ms)。
    private const val WIN_MS = 10

    /** 一个候选节拍。 */
    class Beat(
        val t: Long,        // 在音频里的时间(ms)
        val strength: Float,// 相对本曲最强 onset 的强度 0..1
        val low: Float,     // 低频强度 0..1
        val mid: Float,     // 中频强度 0..1
        val high: Float,    // 高频强度 0..1
        val sustainMs: Long // 能量回落前的持续长度(ms)
    ) {
        /** 主导频带。 */
        val dominant: Char
            get() = when {
                // Ties go to the lower band: with low = mid = 0.5 and high = 0.3 the result is
                // 'L'. If mid equals high, the result is 'M'.
                low >= mid && low >= high -> 'L'
                mid >= high -> 'M'
                else -> 'H'
            }
    }

    /**
     * durationMs comes from the container's duration when it is known, and otherwise from the
     * number of analysed windows.
     */
    class Result(val durationMs: Long, val beats: List<Beat>)

    /** 简单的一阶 DSP 低通:y = pole*y_prev + gain*x。 */
    private class LowPassFilter {
        var pole = 0.0
        var gain = 0.0
        var state = 0.0
        /**
         * Gives pole = exp(-2π·fc/sr) and gain = 1 − pole, so the filter has unity gain at DC. At
         * sr 44100, fc 250 gives pole ≈ 0.965 and gain ≈ 0.035, and fc 2000 gives pole ≈ 0.752.
         * state is not reset here.
         */
        fun set(sr: Int, fc: Double) {
            val norm = 2.0 * PI * fc / sr
            pole = exp(-norm)
            gain = 1.0 - pole
        }
    }

    /**
     * 分析音频的全过程。
     * @param maxWallMs 墙钟上限(毫秒),超时就停;0 为不限。
     * @param isCancelled 允许调用者随时中断。
     * 失败或没有音频轨时返回 null。
     */
    fun analyze(
        ctx: Context,
        uri: Uri,
        maxWallMs: Long = 120_000,
        isCancelled: () -> Boolean = { false },
    ): Result? {
        var ex: MediaExtractor? = null
        var codec: MediaCodec? = null
        try {
            ex = MediaExtractor().apply { setDataSource(ctx, uri, null) }
            var ti = -1
            var mime = ""
            var durUs: Long = 0
            // Only the first track whose MIME starts with "audio/" is used. Tracks with no MIME
            // are skipped.
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val m = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (m.startsWith("audio/")) {
                    ti = i
                    mime = m
                    durUs = if (f.containsKey(MediaFormat.KEY_DURATION)) f.getLong(MediaFormat.KEY_DURATION) else 0
                    break
                }
            }
            // Returning here still runs the finally block, so the extractor is released.
            if (ti < 0) return null
            ex.selectTrack(ti)
            val fmt = ex.getTrackFormat(ti)
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(fmt, null, null, 0)
            codec.start()

            // These fallbacks apply only until the decoder reports its output format, which
            // overrides them.
            var sr = if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 44100
            var ch = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2
            // A lambda, so it reads the current sr. For 48000 Hz it gives 480 frames per window,
            // whatever the channel count, since each frame's channels are averaged into one sample.
            val winSamples = { (sr * WIN_MS / 1000).coerceAtLeast(1) }

            // 每个 WIN_MS 窗口的能量(总 / 低 / 中 / 高)
            val eAll = ArrayList<Double>(4096)
            val eLow = ArrayList<Double>(4096)
            val eMid = ArrayList<Double>(4096)
            val eHigh = ArrayList<Double>(4096)

            // 一阶滤波器:fc1=250Hz 分离低,fc2=2000Hz 再分离中(中=fc2-fc1 近似)
            val lpLow = LowPassFilter()
            val lpMid = LowPassFilter()
            // Must run again whenever sr changes, because pole and gain depend on it.
            fun setupFilters() {
                lpLow.set(sr, 250.0)
                lpMid.set(sr, 2000.0)
            }
            setupFilters()

            var accAll = 0.0
            var accLow = 0.0
            var accMid = 0.0
            var accHigh = 0.0
            var accCnt = 0
            // Each stored value is a mean square per sample, so a short final window stays
            // comparable to full ones. When no samples are pending it stores nothing.
            fun flushWindow() {
                if (accCnt <= 0) return
                val n = accCnt.toDouble()
                eAll.add(accAll / n); eLow.add(accLow / n); eMid.add(accMid / n); eHigh.add(accHigh / n)
                accAll = 0.0; accLow = 0.0; accMid = 0.0; accHigh = 0.0; accCnt = 0
            }

            val info = MediaCodec.BufferInfo()
            // 输入端是否已送入 EOS
            var isEos = false
            val wallStart = System.currentTimeMillis()
            // 一个窗口包含的帧数(每帧各声道合成一个样本)
            var winTarget = winSamples()
            var floatFmt = false

            while (true) {
                if (isCancelled()) break
                // A cancel or timeout only leaves the loop. The windows gathered so far are still
                // analysed and returned.
                if (maxWallMs > 0 && System.currentTimeMillis() - wallStart > maxWallMs) break
                if (!isEos) {
                    val inIdx = codec.dequeueInputBuffer(2000)
                    if (inIdx >= 0) {
                        val buf = codec.getInputBuffer(inIdx)!!
                        val size = ex.readSampleData(buf, 0)
                        // A negative size means the extractor has no more samples. An empty buffer
                        // flagged END_OF_STREAM is queued once, and input feeding then stops.
                        if (size < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            isEos = true
                        } else {
                            codec.queueInputBuffer(inIdx, 0, size, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val outIdx = codec.dequeueOutputBuffer(info, 2000)
                // The new rate, channel count and encoding take effect for the rest of the decode.
                // continue skips the output handling, since this index is not a buffer.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val of = codec.outputFormat
                    if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sr = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) ch = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    // Without an encoding key, floatFmt stays false and the output is read as
                    // 16-bit PCM.
                    if (of.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        floatFmt = of.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    }
                    setupFilters()
                    winTarget = winSamples()
                    continue
                }
                if (outIdx >= 0) {
                    val out = codec.getOutputBuffer(outIdx)
                    if (out != null && info.size > 0) {
                        // Limits the view to the valid bytes so that the typed buffers below only
                        // see decoded samples.
                        out.position(info.offset); out.limit(info.offset + info.size)
                        if (floatFmt) {
                            val fb = out.order(ByteOrder.nativeOrder()).asFloatBuffer()
                            val n = fb.remaining()
                            var i = 0
                            while (i < n) {
                                // 各声道先平均成一路再滤波:交错样本当一路信号会让截止频率翻倍、声道差混进高频
                                var x = 0.0
                                repeat(ch) { x += fb[i++] }
                                x /= ch
                                accAll += x * x
                                // l is the signal low-passed at 250 Hz and m the signal low-passed
                                // at 2000 Hz. mid = m − l and high = x − m, so l + mid + high
                                // equals x exactly.
                                val l = lpLow.pole * lpLow.state + lpLow.gain * x
                                lpLow.state = l
                                val m = lpMid.pole * lpMid.state + lpMid.gain * x
                                lpMid.state = m
                                val mm = m - l
                                val h = x - m
                                accLow += l * l
                                accMid += mm * mm
                                accHigh += h * h
                                accCnt++
                                if (accCnt >= winTarget) flushWindow()
                            }
                        } else {
                            val sb = out.order(ByteOrder.nativeOrder()).asShortBuffer()
                            val n = sb.remaining()
                            var i = 0
                            while (i < n) {
                                // Scales a 16-bit sample into [-1, 1) so both PCM paths share one
                                // energy scale.
                                var x = 0.0
                                repeat(ch) { x += sb[i++] / 32768.0 }
                                x /= ch
                                accAll += x * x
                                val l = lpLow.pole * lpLow.state + lpLow.gain * x
                                lpLow.state = l
                                val m = lpMid.pole * lpMid.state + lpMid.gain * x
                                lpMid.state = m
                                val mm = m - l
                                val h = x - m
                                accLow += l * l
                                accMid += mm * mm
                                accHigh += h * h
                                accCnt++
                                if (accCnt >= winTarget) flushWindow()
                            }
                        }
                    }
                    // The buffer goes back to the codec before the EOS check, so even the last
                    // buffer is returned.
                    codec.releaseOutputBuffer(outIdx, false)
                    // The loop ends normally only when the decoder itself emits end of stream.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // Stores the final partial window.
            flushWindow()

            val nWin = eAll.size
            // With no container duration, 3000 windows give 3000 × 10 = 30000 ms.
            val durMs = if (durUs > 0) durUs / 1000 else nWin.toLong() * WIN_MS
            val beats = beats(eAll, eLow, eMid, eHigh)
            Log.i(TAG, "AudioBeats: windows=$nWin beats=${beats.size} dur=${durMs}ms")
            DebugLog.add("audio", "分析到 ${nWin * WIN_MS}ms / 曲长 ${durMs}ms，节拍 ${beats.size} 个，耗时 ${System.currentTimeMillis() - wallStart}ms")
            return Result(durMs, beats)
        } catch (e: Exception) {
            Log.w(TAG, "AudioBeats failed", e)
            return null
        } finally {
            codec?.let { try { it.stop() } catch (_: Exception) {} }
            codec?.let { try { it.release() } catch (_: Exception) {} }
            ex?.let { try { it.release() } catch (_: Exception) {} }
        }
    }

    /**
     * 从能量序列中选节拍点。
     * 1) 计算能量的正增量(onset)并做 3 点平滑
     * 2) 用 均值 + k*标准差 作门限,取局部峰值,并保持最小间隔
     * 3) 候选过多时只保留最强的 600 个,按时间顺序输出
     */
    private fun beats(
        eAll: List<Double>, eLow: List<Double>, eMid: List<Double>, eHigh: List<Double>
    ): List<Beat> {
        // Fewer than 8 windows, under 80 ms of audio, yields no beats.
        if (eAll.size < 8) return emptyList()
        // 1 增量(正增长能量)
        val onset = DoubleArray(eAll.size)
        // onset[0] stays 0, and falling energy counts as 0.
        for (i in 1 until eAll.size) {
            onset[i] = max(0.0, eAll[i] - eAll[i - 1])
        }
        // 2 平滑:3 点均值滤波压掉微小噪音
        val sm = DoubleArray(eAll.size)
        for (i in eAll.indices) {
            var s = 0.0
            var c = 0
            // Edge windows average only the two values that exist.
            for (k in -1..1) if (i + k in eAll.indices) { s += onset[i + k]; c++ }
            sm[i] = s / c
        }
        // 3 自适应门限:均值 + k*标准差
        val mean = sm.average()
        // Population standard deviation over the smoothed onset.
        val sd = sqrt(sm.map { (it - mean) * (it - mean) }.sum() / max(sm.size, 1))
        val k = 0.55
        // With mean 0.002 and sd 0.004, th = 0.002 + 0.55 × 0.004 = 0.0042.
        val th = mean + k * sd
        // 4 局部峰值捡取
        val cand = ArrayList<Int>()
        var lastPick = -1000
        val refractory = 9 // ~90ms,避免同一个强节拍把相邻几个窗口都点亮
        // The first and last windows are never picked. A value equal to a neighbour still counts
        // as a peak, so a plateau can yield a pick. lastPick starts far negative so that the first
        // peak always passes.
        for (i in 1 until sm.size - 1) {
            val v = sm[i]
            if (v < th) continue
            if (v < sm[i - 1] || v < sm[i + 1]) continue // 非峰值
            // Spacing is measured from the last accepted peak, so the earlier peak wins. A
            // stronger one up to 8 windows later is dropped.
            if (i - lastPick < refractory) continue
            cand.add(i); lastPick = i
        }
        // 5 候选过多时只保留最强的 maxLimit 个,再按时间排序
        val maxLimit = 600
        val kept = when {
            cand.size > maxLimit -> {
                // A min-heap keyed on sm: after each add beyond 600, poll drops the weakest
                // candidate, leaving the 600 strongest. toSortedSet orders by window index, which
                // restores time order.
                val pq = PriorityQueue<Int>(compareBy { sm[it] })
                for (c in cand) {
                    pq.add(c)
                    if (pq.size > maxLimit) pq.poll()
                }
                pq.toSortedSet().toList()
            }
            else -> cand
        }
        return kept.map { makeBeat(it, sm, eAll, eLow, eMid, eHigh) }
    }

    /** 把一个候选点包成 Beat 对象，并附带拖尾长度。 */
    private fun makeBeat(
        i: Int, sm: DoubleArray, eAll: List<Double>, eLow: List<Double>, eMid: List<Double>, eHigh: List<Double>
    ): Beat {
        // The floor avoids division by zero. The square root turns an energy share into an
        // amplitude share, so eLow/tot = 0.25 gives 0.5. The bands are not orthogonal, so a share
        // can exceed 1, which is why each value is clamped.
        val tot = eAll[i].coerceAtLeast(1e-9)
        val ls = (eLow[i] / tot).let { sqrt(it) }.coerceIn(0.0, 1.0) // 能量比 → 音量比
        val ms = (eMid[i] / tot).let { sqrt(it) }.coerceIn(0.0, 1.0)
        val hs = (eHigh[i] / tot).let { sqrt(it) }.coerceIn(0.0, 1.0)
        // Strength is relative to the largest smoothed onset in the whole track, so the strongest
        // beat gets 1.
        val mx = sm.maxOrNull()?.coerceAtLeast(1e-9) ?: 1.0
        val strength = (sm[i] / mx).toFloat().coerceIn(0f, 1f)
        // 拖尾:往后延伸,直到能量跌到本点能量的 55% 以下(最多 60 个窗口)
        val tailThr = tot * 0.55
        var sustainEnd = 0L
        val maxLook = min(i + 60, eAll.size)
        for (s in (i + 1) until maxLook) {
            if (eAll[s] < tailThr) break
            sustainEnd = (s - i).toLong() * WIN_MS
        }
        // The beat time is the start of window i, at 10 ms per window.
        return Beat(
            (i.toLong() * WIN_MS),
            strength,
            ls.toFloat(), ms.toFloat(), hs.toFloat(),
            sustainEnd
        )
    }
}
