/*
 * Runs a latency calibration screen that plays a generated 60-second click track and turns the
 * player's taps into a suggested delay. Each resume starts a session through restart(). That call
 * synthesizes or reuses the cached WAV, starts MediaPlayer, resets the collected samples and arms
 * CalibView with a position provider. Every tap reads the player's currentPosition and asks
 * CalibMath.mapTap for the nearest bright dip and its offset. The first offset per dip is kept
 * until ten are collected, and then the median is shown and can be returned to the caller as the
 * "delay" extra.
 */
package com.braverix

import android.app.Activity
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.io.File

/**
 * 延迟校准：滚动音轨里 30 段「嘀—嘀—嘀—嘀—」，第 5 拍是更亮的长 cue。
 * 玩家随节拍点 10 次那些亮 cue，CalibMath.mapTap() 把每次点击映射到对应的亮 dip
 * 并给出偏差 delta；同一个 dip 只计一次。
 * 中位数抗离群值，作为建议的谱面 vs 屏幕偏移 delay（ms）。
 *
 * 画面显示实际 mediaPlayer.currentPosition，让用户直接对准时间。
 */
class CalibrationActivity : Activity() {

    private companion object {
        /**
         * Once this many offsets are collected, finishCalibration runs, so the final median is
         * taken over exactly ten values.
         */
        const val TOTAL = 10              // 目标样本数
        const val TAP_EARLY_MS = 300L     // 提前窗口（ms）
        const val TAP_LATE_MS = 600L      // 延后窗口（ms）
    }

    /**
     * Runs on the main looper, so the ticker's invalidate() calls happen on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Signed tap offsets in ms, in arrival order, as returned by mapTap; they are capped at TOTAL
     * by the check in onTap.
     */
    private val deltas = mutableListOf<Long>()

    /**
     * Stays 0 until restart runs; onTap ignores taps while it is not positive.
     */
    private var firstDipAt = 0L
    /**
     * Dip positions that already produced a sample; HashSet.add returning false rejects a second
     * tap on the same dip.
     */
    private val usedDips = HashSet<Long>()

    private var hitPool: SoundPool? = null
    private var sndCalHit = 0

    private lateinit var calibView: CalibView
    private lateinit var txtProgress: TextView
    private lateinit var txtResult: TextView
    private lateinit var txtDesc: TextView
    private lateinit var btnApply: TextView
    private lateinit var btnRetry: TextView

    private var caliPlayer: MediaPlayer? = null
    /**
     * elapsedRealtime at playback start, or 0 if the player failed to start.
     */
    private var playStartReal = 0L

    private var finished = false
    private var started = false

