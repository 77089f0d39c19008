/*
 * Checks RecordActivity's editor side: the crash report dialog, chart tabs with their BPM text,
 * picked music, saving and reopening drafts, canvas drawing, and calibration results. start()
 * returns the controller, so a test can pause, stop and destroy one activity before starting
 * another. A second start() then reads whatever the first one persisted. The edit() and text()
 * helpers set or read a view's text by id, and results are checked through tab, meta(), recordView
 * and player.
 */
package com.braverix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordActivityTest {

    @Before
    fun media() {
        // Every media source reports 60 000 ms and prepares at once, so the player can start
        // during looper idling.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    private fun start(): ActivityController<RecordActivity> = Robolectric.buildActivity(RecordActivity::class.java).setup()

    private fun RecordActivity.edit(id: Int, v: String) = findViewById<EditText>(id).setText(v)
    private fun RecordActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aCrashReportIsShownOnce() {
        // The crash file exists before the first start, so that start must show its contents in a
        // dialog.
        File(RuntimeEnvironment.getApplication().filesDir, "frphi_crash.txt").writeText("boom at X")
        start()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().contains("boom at X"))
        // Clearing the dialog record lets the next check prove that the second start showed no
        // dialog, meaning the report was shown only once.
        ShadowAlertDialog.reset()
        start()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun chartsAreKeptAsAListWithNewSwitchAndDelete() {
        val act = start().get()
        act.edit(R.id.editName, "First")
        act.newTab()
        act.edit(R.id.editName, "Second")
        // The segment text "0:150|4000:75" gives tab.bpm the first tempo, 150. bpmSegments keeps
        // the raw text, and meta() parses it into two BpmSegment values.
        act.edit(R.id.editBpm, "0:150|4000:75")
        assertEquals("150", act.tab.bpm)
        assertEquals("0:150|4000:75", act.tab.bpmSegments)
        assertEquals(listOf(BpmSegment(0, 150.0), BpmSegment(4000, 75.0)), act.meta().bpmSegments)
        // 无音乐：占位旋律随 BPM 立即换
        assertEquals(DataSource.toDataSource(act, Uri.fromFile(File(act.cacheDir, "tone_150.wav"))), shadowOf(act.player).dataSource)
        act.switchTab(0)
        assertEquals("First", act.text(R.id.editName))
        act.switchTab(1)
        // The note goes through beginEdit, noteAdded and commitEdit so that it is recorded for
        // undo.
        val e = act.beginEdit()
        RecordedNote(1, 1000, 1000, 0f).also { act.recordView.notes.add(it); e.noteAdded(it) }
        act.commitEdit(e)
        // Deleting tab 0 ("First") leaves "Second", with its note, as the current tab.
        act.deleteTab(0)
        assertEquals(1, act.recordView.notes.size)
        // undo() returns true and the added note is gone afterwards.
        assertTrue(act.undo())
        assertEquals(0, act.recordView.notes.size)
        // A new activity must list only "Second", restore its BPM text and show it first in the
        // tab bar.
        val again = start().get()
        assertEquals(listOf("Second"), again.tabs.map { it.name })
        assertEquals("0:150|4000:75", again.text(R.id.editBpm))
        val tabBar = again.findViewById<LinearLayout>(R.id.tabBar)
        assertEquals("Second", (tabBar.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun pickedMusicIsNamedAndPlays() {
        val act = start().get()
        act.findViewById<TextView>(R.id.btnPickMusic).performClick()
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        val song = File(act.cacheDir, "song.ogg").apply { writeBytes(ByteArray(16)) }
        // Returns an ACTION_OPEN_DOCUMENT result pointing at a 16-byte file in the cache.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(song)))
        assertEquals("song.ogg", act.text(R.id.txtMusic))
        // The music is copied into the tab's media directory, and tab.music points at the copy
        // rather than the picked file.
        val copy = File(ProjectStorage.mediaDir(act.tab.id), "song.ogg")
        assertEquals(Uri.fromFile(copy).toString(), act.tab.music)
        // Deleting the picked file shows that playback below runs from the copy.
        song.delete()
        act.findViewById<TextView>(R.id.btnStart).performClick()
        // After 1500 ms of looper time, both the time label and recordView.nowMs must have moved,
        // with nowMs at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertNotEquals("0:00.000", act.text(R.id.txtTime))
        assertTrue(act.recordView.nowMs >= 1000)
        val id = act.tab.id
        // A second tab is made first so that the music's tab can be deleted; its media then moves
        // to the trash directory.
        act.newTab()
        act.deleteTab(0)
        assertTrue(File(ProjectStorage.mediaTrashDir(id), "song.ogg").isFile)
        assertTrue(!copy.exists())
    }

    @Test
    fun savedChartReopensWithItsInfo() {
        val ctl = start()
        val act = ctl.get()
        act.edit(R.id.editName, "Night Run")
        act.edit(R.id.editBpm, "174")
        // Saving must write the tab's draft file before the activity is destroyed and reopened.
        act.findViewById<TextView>(R.id.btnSave).performClick()
        assertTrue(ProjectStorage.draftFile(act.tab.id).isFile)
        ctl.pause().stop().destroy()
        val again = start().get()
        assertEquals("Night Run", again.text(R.id.editName))
        assertEquals("174", again.text(R.id.editBpm))
        assertEquals(174.0, again.meta().bpm, 0.0)
    }

    @Test
    fun aLineSavedWithoutPositionReopensAtTheChartLinePosition() {
        val ctl = start()
        val act = ctl.get()
        act.findViewById<TextView>(R.id.btnSave).performClick()
        // Replaces the saved draft with a header and one L line whose position field is POS_UNSET.
        // Reopening must then give that line a posPct of 60.
        ProjectStorage.draftFile(act.tab.id).writeText("${DraftCodec.HEADER}\nL 0 ${DraftCodec.POS_UNSET} 0 0 0 1 1\n")
        ctl.pause().stop().destroy()
        assertEquals(60, start().get().recordView.lines.single().posPct)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theCanvasDrawsTheNotesOfTheLine() {
        val act = start().get()
        val v = act.recordView
        // Counts pixels exactly equal to the first note colour; there are none before the note is
        // added and some after notesChanged().
        fun notePixels(): Int {
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            var n = 0
            for (y in 0 until bmp.height) for (x in 0 until bmp.width) if (bmp.getPixel(x, y) == RecordView.NOTE_COLORS[0]) n++
            return n
        }
        assertEquals(0, notePixels())
        v.notes.add(RecordedNote(1, 600L, 600L, 0f))
        v.notesChanged()
        assertTrue(notePixels() > 0)
    }

    @Test
    fun calibratedDelayBecomesTheChartDelay() {
        val act = start().get()
        act.findViewById<TextView>(R.id.btnCalib).performClick()
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(CalibrationActivity::class.java.name, req.intent.component?.className)
        // Returns a calibration result with extra "delay" = 85, which must fill editDelay and
        // become meta().delayMs.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra("delay", 85))
        assertEquals("85", act.text(R.id.editDelay))
        assertEquals(85, act.meta().delayMs)
    }
}
