/*
 * Keyboard control of the editor. Arrow keys move a dashed focus box (KeyboardFocusOverlay) among
 * the visible controls of the active root (the page on screen, the editor's mainPage or the play
 * page, or a drawer's navigation root given by RecordActivity.navRootOverride), Enter taps the
 * boxed control and ',' '.' swipe it; a touch clears the box. btnQuickOp toggles the "quickOp"
 * preference with which KbDialogs lets dialogs take left/right/Enter.
 */
package com.braverix

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

class RecordKeyboard(private val act: RecordActivity) {
    private val overlay = KeyboardFocusOverlay(act)
    private val prefs = act.getSharedPreferences(RecordActivity.PREF, Context.MODE_PRIVATE)
    private val btnQuickOp: TextView = act.findViewById(R.id.btnQuickOp)
    /** 虚线框所在的控件；触摸后为 null。 */
    var focused: View? = null
        private set

    init {
        act.root.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        btnQuickOp.setOnClickListener { prefs.edit().putInt(K_QUICK_OP, if (quickOp()) 0 else 1).apply(); showQuickOp() }
        showQuickOp()
    }

    private fun quickOp() = prefs.getInt(K_QUICK_OP, 0) > 0
    private fun showQuickOp() { btnQuickOp.text = if (quickOp()) "快捷操作：开" else "快捷操作：关" }

    /** 方向键移框，回车点按，逗号/句号左右滑动框中的控件；其余按键返回 false，交给系统。 */
    fun onKey(e: KeyEvent): Boolean {
        val dir = KbNavUtil.dirOf(e.keyCode)
        val swipe = KbNavUtil.swipeOf(e.keyCode)
        if (dir == 0 && swipe < 0 && !KbNavUtil.isEnter(e.keyCode)) return false
        val cur = focused?.takeIf { it.isShown }
        // 没有框时回车/滑动照常；框在正输入的文本框上时逗号、句号是输入的字
        if (dir == 0 && (cur == null || swipe >= 0 && cur is EditText && cur.hasFocus())) return false
        if (e.action != KeyEvent.ACTION_DOWN) return true
        if (dir == 0) { KbGesture.send(cur!!, if (swipe >= 0) swipe else KbAct.CLICK); return true }
        val views = KbNavUtil.collect(act.navRootOverride?.invoke() ?: pageOnScreen())
        val v = views.getOrNull(KbNavUtil.nearest(KbNavUtil.rects(views), views.indexOf(cur), dir)) ?: return true
        focused = v
        reveal(v)
        overlay.bringToFront()
        overlay.focus(v)
        return true
    }

    /** 屏幕上的那一页：试玩页滑到位时是它，否则是编辑器（mainPage）。 */
    private fun pageOnScreen(): View =
        act.findViewById(if (act.playPage.stage.atPlayPage) R.id.playPage else R.id.mainPage)

    /** 用了触摸：收起虚线框。 */
    fun touched() { focused = null; overlay.clear() }

    /** 框中的控件滚进可视区：信息栏用 FocusNav，横向工具栏等交给父级滚动。 */
    private fun reveal(v: View) {
        var p = v.parent
        while (p is View && p !is ScrollView) p = p.parent
        if (p is ScrollView) FocusNav.ensureVisible(v, p) else v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
    }

    companion object {
        /** KbDialogs 读的偏好键（prefs RecordActivity.PREF）。 */
        const val K_QUICK_OP = "quickOp"
    }
}