    /**
     * Redraws CalibView once per second until finished is set; every restart, pause and finish
     * cancels it through removeCallbacksAndMessages(null).
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (finished) return
            calibView.invalidate()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_calibration)
        calibView = findViewById(R.id.calibView)
        txtProgress = findViewById(R.id.txtCalibProgress)
        txtResult = findViewById(R.id.txtCalibResult)
        txtDesc = findViewById(R.id.txtCalibDesc)
        btnApply = findViewById(R.id.btnApply)
        btnRetry = findViewById(R.id.btnRetry)

        btnApply.setOnClickListener {
            // Returns the same clamped median that is shown on the button, as an Int extra.
            setResult(RESULT_OK, Intent().putExtra("delay", suggestedDelay()))
            finish()
        }
        btnRetry.setOnClickListener { restart() }

        // 整个视图 touch 都算一次点击（ACTION_DOWN 触发）
        calibView.setOnTouchListener { _, ev ->
            if (ev.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                // Taps are counted only on ACTION_DOWN; returning true consumes the whole gesture,
                // so moves and releases never add samples.
                onTap(ev.x, ev.y)
            }
            true
        }

        try {
            val sp = SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .build()
            // If loading fails, hitPool stays null and taps are still measured, only without the
            // hit sound.
            sndCalHit = sp.load(assets.openFd("sounds/cali_hit.ogg"), 1)
            hitPool = sp
        } catch (_: Exception) {}
    }

    // ===== 校准音轨：60 s 合成 WAV，每 2.000 s 一段：4 个暗附拍 + 1 个亮 dip =====

    /**
     * 合成 60 s mono 22050 Hz 16-bit WAV 并缓存到 cacheDir。30 段，每段 5 个 pip：
     *  - 4 个较低频的 mid pip 作为节奏 cue
     *  - 1 个更亮更长的高频 pip，是这段的唯一 dip
     *  段周期 2000 ms。
     */
    private fun buildCalibrationWav(): File {
        val file = File(cacheDir, "calibration.wav")
        // A non-empty cached file is reused as-is, so the synthesis runs once per cache lifetime.
        if (file.exists() && file.length() > 0) return file
        try {
            val sr = 22050
            val durationMs = 60_000
            // 22050 × 60000 / 1000 = 1,323,000 mono samples, which gives dataLen = 2,646,000
            // bytes.
            val totalSamples = sr * durationMs / 1000
            val samples = ShortArray(totalSamples)
            fun addTone(startMs: Int, lenMs: Int, freq: Double, amp: Double) {
                val sStart = sr * startMs / 1000
                val sLen = sr * lenMs / 1000
                // The fade-in is 88 samples (about 4 ms) and the fade-out is 661 samples (about 30
                // ms); this envelope keeps the tone edges from clicking.
                val fadeIn = (sr * 0.004).toInt().coerceAtLeast(1)
                val fadeOut = (sr * 0.03).toInt().coerceAtLeast(1)
                for (j in 0 until sLen) {
                    val idx = sStart + j
                    if (idx >= totalSamples) break
                    val env = when {
                        j < fadeIn -> j.toDouble() / fadeIn
                        // For a 45 ms pip, sLen is 992, so the fade-out starts after sample 331;
                        // most of the short cue is therefore a decay, while the 130 ms dip (2866
                        // samples) holds full volume much longer.
                        j > sLen - fadeOut -> (sLen - j).toDouble() / fadeOut
                        else -> 1.0
                    }
                    val v = Math.sin(2.0 * Math.PI * freq * j / sr) * amp * env
                    // Tones never overlap, because the pips are 400 ms apart and last at most 130
                    // ms, so each sample is written by one tone only.
                    samples[idx] = (samples[idx] + (v * 32767.0).toInt()).toShort()
                }
            }
            // 30 segments × 2000 ms fill the 60 s exactly; the dip sits at 1600 ms into each
            // segment, which matches the 1600/2000 passed to mapTap.
            for (seg in 0 until 30) {
                val start = seg * 2000
                addTone(start, 45, 1200.0, 0.30)            // mid pip 1（低频，cue）
                addTone(start + 400, 45, 1200.0, 0.30)      // mid pip 2（低频，cue）
                addTone(start + 800, 45, 1200.0, 0.30)      // mid pip 3（低频，cue）
                addTone(start + 1200, 45, 1200.0, 0.30)     // mid pip 4（低频，cue）
                addTone(start + 1600, 130, 1800.0, 0.45)    // bright dip（高频 + 长 = 唯一 dip）
            }
            // WAV header
            val dataLen = totalSamples * 2
            val header = ByteArray(44)
            fun putStr(off: Int, str: String) { for (i in str.indices) header[off + i] = str[i].code.toByte() }
            fun putInt(off: Int, v: Int) {
                header[off] = (v and 0xff).toByte()
                header[off + 1] = ((v shr 8) and 0xff).toByte()
                header[off + 2] = ((v shr 16) and 0xff).toByte()
                header[off + 3] = ((v shr 24) and 0xff).toByte()
            }
            fun putShort(off: Int, v: Int) {
                header[off] = (v and 0xff).toByte()
                header[off + 1] = ((v shr 8) and 0xff).toByte()
            }
            // Standard 44-byte RIFF/WAVE header: the chunk size is 36 plus the data size, followed
            // by a 16-byte fmt chunk with PCM format 1 and one channel.
            putStr(0, "RIFF"); putInt(4, 36 + dataLen); putStr(8, "WAVE")
            putStr(12, "fmt "); putInt(16, 16); putShort(20, 1); putShort(22, 1)
            // The byte rate is sr × 2 and the block align is 2, both because each frame is one
            // 16-bit mono sample.
            putInt(24, sr); putInt(28, sr * 2); putShort(32, 2); putShort(34, 16)
            putStr(36, "data"); putInt(40, dataLen)
            val pcm = ByteArray(dataLen)
            for (i in samples.indices) {
                val s = samples[i].toInt()
                // PCM is stored little-endian, low byte first, as WAV requires.
                pcm[2 * i] = (s and 0xff).toByte()
                pcm[2 * i + 1] = ((s shr 8) and 0xff).toByte()
            }
            file.writeBytes(header + pcm)
        } catch (_: Exception) { file.delete() } // 写到一半失败（如存储满）时不留残缺缓存，下次重新合成
        return file
    }

