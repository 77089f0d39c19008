/*
 * Estimates a track's tempo in BPM and the time of its first strong beat from an audio Uri, and
 * reports progress and honours cancellation along the way. detect drives the work: envelopeOf
 * decodes up to about two minutes of audio into 10 ms energy windows, either through MediaCodec or
 * through envelopeOfRaw for raw PCM. onsetOf turns the windows into an onset curve, and
 * fromEnvelope correlates that curve over 60–200 BPM. Progress runs from 0 to 80 during decoding,
 * then 86, 96 and 100.
 */
package com.braverix

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2

/**
 * 基于自相关（auto-correlation）的 BPM（每分钟节拍）与节拍相位估计。
 *
 * 管线：
 *   ① 解码 → 10ms 窗能量包络（全频 + 低通两路）
 *   ② onset = 低通与全频能量的对数增量加权和，减去 100 点滑动均值
 *   ③ 在 60–200 BPM 全区间做顶点对齐的自相关 → 高斯 log₂ 先验选基频 → 抛物插值求亚 0.5BPM 精度
 *   ④ 节拍相位 offs = 顶点 lag × 步长
 *
 * 估计不出 BPM 时 detect 返回 null。
 */
object BpmDetect {
    private const val TAG = "FRPHI"
    /**
     * Length of one envelope window in milliseconds; fromEnvelope converts lags back to time with
     * this value, so 10 lags mean 100 ms.
     */
    private const val WIN_MS = 10
    /**
     * Decoding stops once more than 12,000 windows (120,000 ms / 10 ms) have been collected.
     */
    private const val MAX_ANALYZE_MS = 120_000L // 只分析前 2 分钟，速度优先
    private const val MIN_BPM = 60.0
    private const val MAX_BPM = 200.0

    /** 检测结果。 */
    class Result(val bpm: Double, val offsetMs: Long, val confidence: Float, val durationMs: Long) {
        /**
         * Rounds to three decimals and drops the fraction when it is within 0.0005 of a whole
         * number, so 128.0 gives "128" and 127.456 stays "127.456".
         */
        fun bpmText(): String {
            val v = Math.round(bpm * 1000.0) / 1000.0
            return if (Math.abs(v - Math.round(v)) < 0.0005) Math.round(v).toString() else v.toString()
        }
        fun offsetText(): String = "${offsetMs}ms"
        /**
         * Confidence is 0–1, so 0.734 becomes "73%".
         */
        fun confidenceText(): String = "${Math.round(confidence * 100f)}%"
        fun shortText(): String = "BPM ${bpmText()}（首个重拍 ${offsetText()}）"
    }

    /** 最终吸附：与整数相差 0.22 以内直接取整；否则保留 3 位小数。 */
    private fun snapBpm(bpm: Double): Double {
        // Example: 127.85 is 0.15 from 128 and becomes 128, while 127.7 is 0.3 away and keeps its
        // decimals as 127.7.
        val r = Math.round(bpm).toDouble()
        return if (Math.abs(bpm - r) < 0.22) r else Math.round(bpm * 1000.0) / 1000.0
    }

    /**
     * Blocking call meant to run off the main thread. It returns null for an empty Uri, a decode
     * failure, a cancellation, too little audio or no correlation peak.
     */
    fun detect(
        ctx: Context,
        uri: Uri,
        onProgress: (Int) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): Result? {
        if (uri == Uri.EMPTY) return null
        val e = envelopeOf(ctx, uri, onProgress, isCancelled) ?: return null
        if (isCancelled()) return null
        onProgress(86)
        // 在 10ms 窗的 onset 包络上做自相关，求 bpm/相位
        val r = fromEnvelope(e.env, WIN_MS)
        if (isCancelled()) return null
        onProgress(96)
        // An envelope of 40–63 windows passes envelopeOf but makes fromEnvelope return 0 BPM, so
        // it ends here as null.
        if (r.bpm <= 0.0) return null
        Log.i(TAG, "BpmDetect: bpm=${r.bpm} conf=${r.confidence} off=${r.offsetMs}ms dur=${e.durationMs}ms")
        DebugLog.add("audio", "BPM 检测：${"%.3f".format(Locale.US, r.bpm)} BPM，首个重拍 ${r.offsetMs}ms，置信度 ${Math.round(r.confidence * 100)}%")
        onProgress(100)
        // Snapping happens only here, so the log lines above show the unsnapped estimate.
        return Result(snapBpm(r.bpm), r.offsetMs, r.confidence.toFloat().coerceIn(0f, 1f), e.durationMs)
    }

