package com.braverix

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordEditTest {

    @Before
    fun media() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    private fun start() = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun RecordView.touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        MotionEvent.obtain(t, t, action, x, y, 0).also { dispatchTouchEvent(it) }.recycle()
    }

    private fun RecordView.drag(x: Float, y: Float, dx: Float, dy: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2)
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy)
        touch(MotionEvent.ACTION_UP, x + dx, y + dy)
    }

    /** 点一个显示中的、文字为 label 的按钮。 */
    private fun RecordActivity.click(label: String) {
        fun find(g: ViewGroup): View? {
            for (i in 0 until g.childCount) {
                val c = g.getChildAt(i)
                if (c is TextView && c.isShown && c.text.toString() == label) return c
                if (c is ViewGroup) find(c)?.let { return it }
            }
            return null
        }
        find(root)!!.performClick()
    }

    private fun RecordActivity.notesAt(vararg ns: RecordedNote) {
        recordView.notes.addAll(ns); recordView.notesChanged()
    }

    /** 线 0 上、时刻 t、X 为 posX 的音符的屏幕位置。 */
    private fun RecordView.at(t: Long, posX: Float): FloatArray {
        val p = FloatArray(3).also { linePose(lines[0], nowMs, it) }
        return floatArrayOf(p[0] + posX * 675f * stageScale, p[1] - t * pxPerMs)
    }

    @Test
    fun notesTappedDuringPlaybackLandWhereAndWhenTapped() {
        val act = start()
        val v = act.recordView
        act.play()
        idle(1000)
        val p = v.at(0, 0.5f)
        val t0 = v.nowMs
        v.touch(MotionEvent.ACTION_DOWN, p[0], p[1])
        v.touch(MotionEvent.ACTION_UP, p[0], p[1])
        v.touch(MotionEvent.ACTION_DOWN, p[0], p[1])
        idle(400)
        v.touch(MotionEvent.ACTION_UP, p[0], p[1])
        val (tap, hold) = v.notes
        assertEquals(listOf(1, 2), v.notes.map { it.type })
        assertEquals(t0, tap.startMs)
        assertEquals(0.5f, tap.posX, 0.01f)
        assertEquals(v.lines[0].id, tap.lineId)
        assertTrue(hold.endMs - hold.startMs >= 350)
        // 起点被吸到小节线上的 tap：终点随起点
        val cell = 60000.0 / v.bpm / v.hLines
        while (Math.round((v.nowMs - v.bpmOffsetMs) / cell) % v.hLines != 1L) idle(10)
        val tapped = v.nowMs
        v.touch(MotionEvent.ACTION_DOWN, p[0], p[1])
        v.touch(MotionEvent.ACTION_UP, p[0], p[1])
        val snapped = v.notes.last()
        assertTrue(snapped.startMs < tapped)
        assertEquals(snapped.startMs, snapped.endMs)
        act.pause()
        val before = v.nowMs
        v.drag(10f, 20f, 0f, 60f)
        idle(10)
        assertEquals(before + ScrubMath.msForPixels(60f, v.height, v.pxPerMs / ScrubMath.pxPerMs(v.height, 1f)), act.player!!.currentPosition.toFloat(), 2f)
    }

    @Test
    fun aMovedADeletedNoteAndANewKeyframeUndoAndRedo() {
        val act = start()
        val v = act.recordView
        act.notesAt(RecordedNote(1, 1000, 1000, 0f), RecordedNote(1, 2000, 2000, -0.5f))
        act.click("编辑")
        val p = v.at(1000, 0f)
        v.drag(p[0], p[1], 20f, -15f)
        val moved = v.notes[0]
        assertTrue(moved.posX > 0.1f && moved.startMs > 1000)
        act.undo()
        assertEquals(1000L, v.notes[0].startMs)
        act.redo()
        assertEquals(moved, v.notes[0])

        v.selected.clear()
        val q = v.at(2000, -0.5f)
        v.touch(MotionEvent.ACTION_DOWN, q[0], q[1]); v.touch(MotionEvent.ACTION_UP, q[0], q[1])
        act.click("删除")
        assertEquals(listOf(moved), v.notes.toList())
        act.undo()
        assertEquals(2, v.notes.size)
        act.redo()
        assertEquals(listOf(moved), v.notes.toList())

        act.click("关键帧")
        assertEquals(1, v.lines[0].keyframes.size)
        act.undo()
        assertEquals(0, v.lines[0].keyframes.size)
        act.redo()
        assertEquals(v.nowMs, v.lines[0].keyframes.single().timeMs)
    }

    @Test
    fun aBatchEditWithABlankFieldChangesOnlyTheFilledOnes() {
        val act = start()
        val v = act.recordView
        act.notesAt(RecordedNote(1, 1000, 1000, 0.2f, size = 1f), RecordedNote(1, 1500, 1500, 0.2f, size = 2f))
        act.click("编辑")
        v.selected.addAll(listOf(0, 1))
        act.findViewById<View>(R.id.btnNoteInfo).performClick()
        val dlg = ShadowAlertDialog.getLatestDialog() as AlertDialog
        dlg.findViewById<EditText>(R.id.speedEdit).setText("2")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(10)
        assertEquals(listOf(2f, 2f), v.notes.map { it.speed })
        assertEquals(listOf(1f, 2f), v.notes.map { it.size })
        assertEquals(listOf(0.2f, 0.2f), v.notes.map { it.posX })
    }

    @Test
    fun aCopiedGroupPastesAtAnotherTimeAndOtherTextPastesNothing() {
        val act = start()
        val v = act.recordView
        act.notesAt(RecordedNote(1, 1000, 1000, 0f), RecordedNote(3, 1250, 1250, 0.5f))
        act.click("编辑")
        v.selected.addAll(listOf(0, 1))
        act.findViewById<View>(R.id.btnCopy).performClick()
        v.nowMs = 5000
        act.findViewById<View>(R.id.btnPaste).performClick()
        assertEquals(listOf(Triple(5000L, 1, 0f), Triple(5250L, 3, 0.5f)), v.notes.drop(2).map { Triple(it.startMs, it.type, it.posX) })
        val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("x", "just some words"))
        act.findViewById<View>(R.id.btnPaste).performClick()
        assertEquals(4, v.notes.size)
    }

    @Test
    fun aClipRowSwipedFarGoesAwayAndASmallSwipeSpringsBack() {
        val act = start()
        val v = act.recordView
        act.notesAt(RecordedNote(1, 1000, 1000, 0f))
        act.click("编辑")
        v.selected.add(0)
        act.findViewById<View>(R.id.btnCopy).performClick()
        idle(500)
        v.drag(5f, 5f, 15f * act.resources.displayMetrics.density, 0f)
        idle(500)
        assertEquals(1, v.clip.size)
        assertEquals(0f, v.rowDragDx, 0f)
        v.drag(5f, 5f, v.width / 3f, 0f)
        idle(500)
        assertEquals(0, v.clip.size)
        assertEquals(-1, v.rowDragRow)
    }

    @Test
    fun noiseAreasAreAddedMovedKeyedReorderedAndHidden() {
        val act = start()
        val v = act.recordView
        act.click("噪声")
        act.click("加噪声")
        act.click("加噪声")
        val cx = v.width / 2f; val cy = v.height / 2f
        v.drag(cx, cy, 70f, 0f)
        assertEquals(70f / v.stageScale - 250f, v.noises[1].left, 0.5f)
        v.touch(MotionEvent.ACTION_DOWN, cx, cy); v.touch(MotionEvent.ACTION_UP, cx, cy)
        act.click("图层↑")
        assertEquals(listOf("L2", "L1"), v.noiseRuntime.areas.map { it.layerId })
        act.findViewById<View>(R.id.btnNoiseKey).performClick()
        v.nowMs = 1000
        v.drag(cx, cy, 0f, 20f)
        assertEquals(listOf(0L, 1000L), v.noises[0].rectKeys.map { it.timeMs })
        assertEquals(-150f, v.noiseRuntime.areas[1].rectAt(0.0)[1], 0.5f)
        act.findViewById<View>(R.id.btnNoiseVisible).performClick()
        assertEquals(false, v.noises[0].visible)
        act.undo(); act.undo()
        assertEquals(listOf(true, 1), listOf(v.noises[0].visible, v.noises[0].rectKeys.size))
    }

    @Test
    fun aDraggedNoiseCornerMovesOnlyItsOwnTwoEdges() {
        val act = start()
        val v = act.recordView
        act.click("噪声")
        act.click("加噪声")
        val before = v.noises[0].rectAt(0.0)
        val s = v.stageScale
        // 右上角（谱面 y 向上），往右上拖
        v.drag(v.width / 2f + before[2] * s - 3f, v.height / 2f - before[3] * s + 3f, 15f, -20f)
        val after = v.noises[0].rectAt(0.0)
        assertArrayEquals(floatArrayOf(before[0], before[1], before[2] + 15f / s, before[3] + 20f / s), after, 0.5f)
    }
}