    private fun startCalibrationAudio() {
        // 用 MediaPlayer 播放 buildCalibrationWav() 生成的 cacheDir/calibration.wav
        try {
            // Releases any earlier player first, so a retry or resume never leaves two tracks
            // playing.
            caliPlayer?.release()
            caliPlayer = null
            val mp = MediaPlayer()
            try {
                val wav = buildCalibrationWav()
                mp.setDataSource(wav.absolutePath)
                mp.prepare()
                mp.start()
            } catch (e: Exception) { mp.release(); throw e } // 准备失败的新播放器也要释放
            caliPlayer = mp
            playStartReal = SystemClock.elapsedRealtime()
        } catch (e: Exception) {
            e.printStackTrace()
            playStartReal = 0
        }
    }

    private fun restart() {
        handler.removeCallbacksAndMessages(null)
        finished = false
        started = true
        deltas.clear()
        usedDips.clear()
        txtResult.text = ""
        txtProgress.text = "0 / $TOTAL"
        txtDesc.text = getString(R.string.calib_desc)
        btnApply.visibility = View.GONE
        startCalibrationAudio()

        // Set one dip offset after the wall-clock start; onTap itself measures against the media
        // position, not against this value.
        firstDipAt = playStartReal + CalibView.DIP_OFFSET_MS
        calibView.firstDipAt = firstDipAt
        calibView.audioLagMs = 0
        calibView.running = true
        calibView.mediaPosProvider = { caliPlayer?.currentPosition ?: 0 }

        // The first redraw tick comes 2 s after the start, and later ticks come every 1 s.
        handler.postDelayed(ticker, 2000L)
    }

    private fun onTap(x: Float, y: Float) {
        // The checks block taps after finishing and before the first restart.
        if (finished || !started || firstDipAt <= 0L) return
        // 视觉复位 + 屏幕内命中特效，让玩家确认点击被捕获了
        calibView.flashNow()
        calibView.spawnHitFx(x, y)
        try { hitPool?.play(sndCalHit, 1f, 1f, 1, 0, 1f) } catch (_: Exception) {}
        // Uses the player's own position, so time spent preparing the audio before start does not
        // skew the offsets.
        val now = caliPlayer?.currentPosition?.toLong() ?: 0L
        val m = CalibMath.mapTap(now, CalibView.DIP_OFFSET_MS, CalibView.CYCLE_MS, TAP_EARLY_MS, TAP_LATE_MS)
            ?: return
        val dipPos = m.dipPos
        val delta = m.delta
        if (usedDips.add(dipPos) && deltas.size < TOTAL) {
            deltas.add(delta)
            // 命中圈立刻对齐到当前中位数
            calibView.audioLagMs = suggestedDelay().toLong().coerceIn(0, 400)
            txtProgress.text = "${deltas.size} / $TOTAL"
            txtResult.text = "最近一次：${if (delta >= 0) "+" else ""}${delta} ms"
            if (deltas.size >= TOTAL) finishCalibration()
        }
    }

    private fun finishCalibration() {
        finished = true
        calibView.running = false
        handler.removeCallbacksAndMessages(null)
        val delay = suggestedDelay()
        val minV = deltas.min()
        val maxV = deltas.max()
        txtDesc.text = getString(R.string.calib_done)
        txtResult.text = "建议延迟：$delay ms（10 次中位数，范围 $minV ~ $maxV）"
        btnApply.text = "应用 $delay ms"
        btnApply.visibility = View.VISIBLE
    }

    /**
     * Median of the collected offsets, clamped to ±500 ms; for example, a median of 620 is
     * reported as 500.
     */
    private fun suggestedDelay(): Int = CalibMath.median(deltas).toInt().coerceIn(-500, 500)

    override fun onPause() {
        try { caliPlayer?.pause() } catch (_: Exception) {}
        handler.removeCallbacksAndMessages(null)
        calibView.running = false
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        // Each resume before completion discards the partial samples and starts the track over
        // from the beginning; this call also starts the first session after onCreate.
        if (!finished) restart()
    }
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // Stops and releases the player here, because onPause only pauses it.
        try { caliPlayer?.stop(); caliPlayer?.release() } catch (_: Exception) {}
        caliPlayer = null
        hitPool?.release()
        hitPool = null
        super.onDestroy()
    }
}
