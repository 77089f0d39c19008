/*
 * Turns an AlertDialog's buttons into a left/right keyboard row. attach installs a key listener,
 * and handle reads the quickOp preference on every key. options then gathers the visible standard
 * buttons plus every visible Button found by walking the decor view, ordered by on-screen left
 * edge. Left and right move focus along that row, and Enter clicks the focused button or the
 * leftmost one.
 */
package com.braverix

import android.app.AlertDialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button

/**
 * AlertDialogを作ったらコレを呼ぶだけでキーボードナビにする(quickOp有効時のみ)。
 * ・矢印左/右 = ダイアログのボタン(標準ボタンとカスタムのボタン)の間で移動
 * ・エンター = フォーカス中のボタンを押す(フォーカスが無ければ左端のボタン)
 */
object KbDialogs {

    fun attach(d: AlertDialog) {
        d.setOnKeyListener { _, keyCode, event -> handle(d, keyCode, event) }
    }

    private fun handle(d: AlertDialog, keyCode: Int, event: KeyEvent): Boolean {
        val quickOp = try {
            // The preference is read on every key rather than once in attach, so a change applies
            // to a dialog that is already open; any exception counts as disabled.
            d.context.getSharedPreferences(RecordActivity.PREF, Context.MODE_PRIVATE).getInt(RecordKeyboard.K_QUICK_OP, 0)
        } catch (e: Exception) { 0 }
        if (quickOp <= 0) return false
        val left = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
        val right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        val enter = KbNavUtil.isEnter(keyCode)
        if (!left && !right && !enter) return false
        // Key-up and auto-repeat events of these keys are consumed without action, so one press
        // moves or clicks exactly once and the dialog's own handling never sees them.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return true
        val buttons = options(d)
        if (buttons.isEmpty()) return true
        // This is -1 when focus is on a view outside the row, which the branches below treat as no
        // current item.
        val cur = buttons.indexOf(d.window?.currentFocus)
        if (enter) {
            (buttons.getOrNull(cur) ?: buttons.first()).performClick()   // フォーカス中をクリック
        } else {
            val target = when {
                // With no focused item, left jumps to the first item and right to the last.
                // Otherwise the index is clamped at the ends, so focus stays put there (3 items,
                // cur 2, right gives index 2).
                cur < 0 -> if (left) buttons.first() else buttons.last()
                left -> buttons[(cur - 1).coerceAtLeast(0)]
                else -> buttons[(cur + 1).coerceAtMost(buttons.size - 1)]
            }
            target.requestFocus()
        }
        return true
    }

    /** 横一列の選択肢。①否定/中立/肯定 = 標準ボタン、②カスタムのボタン。左→右の順 */
    private fun options(d: AlertDialog): List<View> {
        val list = ArrayList<View>()
        // ①標準ボタン(getButton)
        for (id in intArrayOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE)) {
            val b = d.getButton(id)
            if (b != null && b.visibility == View.VISIBLE) list.add(b)
        }
        // ②カスタムのボタン = 表示中のBtnを全探索
        d.window?.decorView?.let { root -> if (root is ViewGroup) collectButtons(root, list) }
        // Sorting by screen left edge gives the visual left-to-right order whatever the button ids
        // or layout order are.
        return list.distinct().sortedBy { KbGesture.rectOf(it).left }   // 左→右
    }

    private fun collectButtons(g: ViewGroup, out: MutableList<View>) {
        for (i in 0 until g.childCount) {
            val c = g.getChildAt(i)
            // Zero-width buttons are skipped, and contains stops a standard button that was added
            // earlier from being listed twice.
            if (c is Button && c.visibility == View.VISIBLE && c.width > 0 && !out.contains(c)) out.add(c)
            if (c is ViewGroup) collectButtons(c, out)
        }
    }
}