    /**
     * 自相关 → (BPM, 节拍相位)：
     *   1) 相对均值的正部 + 第 95 百分位归一；
     *   2) 全区间 60–200 BPM 顶点对齐自相关；
     *   3) 高斯 log₂ 先验挑有效基频（中心 130）；
     *   4) 抛物插值 → 亚 0.5 BPM 精度；
     *   5) 倍速修正：双倍速（及低速时的三倍速）处相关足够强时改取该速度。
     */
    class Estimate(val bpm: Double, val confidence: Double, val offsetMs: Long)

    /** env = 每格 stepMs 的包络；返回 bpm、置信度与首拍偏移。 */
    fun fromEnvelope(env: DoubleArray, stepMs: Int): Estimate {
        val n = env.size
        /**
         * With fewer than 64 windows, the slowest tempo cannot reach the four beats required
         * below.
         */
        if (n < 64 || stepMs <= 0) return Estimate(0.0, 0.0, 0L)
        var sum = 0.0; for (v in env) sum += v
        val mean = sum / n
        val onset = DoubleArray(n)
        var maxE = 0.0
        for (i in 0 until n) {
            val d = env[i] - mean
            onset[i] = if (d > 0.0) d else 0.0
            if (onset[i] > maxE) maxE = onset[i]
        }
        /**
         * A flat envelope has no positive part, and the zero estimate makes detect return null.
         */
        if (maxE <= 1e-9) return Estimate(0.0, 0.0, 0L)
        // 归一化：用第 95 百分位代替最大值（百分位过小时仍用最大值）
        val srt = onset.copyOf(); srt.sort()
        /**
         * For 1,000 windows this takes sorted index 950. Values above the 95th percentile exceed 1
         * after the division, so a few loud spikes do not shrink every other onset.
         */
        val p95 = srt[(n * 95 / 100).coerceIn(0, n - 1)]
        if (p95 > 1e-9) maxE = p95
        for (i in 0 until n) onset[i] /= maxE

        /**
         * Index bi maps to 60 + 0.5·bi BPM, so index 280 is exactly MAX_BPM.
         */
        val nBpm = 281 // 60.0..200.0 步长 0.5
        val corr = DoubleArray(nBpm)
        val bestLag = IntArray(nBpm)
        for (bi in 0 until nBpm) {
            val bpm = MIN_BPM + bi * 0.5
            // Beat period in windows, for example 60000 / 120 / 10 = 50 windows at 120 BPM and 30
            // windows at 200 BPM.
            val periodSamp = 60000.0 / bpm / stepMs
            if (periodSamp < 2.0) { corr[bi] = 0.0; continue }
            val span = floor(periodSamp).toInt().coerceAtLeast(1)
            var bestC = 0.0; var bestL = 0
            // Every phase inside one period is tried. The phase with the highest mean onset at the
            // beat positions becomes this tempo's correlation and its lag.
            for (off in 0 until span) {
                var s = 0.0; var m = 0; var pos = off.toDouble()
                while (true) {
                    // Beat positions build up as doubles and are rounded one by one, so fractional
                    // periods do not drift.
                    val a = Math.round(pos).toInt()
                    if (a >= n) break
                    var w = onset[a]
                    // The largest of the three neighbours is taken, which tolerates a one-window
                    // timing error in each beat.
                    if (a > 0 && onset[a - 1] > w) w = onset[a - 1]
                    if (a + 1 < n && onset[a + 1] > w) w = onset[a + 1]
                    s += w; m++; pos += periodSamp
                }
                // A phase needs at least four beats to count. A new phase must beat the current
                // best by more than 1%, so near-ties keep the earlier, smaller lag.
                if (m >= 4) { val c = s / m; if (c > bestC * 1.01) { bestC = c; bestL = off } }
            }
            corr[bi] = bestC; bestLag[bi] = bestL
        }
        // 高斯 log₂ 先验（中心 130、σ≈0.9 个八度）再乘相关
        val prior = DoubleArray(nBpm); var bi0 = -1; var sc = -1.0
        for (bi in 0 until nBpm) {
            val bpm = MIN_BPM + bi * 0.5
            // z measures distance from 130 BPM in octaves divided by 0.9. At 130 the weight is
            // 1.0, and at 65 BPM z ≈ −1.11, which gives a weight of about 0.70.
            val z = log2(bpm / 130.0) / 0.9
            val w = 0.35 + 0.65 * exp(-0.5 * z * z) // 超出范围最低 35% 不被压死
            prior[bi] = corr[bi] * w
            if (prior[bi] > sc) { sc = prior[bi]; bi0 = bi }
        }
        /**
         * Zero correlation at the winner means no phase anywhere reached four beats with any
         * energy.
         */
        if (bi0 < 0 || corr[bi0] <= 0.0) return Estimate(0.0, 0.0, 0L)

        // 倍速检查：双倍速处相关足够强则取双倍；结果仍低于 96 BPM 时再试三倍速
        var bi = bi0
        /**
         * Doubling the tempo maps index bi to 2·bi + 120. For example, 70 BPM (bi 20) maps to
         * index 160, which is 140 BPM.
         */
        val dh = bi0 * 2 + 120 // 双倍速对应的下标
        if (dh in 0 until nBpm && corr[dh] >= corr[bi0] * 0.72) bi = dh
        if (bi * 0.5 + 60 < 96) {
            // Tripling maps bi to 3·bi + 240; past the last index (above 200 BPM) it is skipped.
            // For example, 62 BPM (bi 4) maps to index 252, which is 186 BPM.
            val dq = 3 * bi + 240 // 三倍速对应的下标
            // Both multiple checks compare against the prior winner's raw correlation, not the
            // correlation at the currently chosen index.
            if (MIN_BPM + dq * 0.5 <= MAX_BPM && corr[dq] >= corr[bi0] * 0.55)
                bi = dq
        }
        var bpmD = MIN_BPM + bi * 0.5
        /**
         * Parabolic fit over the prior-weighted neighbours, with the peak shift limited to ±0.5
         * bin. For example, neighbours 0.4, 0.6 and 0.5 give (0.5·−0.1)/−0.3 ≈ 0.167 bins, which
         * adds about 0.083 BPM.
         */
        if (bi in 1..(nBpm - 2)) {
            val a = prior[bi - 1]; val b = prior[bi]; val c = prior[bi + 1]
            val den = a - 2 * b + c
            if (abs(den) > 1e-12) bpmD += (0.5 * (a - c) / den).coerceIn(-0.5, 0.5) * 0.5
        }
        val lag = bestLag[bi]
        // 首个重拍偏移 = 最佳相位 lag × 步长
        val ms = lag.toLong() * stepMs
        /**
         * The prior weight is at most 1, and normalised onsets mostly stay at or below 1, so the
         * score is clamped to 0–1.
         */
        val conf = prior[bi].coerceIn(0.0, 1.0)
        return Estimate(bpmD, conf, ms)
    }

