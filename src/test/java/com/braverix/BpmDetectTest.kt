/*
 * Synthesises click tracks as raw PCM and registers them with the Robolectric MediaExtractor
 * shadow under file URIs. BpmDetect.detect and AudioBeats.analyze then read those URIs as if they
 * were music. The tests check tempo, first-beat offset and the agreement between mono and stereo.
 * A URI that was never registered stands for unreadable music.
 */
package com.braverix

import android.media.MediaFormat
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import kotlin.math.exp
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class BpmDetectTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * 10 秒 8 kHz 单声道 16 位 PCM（audio/raw），登记给 MediaExtractor。每层 (bpm, 振幅) 一串 100Hz 衰减点击，
     * 节拍层首拍在 250ms，其余层从 0 起。[ch] 个声道交错存放同一信号。
     */
    private fun clickTrack(name: String, beat: Pair<Double, Int>, vararg more: Pair<Double, Int>, ch: Int = 1): Uri {
        // Samples are 8000 per second over 10 s, giving 80000 shorts.
        val rate = 8000
        val pcm = ShortArray(rate * 10)
        for ((k, layer) in (listOf(beat) + more).withIndex()) {
            // At 120 BPM the step is 0.5 s, so clicks fall at 0.25, 0.75 … 9.75, twenty in all.
            var t = if (k == 0) 0.25 else 0.0
            while (t < 10) {
                val at = (t * rate).toInt()
                // Each click lasts 240 samples (30 ms), cut short near the end of the buffer. It
                // is a 100 Hz sine decaying with a time constant of 60 samples, added onto
                // whatever the other layers already wrote.
                for (i in 0 until minOf(240, pcm.size - at))
                    pcm[at + i] = (pcm[at + i] + layer.second * exp(-i / 60.0) * sin(2 * Math.PI * 100.0 * i / rate)).toInt().toShort()
                t += 60.0 / layer.first
            }
        }
        val bytes = ByteArray(pcm.size * 2 * ch)
        // Each sample is written little-endian, low byte first, and channel i % ch reuses sample i
        // / ch, so every channel carries the same signal.
        for (i in 0 until pcm.size * ch) { bytes[2 * i] = pcm[i / ch].toByte(); bytes[2 * i + 1] = (pcm[i / ch].toInt() shr 8).toByte() }
        val uri = Uri.parse("file:///music/$name.raw")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri), MediaFormat.createAudioFormat("audio/raw", rate, ch), bytes)
        return uri
    }

    @Test
    fun clickTracksGiveTheirTempoAndFirstBeat() {
        // This run uses only the 120 BPM layer, starting at 250 ms.
        val r120 = BpmDetect.detect(ctx, clickTrack("c120", 120.0 to 20000))!!
        assertEquals(120.0, r120.bpm, 0.0)
        // 相位以 10ms 窗计，容差一窗
        assertEquals(250.0, r120.offsetMs.toDouble(), 10.0)
        // 70 BPM 的三倍速（210）超出 200 上限，不得夹到 200 再比；弱的 200 BPM 细碎点击只是陪衬
        assertEquals(70.0, BpmDetect.detect(ctx, clickTrack("c70", 70.0 to 20000, 200.0 to 400))!!.bpm, 0.0)
    }

    @Test
    fun stereoWithTheSameSignalInBothChannelsAnalysesLikeMono() {
        // 2000 BPM 的弱层连成底噪，节拍点所在窗口都有声音可分频带
        val mono = AudioBeats.analyze(ctx, clickTrack("m120", 120.0 to 20000, 2000.0 to 3000))!!.beats
        val stereo = AudioBeats.analyze(ctx, clickTrack("s120", 120.0 to 20000, 2000.0 to 3000, ch = 2))!!.beats
        // Twenty beats match the 120 BPM clicks from 0.25 s to 9.75 s.
        assertEquals(20, mono.size)
        assertEquals(mono.size, stereo.size)
        for ((m, s) in mono.zip(stereo)) {
            assertEquals(m.t, s.t)
            assertEquals(m.low, s.low, 1e-4f); assertEquals(m.mid, s.mid, 1e-4f); assertEquals(m.high, s.high, 1e-4f)
        }
        val conf = { ch: Int -> BpmDetect.detect(ctx, clickTrack("c70x$ch", 70.0 to 20000, 200.0 to 400, ch = ch))!!.confidence }
        // Confidence must also match between one and two channels for the 70 BPM track.
        assertEquals(conf(1), conf(2), 1e-6f)
    }

    @Test
    fun musicThatCannotBeReadGivesNull() {
        // Nothing is registered for this URI, so reading fails and detect yields null.
        assertNull(BpmDetect.detect(ctx, Uri.parse("file:///music/missing.mp3")))
    }
}
