/*
 * Tests tempo detection and the enhance action in RecordActivity. clickTrack builds a click track
 * at a chosen BPM and registers it with the MediaExtractor shadow under a file Uri. detect()
 * points the current tab at that Uri, presses the detect button and waits in awaitDetect for the
 * background job. awaitDetect returns the result dialog once its positive button shows, or null if
 * the progress dialog closes with no result. The companion object keeps both helpers reachable
 * from outside this class.
 */
package com.braverix

import android.app.AlertDialog
import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import kotlin.math.exp
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RecordBpmTest {

    @Before
    fun media() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    companion object {
        /** 10 秒 8 kHz 单声道 PCM 点击音轨（首拍 250ms），登记给 MediaExtractor，返回其 Uri。 */
        fun clickTrack(ctx: Context, bpm: Double): Uri {
            val rate = 8000
            val pcm = ShortArray(rate * 10)
            // Clicks start at 0.25 s and repeat every 60/bpm s. At 120 BPM that gives 0.25, 0.75,
            // … 9.75 s, which is 20 clicks.
            var t = 0.25
            while (t < 10) {
                val at = (t * rate).toInt()
                // Each click is 240 samples of a decaying 100 Hz sine. minOf stops a click that
                // starts near the end from running past the buffer.
                for (i in 0 until minOf(240, pcm.size - at)) pcm[at + i] = (20000 * exp(-i / 60.0) * sin(2 * Math.PI * 100.0 * i / rate)).toInt().toShort()
                t += 60.0 / bpm
            }
            val bytes = ByteArray(pcm.size * 2)
            // Low byte first, then high byte, giving 16-bit little-endian samples.
            for (i in pcm.indices) { bytes[2 * i] = pcm[i].toByte(); bytes[2 * i + 1] = (pcm[i].toInt() shr 8).toByte() }
            // The Uri carries the BPM, so each tempo gets its own track, for example
            // click120.0.raw.
            val uri = Uri.parse("file:///music/click$bpm.raw")
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri), MediaFormat.createAudioFormat("audio/raw", rate, 1), bytes)
            return uri
        }

        /** 等后台检测结束：返回结果对话框（有「应用」键）；进度框关了却没有结果时为 null。 */
        fun awaitDetect(): AlertDialog? {
            // Up to 200 rounds, each idling the looper and sleeping 25 ms so the detection thread
            // can finish.
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                val d = ShadowAlertDialog.getLatestAlertDialog()
                if (!d.isShowing) return null
                if (d.getButton(AlertDialog.BUTTON_POSITIVE).visibility == View.VISIBLE) return d
                Thread.sleep(25)
            }
            return null
        }
    }

    private fun start() = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
    private fun RecordActivity.detect(music: Uri): AlertDialog? {
        tab.music = music.toString()
        findViewById<TextView>(R.id.btnDetectBpm).performClick()
        return awaitDetect()
    }
    private fun AlertDialog.text() = shadowOf(this).message.toString()

    @Test
    fun detectedTempoAndFirstBeatBecomeTheChartsAfterApply() {
        val act = start()
        // BPM is set to 100 first so that undo has a known value to return to.
        act.findViewById<EditText>(R.id.editBpm).setText("100")
        val d = act.detect(clickTrack(act, 120.0))!!
        assertTrue(d.text(), d.text().contains("BPM：120\n"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("120", act.findViewById<EditText>(R.id.editBpm).text.toString())
        // The applied first-beat offset must match the first click at 250 ms, within 10 ms.
        assertEquals(250.0, act.meta().bpmOffsetMs, 10.0)
        assertTrue(act.undo())
        assertEquals(100.0, act.meta().bpm, 0.0)
        // A second detection at 70 BPM must also be read correctly.
        assertTrue(act.detect(clickTrack(act, 70.0))!!.text().contains("BPM：70\n"))
    }

    @Test
    fun undecodableMusicChangesNothingAndSaysSo() {
        val act = start()
        // A Uri with no registered track cannot be decoded, so detect returns null.
        assertEquals(null, act.detect(Uri.parse("file:///music/missing.mp3")))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("无法检测"))
        assertEquals(120.0, act.meta().bpm, 0.0)
        // The BPM stays at its default 120 and no undo entry is added.
        assertTrue(act.undoStack.isEmpty())
    }

    @Test
    fun enhanceThinsEachLineToTheLevelsGapAndUndoRestores() {
        val act = start()
        act.findViewById<EditText>(R.id.editLevel).setText("Lv.8")
        // 两条线各 32 个等距点击（间隔 125ms，比 8 级 120 BPM 的 250ms 更密），彼此错开 60ms
        val before = (0 until 64).map { RecordedNote(1, 1000L + it / 2 * 125L + it % 2 * 60L, 1000L + it / 2 * 125L + it % 2 * 60L, 0f, lineId = it % 2) }
        act.recordView.notes.addAll(before)
        act.findViewById<TextView>(R.id.btnSmooth).performClick()
        val after = act.recordView.notes
        for (line in 0..1) {
            val ns = after.filter { it.lineId == line }
            // Each line keeps 16 of its 32 notes, spaced exactly 250 ms apart.
            assertEquals(16, ns.size)
            assertTrue(ns.zipWithNext().all { (a, b) -> b.startMs - a.startMs == 250L })
            // 同一位置的单调段按 8 级的模板改写：先 jack（0.5），再左右交互（±0.6）
            assertEquals(setOf(0.5f, 0.6f, -0.6f), ns.map { it.posX }.toSet())
        }
        act.undo()
        // Undo must restore the original 64 notes.
        assertEquals(before, act.recordView.notes)
    }
}
