package com.braverix

import android.app.AlertDialog
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class RecordKeyboardTest {

    @Before
    fun media() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    private fun key(kc: Int, to: (KeyEvent) -> Boolean) {
        to(KeyEvent(KeyEvent.ACTION_DOWN, kc)); to(KeyEvent(KeyEvent.ACTION_UP, kc))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** 只用方向键把虚线框移到 id（或 target）上，再按回车。 */
    private fun RecordActivity.pressByKeys(id: Int) = pressByKeys(findViewById<View>(id))

    private fun RecordActivity.pressByKeys(target: View) {
        repeat(40) {
            val cur = keyboard.focused ?: return@repeat key(KeyEvent.KEYCODE_DPAD_DOWN, ::dispatchKeyEvent)
            if (cur === target) return key(KeyEvent.KEYCODE_ENTER, ::dispatchKeyEvent)
            val t = KbGesture.rectOf(target); val c = KbGesture.rectOf(cur)
            key(when {
                abs(t.centerX() - c.centerX()) > c.width() -> if (t.centerX() < c.centerX()) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
                t.centerY() < c.centerY() -> KeyEvent.KEYCODE_DPAD_UP
                else -> KeyEvent.KEYCODE_DPAD_DOWN
            }, ::dispatchKeyEvent)
        }
        throw AssertionError("focus never reached $target")
    }

    @Test
    fun keyboardAloneSavesAndChoosesDialogButtonsOnlyWithQuickOp() {
        val act = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
        act.pressByKeys(R.id.btnSave)
        assertEquals("草稿已保存", ShadowToast.getTextOfLatestToast())
        assertTrue(ProjectStorage.draftFile(act.tab.id).isFile)

        act.tab.music = RecordBpmTest.clickTrack(act, 120.0).toString()
        act.pressByKeys(R.id.btnDetectBpm)
        val off = RecordBpmTest.awaitDetect()!!
        // 快捷操作关：回车不替对话框点按钮（开时会点最左的按钮）
        key(KeyEvent.KEYCODE_ENTER, off::dispatchKeyEvent)
        assertTrue(off.isShowing)
        key(KeyEvent.KEYCODE_BACK, off::dispatchKeyEvent)
        assertFalse(off.isShowing)
        assertTrue(act.undoStack.isEmpty())

        act.pressByKeys(R.id.btnQuickOp)
        assertEquals("快捷操作：开", act.findViewById<TextView>(R.id.btnQuickOp).text.toString())
        act.pressByKeys(R.id.btnDetectBpm)
        val on = RecordBpmTest.awaitDetect()!!
        key(KeyEvent.KEYCODE_DPAD_LEFT, on::dispatchKeyEvent)
        key(KeyEvent.KEYCODE_DPAD_RIGHT, on::dispatchKeyEvent)
        assertEquals(on.getButton(AlertDialog.BUTTON_POSITIVE), on.window!!.currentFocus)
        key(KeyEvent.KEYCODE_ENTER, on::dispatchKeyEvent)
        assertFalse(on.isShowing)
        assertEquals(1, act.undoStack.size)
        act.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertNull(act.keyboard.focused)
    }

    @Test
    fun keysReachTheEditPanelAndStayOnThePageOnScreen() {
        val act = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
        act.pressByKeys(act.findViewById<ViewGroup>(R.id.sideBar).getChildAt(0))
        assertEquals("编辑", (act.keyboard.focused as TextView).text.toString())
        act.pressByKeys(R.id.btnDoubleHint)
        assertFalse(act.recordView.showDoubleHints)
        val main = act.findViewById<View>(R.id.mainPage)
        fun onMain(v: View?): Boolean = v === main || (v?.parent as? View)?.let { onMain(it) } == true
        repeat(20) {
            key(KeyEvent.KEYCODE_DPAD_UP, act::dispatchKeyEvent)
            assertTrue(onMain(act.keyboard.focused))
        }
    }

    @Test
    fun theInfoPanelIsRefitToTheWidthOfItsRow() {
        val act = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // 320 px 宽的行：0.32 × 320 ≈ 102，夹到最少 110 dp（密度 1）
        assertEquals(110, act.findViewById<View>(R.id.rightPanel).width)
    }
}
