/*
 * Builds and drives a co-op player chat drawer that is added over the given root layout, anchored
 * top-left, and slides down from above the screen. The init block calls build once, which creates
 * the scrim, panel, message column and input row, then loads stored history. show and close
 * animate the scrim and panel, and show reloads history every time. The keyboard height arrives
 * through window insets on API 30+ or a global layout listener on older versions. It is cached in
 * lastIme so applyIme can resize the panel only while the drawer is open. Sent lines go into
 * history, which is cut to the newest 60 and saved through CoopChatStore before onSend is called.
 */
package com.braverix

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** 联机玩家聊天面板：贴在左侧、自顶部滑入的抽屉。 */
class ChatDrawer(private val act: Activity, private val root: ViewGroup, private val onSend: (String) -> Unit) {
    /**
     * Converts dp to pixels by density and truncates the result, so at density 2.75 dp(240) gives
     * 660.
     */
    private fun dp(v: Int) = (v * act.resources.displayMetrics.density).toInt()

    private lateinit var scrim: View
    private lateinit var panel: LinearLayout
    private lateinit var col: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText
    /**
     * Entries are stored oldest first. append caps the list at 60, and it mirrors what
     * CoopChatStore held at the last load or save.
     */
    private val history = ArrayList<Triple<Boolean, String, String>>() // mine, name, text
    private var open = false
    /**
     * This is recorded even while the drawer is closed, so show can apply a keyboard that was
     * already up.
     */
    private var lastIme = 0

    /** 导航根视图：面板已创建时为面板，否则为根布局。 */
    val navRoot: View
        get() = if (::panel.isInitialized) panel else root

    fun isOpen(): Boolean = open