    /**
     * Holds the onset curve, one value per 10 ms window, and the track length. The length comes
     * from container metadata when present and from the window count otherwise.
     */
    private class Env(val env: DoubleArray, val durationMs: Long)

    /** MediaCodec 解码，按 10ms 一格求能量包络（全频 + 低通），再转为 onset 包络。失败/过短返回 null。 */
    private fun envelopeOf(
        ctx: Context, uri: Uri, onProgress: (Int) -> Unit, isCancelled: () -> Boolean,
    ): Env? {
        var ex: MediaExtractor? = null
        var dec: MediaCodec? = null
        try {
            ex = MediaExtractor()
            // The finally block releases the extractor on every exit, including the early return
            // into envelopeOfRaw.
            ex.setDataSource(ctx, uri, null)
            var trackIdx = -1; var inFmt: MediaFormat? = null; var durUs = 0L
            var inMime = ""
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val m = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (m.startsWith("audio/")) {
                    trackIdx = i; inFmt = f; inMime = m
                    // The first audio track wins. A missing duration leaves durUs at 0, which
                    // turns off progress reporting below.
                    durUs = if (f.containsKey(MediaFormat.KEY_DURATION)) f.getLong(MediaFormat.KEY_DURATION) else 0L
                    break
                }
            }
            if (trackIdx < 0 || inFmt == null) return null
            ex.selectTrack(trackIdx)

            val isRaw = inMime == "audio/raw" || inMime == "audio/x-raw"
            val fmt = ex.getTrackFormat(trackIdx)
            if (isRaw) return envelopeOfRaw(ex, fmt, onProgress, isCancelled, durUs)

            dec = MediaCodec.createDecoderByType(inMime)
            dec.configure(fmt, null, null, 0)
            dec.start()

            var sampleRate = if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 44100
            var channels = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2

            // 10ms 能量窗累加；同时维护一极点低通后的能量窗 → 瞬态增强用
            val eAll = ArrayList<Double>(8192); val eLow = ArrayList<Double>(8192) // 10ms 一格
            var winAcc = 0.0; var winLowAcc = 0.0; var winCnt = 0
            // The window counts frames, each frame's channels averaged into one value. For example,
            // 44,100 Hz gives 441 values per 10 ms window, mono or stereo.
            var winSamples = (sampleRate * WIN_MS / 1000).coerceAtLeast(1)
            var lpAlpha = 0.0; var oneMinus = 0.0
            // This is a one-pole low-pass with a 150 Hz corner. At 44,100 Hz, lpAlpha ≈ 0.979, so
            // each output keeps about 98% of the previous one.
            fun setupFilter() { lpAlpha = exp(-2.0 * Math.PI * 150.0 / sampleRate); oneMinus = 1.0 - lpAlpha }
            fun flushWin() {
                if (winCnt > 0) {
                    eAll.add(winAcc / winCnt); eLow.add(winLowAcc / winCnt)
                    winAcc = 0.0; winLowAcc = 0.0; winCnt = 0
                }
            }
            setupFilter()

            var lpY = 0.0
            val bi = MediaCodec.BufferInfo()
            var inputDone = false; var outputDone = false
            var isFloat = false
            // This is the expected number of windows, not microseconds, capped where decoding
            // stops. For example, a 180 s track gives 12,000, the same as a 120 s one.
            var expectedWins = if (durUs > 0) (minOf(durUs / 1000, MAX_ANALYZE_MS) / WIN_MS).toInt().coerceAtLeast(1) else 0
            var lastP = 0

            while (!outputDone) {
                if (isCancelled()) return null
                if (!inputDone) {
                    // Input and output are polled with 2 ms timeouts in the same loop, so one side
                    // never blocks the other.
                    val inIdx = dec.dequeueInputBuffer(2000)
                    if (inIdx >= 0) {
                        val ib = dec.getInputBuffer(inIdx)!!
                        val n = ex.readSampleData(ib, 0)
                        // A negative read means the extractor has run out of samples. The empty
                        // buffer flagged END_OF_STREAM makes the decoder flag its last output, and
                        // that flag ends the loop.
                        if (n < 0) { dec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                        else { dec.queueInputBuffer(inIdx, 0, n, ex.sampleTime, 0); ex.advance() }
                    }
                }
                val outIdx = dec.dequeueOutputBuffer(bi, 2000)
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // 按解码器实际输出格式更新采样率、声道数与样本编码
                    val outFmt = dec.outputFormat
                    if (outFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = outFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    if (outFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = outFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    if (outFmt.containsKey(MediaFormat.KEY_PCM_ENCODING)) isFloat = outFmt.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    // The window size and the filter are rebuilt from the decoder's real output
                    // format, since the container values read earlier are only defaults.
                    winSamples = (sampleRate * WIN_MS / 1000).coerceAtLeast(1)
                    setupFilter()
                } else if (outIdx >= 0) {
                    val ob = dec.getOutputBuffer(outIdx)
                    if (ob != null && bi.size > 0) {
                        // Only the valid byte range of the buffer is viewed, and 16-bit samples
                        // are scaled into −1 to 1.
                        ob.position(bi.offset); ob.limit(bi.offset + bi.size)
                        // 各声道先平均成一路再低通：交错样本当一路信号滤，拐点会翻倍
                        if (isFloat) {
                            val fb = ob.order(ByteOrder.nativeOrder()).asFloatBuffer()
                            val n = fb.remaining(); var idx = 0
                            while (idx < n) {
                                var s = 0.0; repeat(channels) { s += fb.get(idx++) }; s /= channels
                                val sq = s * s; winAcc += sq
                                lpY = oneMinus * s + lpAlpha * lpY
                                winLowAcc += lpY * lpY
                                winCnt++
                                if (winCnt >= winSamples) { eAll.add(winAcc / winCnt); eLow.add(winLowAcc / winCnt); winAcc = 0.0; winLowAcc = 0.0; winCnt = 0 }
                            }
                        } else {
                            val sb = ob.order(ByteOrder.nativeOrder()).asShortBuffer()
                            val n = sb.remaining(); var idx = 0
                            while (idx < n) {
                                var s = 0.0; repeat(channels) { s += sb.get(idx++) / 32768.0 }; s /= channels
                                val sq = s * s
                                winAcc += sq
                                lpY = oneMinus * s + lpAlpha * lpY
                                winLowAcc += lpY * lpY
                                winCnt++
                                if (winCnt >= winSamples) {
                                    eAll.add(winAcc / winCnt); eLow.add(winLowAcc / winCnt)
                                    winAcc = 0.0; winLowAcc = 0.0; winCnt = 0
                                }
                            }
                        }
                    }
                    // Each output buffer must be handed back to the codec before the next dequeue
                    // can reuse it.
                    dec.releaseOutputBuffer(outIdx, false)
                    if ((bi.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
                    // 进度 0–80
                    val done = eAll.size
                    if (expectedWins > 0) {
                        val p = (done * 80 / expectedWins).coerceIn(0, 80)
                        if (p != lastP) { lastP = p; onProgress(p) }
                    }
                    // The cap ends decoding early, but durMs below still reports the full duration
                    // from metadata.
                    if (done * WIN_MS > MAX_ANALYZE_MS) outputDone = true
                }
            }
            // 收尾不完整窗
            flushWin()
            val durMs = if (durUs > 0) durUs / 1000 else (eAll.size * WIN_MS).toLong()
            // Fewer than 40 windows is less than 0.4 s of audio.
            if (eAll.size < 40) return null // 不到 0.4 秒，分析不了

            // onset 包络：低通与全频能量的对数增量组合，再减去 100 点滑动均值
            return Env(onsetOf(eLow, eAll), durMs)
        } catch (e: Exception) {
            Log.w(TAG, "BpmDetect decode failed", e)
            return null
        } finally {
            // Each release is wrapped separately, so a failing stop still lets both release calls
            // run.
            try { dec?.stop() } catch (_: Exception) {}
            try { dec?.release() } catch (_: Exception) {}
            try { ex?.release() } catch (_: Exception) {}
        }
    }

    /** 裸 PCM 轨（audio/raw、audio/x-raw）：不经解码器，直接读取样本。 */
    private fun envelopeOfRaw(
        ex: MediaExtractor, fmt: MediaFormat,
        onProgress: (Int) -> Unit, isCancelled: () -> Boolean, durUs: Long,
    ): Env? {
        val sampleRate = if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 44100
        // Raw tracks default to mono, while decoded tracks default to stereo.
        val channels = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
        val isFloat = fmt.containsKey(MediaFormat.KEY_PCM_ENCODING) && fmt.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT

        val eRms = ArrayList<Double>(8192); val eLow = ArrayList<Double>(8192)
        var winAcc = 0.0; var winLowAcc = 0.0; var winCnt = 0
        val winSamples = (sampleRate * WIN_MS / 1000).coerceAtLeast(1) // 每格的帧数，各声道平均成一路
        var lpAlpha = exp(-2.0 * Math.PI * 150.0 / sampleRate); var oneMinus = 1.0 - lpAlpha
        fun flushWin() {
            if (winCnt > 0) { eRms.add(winAcc / winCnt); eLow.add(winLowAcc / winCnt); winAcc = 0.0; winLowAcc = 0.0; winCnt = 0 }
        }
        var lpY = 0.0
        // One 256 KiB reusable buffer. readSampleData fills it from position 0, and the view is
        // then trimmed to the n bytes read.
        val buf = ByteBuffer.allocateDirect(256 * 1024).order(ByteOrder.nativeOrder())
        var expectedWins = if (durUs > 0) (minOf(durUs / 1000, MAX_ANALYZE_MS) / WIN_MS).toInt().coerceAtLeast(1) else 0
        var lastP = 0
        while (true) {
            if (isCancelled()) return null
            buf.clear()
            val n = ex.readSampleData(buf, 0)
            if (n < 0) break
            buf.position(0); buf.limit(n)
            if (isFloat) {
                val fb = buf.asFloatBuffer(); val cnt = fb.remaining(); var i = 0
                while (i < cnt) {
                    var s = 0.0; repeat(channels) { s += fb.get(i++) }; s /= channels; val sq = s*s; winAcc += sq
                    lpY = oneMinus*s + lpAlpha*lpY; winLowAcc += lpY*lpY; winCnt++
                    if (winCnt >= winSamples) { eRms.add(winAcc/winCnt); eLow.add(winLowAcc/winCnt); winAcc = 0.0; winLowAcc = 0.0; winCnt = 0 }
                }
            } else {
                val sb = buf.asShortBuffer(); val cnt = sb.remaining(); var i = 0
                while (i < cnt) {
                    var s = 0.0; repeat(channels) { s += sb.get(i++) / 32768.0 }; s /= channels; val sq = s*s; winAcc += sq
                    lpY = oneMinus*s + lpAlpha*lpY; winLowAcc += lpY*lpY; winCnt++
                    if (winCnt >= winSamples) { eRms.add(winAcc/winCnt); eLow.add(winLowAcc/winCnt); winAcc = 0.0; winLowAcc = 0.0; winCnt = 0 }
                }
            }
            // This advances to the next sample only after the current buffer is consumed. A
            // negative read above ends the loop.
            ex.advance()
            if (expectedWins > 0) { val p = (eRms.size * 80 / expectedWins).coerceIn(0, 80); if (p != lastP) { lastP = p; onProgress(p) } }
            if (eRms.size * WIN_MS > MAX_ANALYZE_MS) break
        }
        flushWin()
        if (eRms.size < 40) return null
        val durMs = if (durUs > 0) durUs / 1000 else (eRms.size * WIN_MS).toLong()
        return Env(onsetOf(eLow, eRms), durMs)
    }

    /** onset：低通能量与全频能量的对数增量（负值置 0，全频权重 0.55）之和，
     *  再减去 100 点滑动均值（负值置 0）。 */
    internal fun onsetOf(eLow: List<Double>, eAll: List<Double>): DoubleArray {
        val n = eAll.size
        val onset = DoubleArray(n)
        // Only rises in log energy count as onsets. The 1e-10 term keeps ln defined for silent
        // windows.
        fun logOnset(e: List<Double>, i: Int): Double = if (i == 0) 0.0 else {
            val a = ln(e[i] + 1e-10) - ln(e[i - 1] + 1e-10)
            if (a > 0.0) a else 0.0
        }
        // Low-band rises get full weight and full-band rises get 0.55. Index 0 stays 0 because it
        // has no predecessor.
        for (i in 1 until n) onset[i] = logOnset(eLow, i) + 0.55 * logOnset(eAll, i)
        val out = DoubleArray(n)
        var runSum = 0.0; val win = 100
        for (i in 0 until n) {
            runSum += onset[i]; if (i >= win) runSum -= onset[i - win]
            // The average covers the last up to 100 windows (1 s). Early on it divides by i + 1,
            // so window 9 averages 10 values.
            val m = runSum / Math.min(i + 1, win)
            out[i] = (onset[i] - m).coerceAtLeast(0.0)
        }
        return out
    }
}