    fun show() {
        // A repeated show is ignored.
        if (open) return
        open = true
        load()
        // Cancelling stops a close animation that is still running, and its end actions also check
        // open, so they never hide a drawer that was reopened.
        scrim.animate().cancel(); panel.animate().cancel()
        scrim.visibility = View.VISIBLE; scrim.alpha = 0f
        scrim.animate().alpha(1f).setDuration(160).start()
        panel.visibility = View.VISIBLE
        // The height is 0 before the first layout, hence the 240dp floor. At density 2 and height
        // 0 this starts at -(480+40) = -520px.
        panel.translationY = -(panel.height.coerceAtLeast(dp(240)) + dp(20)).toFloat()
        panel.animate().translationY(0f).setDuration(220).start()
        // 键盘已弹出时，按当前键盘高度调整面板
        if (lastIme > 0) panel.post { applyIme(lastIme) }
        // Posted so the scroll runs after the rebuilt bubbles are laid out, leaving the newest
        // message visible.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    fun close() {
        if (!open) return
        open = false
        input.clearFocus(); hideIme()
        // 收起前恢复面板到全高
        val lp = panel.layoutParams
        // applyIme may have shrunk the panel for the keyboard. Restoring full height first keeps
        // the slide-out offset and the next show at full size.
        if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT) { lp.height = ViewGroup.LayoutParams.MATCH_PARENT; panel.layoutParams = lp }
        panel.animate().translationY(-(panel.height.coerceAtLeast(dp(240)) + dp(20)).toFloat())
            .setDuration(180).withEndAction { if (!open) panel.visibility = View.GONE }.start()
        scrim.animate().alpha(0f).setDuration(160)
            .withEndAction { if (!open) scrim.visibility = View.GONE }.start()
    }

    // ---- UI ----
    private fun build() {
        // The width is the smaller of 458dp and 86% of the screen width. For example, at 1080px
        // wide and density 3 this is min(1374, 928) = 928.
        val w = dp(458); val screenShare = act.resources.displayMetrics.let { it.widthPixels * 0.86f }.toInt()
        val panelW = minOf(w, screenShare)
        // The scrim is transparent, fills the root, and closes the drawer when tapped outside the
        // panel.
        scrim = View(act).apply { setBackgroundColor(0x00000000); isClickable = true; setOnClickListener { close() }; visibility = View.GONE }
        root.addView(scrim, FrameLayout.LayoutParams(-1, -1))
        panel = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0x99000000.toInt())
            // The empty listener consumes taps on the panel so they never reach the scrim behind
            // it.
            isClickable = true; setOnClickListener { }
            visibility = View.GONE
        }
        root.addView(panel, FrameLayout.LayoutParams(panelW, -1, Gravity.TOP or Gravity.START))

        // 标题栏（玩家聊天标题 + 左侧清空按钮）
        panel.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(8), dp(8), dp(4))
            val title = TextView(act).apply { text = "玩家聊天"; setTextColor(0xFFFFFFFF.toInt()); textSize = 13f; includeFontPadding = false; gravity = Gravity.END or Gravity.CENTER_VERTICAL; setTypeface(typeface, Typeface.BOLD) }
            val clearBtn = smallBtn("清空") { confirmClear() }
            addView(clearBtn)
            // With weight 1, the title takes the width left after the clear button and sits at its
            // right end.
            addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2))

        scroll = ScrollView(act).apply { isFillViewport = true; isVerticalScrollBarEnabled = false }
        col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(2), dp(10), dp(8)) }
        scroll.addView(col, ViewGroup.LayoutParams(-1, -2))
        // Height 0 with weight 1 lets the message list absorb all space between the header and the
        // input row, which keeps the input at the bottom.
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // 输入行（位于面板底部）
        panel.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(dp(8), dp(4), dp(8), dp(8))
            input = EditText(act).apply {
                setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0x88FFFFFF.toInt()); hint = null
                textSize = 12f; isSingleLine = true
                background = inputBg(); setPadding(dp(10), 0, dp(10), 0)
                // The keyboard action sends and drops focus, and returning true consumes the
                // event.
                setOnEditorActionListener { v, _, _ -> send(); v.clearFocus(); true }
            }
            val sendBtn = TextView(act).apply {
                text = "发送"; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt()); textSize = 12f; includeFontPadding = false
                background = inputBg(); setOnClickListener { val t = input.text.toString(); input.setText(""); sendChat(t) }
            }
            addView(input, LinearLayout.LayoutParams(0, dp(32), 1f))
            addView(android.view.View(act), LinearLayout.LayoutParams(dp(6), 1))
            addView(sendBtn, LinearLayout.LayoutParams(dp(56), dp(32)))
        }, LinearLayout.LayoutParams(-1, -2))

        // 键盘高度驱动面板高度
        // （Android 11+ 用 WindowInsets.Type.ime 取键盘高度；更老版本退化到全局 layout 计算）。
        if (Build.VERSION.SDK_INT >= 30) {
            // The insets are passed on unchanged after the panel is resized.
            panel.setOnApplyWindowInsetsListener { _, insets ->
                applyIme(insets.getInsets(WindowInsets.Type.ime()).bottom); insets
            }
        } else {
            val decor = act.window.decorView
            decor.viewTreeObserver.addOnGlobalLayoutListener {
                val vis = Rect(); decor.getWindowVisibleDisplayFrame(vis)
                // Below API 30 the keyboard height is estimated as the decor height minus the
                // bottom of the visible frame, floored at 0. This runs on every global layout.
                applyIme((decor.height - vis.bottom).coerceAtLeast(0))
            }
        }
        // After the first layout, the panel is parked above the screen using its real height.
        panel.post { panel.translationY = -(panel.height + dp(20)).toFloat() }
        // This must come last because it fills col.
        load()
    }

    /** 键盘弹出时：窗口根已随键盘缩小则面板撑满根视图，否则按键盘 inset 收缩面板高度。 */
    private fun applyIme(ime: Int) {
        lastIme = ime
        if (!open) return
        val decor = act.window.decorView.height
        // If the root has already shrunk more than 8dp below the decor, the window resized for the
        // keyboard, and full height fits. For example, with decor 2400, ime 900 and root 2400, the
        // panel becomes 1500px tall, but never less than 160dp.
        val viewportSmaller = ime > 0 && decor > 0 && root.height > 0 &&
            root.height < decor - dp(8)
        val p = panel.layoutParams
        val targetHeight = when {
            ime <= 0 || viewportSmaller -> ViewGroup.LayoutParams.MATCH_PARENT
            else -> (decor - ime).coerceAtLeast(dp(160))
        }
        // Clearing the offset shows the panel fully even if a slide-in was still running.
        panel.translationY = 0f
        if (p.height != targetHeight) { p.height = targetHeight; panel.layoutParams = p }
        panel.requestLayout()
    }

    /** 隐藏软键盘。 */
    private fun hideIme() {
        // Any failure here is ignored.
        try {
            val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(panel.windowToken, 0)
        } catch (_: Exception) {}
    }
    private fun inputBg() = GradientDrawable().apply { setColor(0x33FFFFFF); setStroke(dp(1), 0x66FFFFFF); cornerRadius = dp(4).toFloat() }
    private fun smallBtn(label: String, onClick: () -> Unit) = TextView(act).apply {
        text = label; setTextColor(0xCCFFFFFF.toInt()); textSize = 12f; includeFontPadding = false; gravity = Gravity.CENTER; setPadding(dp(9), dp(5), dp(9), dp(5))
        setOnClickListener { onClick() }
    }

    // ---- 历史 / 清空 ----
    private fun load() {
        // Replaces the in-memory list with the stored one and rebuilds every bubble from it.
        history.clear(); history.addAll(CoopChatStore.load(act))
        col.removeAllViews()
        for ((mine, name, text) in history) addBubble(mine, name, text)
    }
    private fun addBubble(mine: Boolean, name: String, text: String) {
        col.addView(TextView(act).apply {
            // Own lines are labelled "我" in cyan, and others use the sender name in white.
            this.text = "${if (mine) "我" else name}：$text"; setTextColor(if (mine) 0xFF00E5FF.toInt() else 0xFFFFFFFF.toInt())
            textSize = 12f; includeFontPadding = false; setLineSpacing(0f, 1.15f); setPadding(dp(10), dp(8), dp(10), dp(8))
            background = GradientDrawable().apply { setColor(if (mine) 0x2200E5FF else 0x22FFFFFF); cornerRadius = dp(6).toFloat() }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(4), 0, dp(4), dp(6)) }
        })
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }
    fun append(name: String, text: String, mine: Boolean = false) {
        // Blank text is dropped. The column itself is not trimmed to 60 until the next load
        // rebuilds it.
        if (text.isBlank()) return
        addBubble(mine, name, text)
        history.add(Triple(mine, name, text))
        // Adding a 61st entry removes the oldest one.
        while (history.size > CoopChatStore.MAX) history.removeAt(0)
        CoopChatStore.save(act, history)
    }
    private fun sendChat(raw: String) {
        // Input is trimmed, and empty input is ignored. The line is echoed locally under this
        // device's name before onSend receives it.
        val t = raw.trim()
        if (t.isEmpty()) return
        append(Coop.deviceName(), t, true)
        onSend(t)
    }
    private fun send() { val t = input.text.toString(); input.setText(""); sendChat(t) }

    private fun confirmClear() {
        // Confirming clears memory, the store and the bubbles, while cancelling does nothing.
        KbAlertBuilder(act).setTitle("清空聊天记录")
            .setMessage("清空本机玩家聊天记录？（不会影响其他玩家）")
            .setPositiveButton("清空") { _, _ -> history.clear(); CoopChatStore.clear(act); col.removeAllViews() }
            .setNegativeButton("取消", null).show()
    }

    init { build() }
}
