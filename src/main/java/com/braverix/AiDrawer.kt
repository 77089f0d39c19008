/*
 * Builds a right-side chat drawer over the editor root that slides in from the top, and sends each
 * message either to a configured AI endpoint on a worker thread or to local fallbacks: BPM
 * detection, beat-based auto charting, or knowledge search. During an AI turn, the streamed text
 * is scanned for brace-balanced JSON. Chart lines go into a lazily built draft holder and are
 * pushed to the editor at most every 0.9 s. Objects carrying "cmd" run as tools or local commands
 * once the reply ends. The chat lives in `history` and is persisted on every remember call.
 * `busy`, `cancel` and `gen` tie a running turn to its UI callbacks, so cancelling or clearing
 * discards late results.
 */
package com.braverix

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/** 抽屉式 AI 助手：贴在右侧，从屏幕上方滑入。 */
class AiDrawer(private val act: Activity, private val root: ViewGroup, private val hooks: Hooks) {

    /**
     * Editor-side contract: the drawer reads project state and writes drafts, metadata, BPM and
     * undo steps only through these methods. Members with bodies are optional, with no-op or empty
     * defaults.
     */
    interface Hooks {
        fun musicUri(): Uri
        fun lines(): List<Line>
        fun notes(): List<RecordedNote>
        fun noises(): List<NoiseArea>
        fun bpm(): Double
        fun bpmOffset(): Double
        fun level(): String
        fun durationMs(): Long
        /**
         * Gates every draft write: JSON chart lines, style correction and clear_chart all do
         * nothing when this returns false.
         */
        fun canEdit(): Boolean
        fun declaredLayerValues(): Set<Int>
        fun declaredNoiseLayerValues(): Set<String>
        fun videos(): List<VideoBg> = emptyList()
        fun extraEffects(): String = ""
        /**
         * Both BPM detection paths pass the detected first downbeat as offsetMs.
         */
        fun applyBpm(bpm: Double, offsetMs: Double?)
        /**
         * The "meta" command passes null for every key absent from its JSON, so a null argument
         * means that field was not requested.
         */
        fun applyMeta(
            name: String? = null, composer: String? = null, charter: String? = null,
            level: String? = null, bpm: Double? = null, bpmOffset: Double? = null,
            speed: Double? = null, linePos: Int? = null, delay: Int? = null,
            hLines: Int? = null, vLines: Int? = null
        )
        fun applyDraft(text: String)
        fun setLevel(level: String)
        fun exportChart(): String = ""
        fun status(msg: String)
        /** 撤销/重做：返回是否发生了操作。 */
        fun undoChart(): Boolean = false
        fun redoChart(): Boolean = false
        /**
         * Called once at the end of every AI turn, with true only when a draft was pushed and the
         * turn's token was not cancelled.
         */
        fun finishUndo(keep: Boolean) {}
        /** 生成结束后揭晓 fromMs..toMs 范围内的谱面。 */
        fun revealChart(fromMs: Long, toMs: Long) {}
    }

    /**
     * Main-looper handler for UI work posted from worker threads; cancelTask drops everything
     * still queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Written by cancelTask and read inside posted callbacks. Nothing in this class resets it, so
     * after cancelTask every later uiDo call is a no-op for this drawer.
     */
    @Volatile private var stopped = false
    private lateinit var scrim: View
    private lateinit var panel: LinearLayout
    private lateinit var col: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText
    private lateinit var titleView: TextView
    /**
     * Drawer visibility flag. show and close return early on it, and applyIme only records the
     * keyboard height while it is false.
     */
    private var open = false
    /**
     * Pairs of (sent by user, text), mirroring what AiChatStore holds. Every shown write happens
     * on the main thread; the worker reads it only through ArrayList copies.
     */
    private val history = ArrayList<Pair<Boolean, String>>()
    /**
     * Token of the AI turn in flight, set in sendChat and nulled in finishPlay. Undo, redo and
     * clear set its cancelled flag so the turn's remaining UI writes are dropped.
     */
    private var cancel: AiClient.Cancel? = null
    /**
     * Turn generation counter. A turn captures it at start, and cancelTask or clear bump it, so a
     * finishing turn whose copy differs skips its commands and history write.
     */
    private var gen = 0
    /**
     * True from the moment an AI turn starts until finishPlay or the error handler. While set,
     * sendChat refuses new input and loadHistory refuses to reload.
     */
    private var busy = false
    /**
     * Time of the last streamed bubble refresh, used to limit refreshes to one per 160 ms; reset
     * to 0 per turn so the first chunk shows at once.
     */
    private var lastPush = 0L
    /**
     * Filled by loadBeats after the first successful analysis and returned as is on every later
     * write-mode turn.
     */
    private var beatsCache: List<AudioBeats.Beat>? = null
    /**
     * Time of the last draft push. It is shared across turns and limits pushes from pump to one
     * per 900 ms.
     */
    private var lastApplyAt = 0L

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(6) is 16.5, which becomes 16.
     */
    private fun dp(v: Int) = (v * act.resources.displayMetrics.density).toInt()

    init { build() }

    /**
     * The lateinit check covers calls made before build has assigned the panel; after init it
     * always returns the panel.
     */
    fun getNavRoot(): View = if (::panel.isInitialized) panel else root
    fun isOpen() = open

    /**
     * Adds the scrim first and the panel second, so the panel stacks above the scrim. Panel width
     * is the smaller of 458 dp and 86% of the screen width: for a 1080 px screen at density 3,
     * that is min(1374, 928) = 928 px.
     */
    private fun build() {
        val pw = minOf(dp(458), (act.resources.displayMetrics.widthPixels * 0.86f).toInt())
        // Full-screen transparent layer; a tap anywhere outside the panel lands here and closes
        // the drawer.
        scrim = View(act).apply {
            setBackgroundColor(0x00000000)
            isClickable = true
            setOnClickListener { close() }
            visibility = View.GONE
        }
        root.addView(scrim, FrameLayout.LayoutParams(-1, -1))

        // The empty click listener makes the panel consume taps, so touches inside it never reach
        // the scrim and close the drawer.
        panel = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0x99000000.toInt())
            isClickable = true
            setOnClickListener { }
            visibility = View.GONE
        }
        // Pinned top-end at full height; applyIme later shrinks the height while a keyboard is
        // showing.
        root.addView(panel, FrameLayout.LayoutParams(pw, -1, Gravity.TOP or Gravity.END))

        val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(8), dp(8), dp(4)) }
        titleView = TextView(act).apply { text = "AI 助手"; setTextColor(0xFFFFFFFF.toInt()); textSize = 13f; includeFontPadding = false; gravity = Gravity.CENTER_VERTICAL or Gravity.END; setTypeface(typeface, android.graphics.Typeface.BOLD) }
        // One button, two actions: a tap undoes, a long press redoes.
        head.addView(smallBtn("撤回", { undoLast() }, { redoLast() }))
        head.addView(smallBtn("清空", { confirmClear() }))
        head.addView(titleView, LinearLayout.LayoutParams(0, -2, 1f))
        panel.addView(head, LinearLayout.LayoutParams(-1, -2))

        // Gets weight 1 with zero height, so the scroll area takes all the space between the
        // header and the input row.
        scroll = ScrollView(act).apply { isFillViewport = true; setVerticalScrollBarEnabled(false) }
        col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(2), dp(10), dp(8)) }
        scroll.addView(col, ViewGroup.LayoutParams(-1, -2))
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        val inputRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(8), dp(4), dp(8), dp(8)) }
        input = EditText(act).apply {
            setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0x88FFFFFF.toInt()); hint = null
            textSize = 12f; isSingleLine = true; background = inputBg(); setPadding(dp(10), 0, dp(10), 0)
        }
        val sendBtn = TextView(act).apply {
            text = "发送"; gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt()); textSize = 12f; includeFontPadding = false
            background = inputBg()
            // The field is emptied before sendChat runs, whether or not sendChat accepts the text.
            setOnClickListener { val s = input.text.toString(); input.setText(""); sendChat(s) }
        }
        inputRow.addView(input, LinearLayout.LayoutParams(0, dp(32), 1f))
        inputRow.addView(android.view.View(act), LinearLayout.LayoutParams(dp(6), 1))
        inputRow.addView(sendBtn, LinearLayout.LayoutParams(dp(56), dp(32)))
        panel.addView(inputRow, LinearLayout.LayoutParams(-1, -2))

        // 键盘高度：API 30+ 读 IME inset，旧版本用窗口可见区域推算；用来把面板顶到键盘之上
        if (Build.VERSION.SDK_INT >= 30) {
            // Reads the bottom IME inset on each insets dispatch, then hands the insets to the
            // view's own handler so normal inset processing still happens.
            act.window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                applyIme(insets.getInsets(WindowInsets.Type.ime()).bottom)
                v.onApplyWindowInsets(insets)
            }
        } else {
            val decor = act.window.decorView
            // Fires on every layout pass. The keyboard height is estimated as the decor height
            // minus the bottom of the visible frame, clamped at 0.
            decor.viewTreeObserver.addOnGlobalLayoutListener {
                val r = Rect()
                decor.getWindowVisibleDisplayFrame(r)
                applyIme((decor.height - r.bottom).coerceAtLeast(0))
            }
        }
        // 初始藏到屏幕上方
        panel.post { panel.translationY = -(panel.height + dp(20)).toFloat() }
    }

    // ===== 键盘顶起 =====
    private var lastIme = 0

    /**
     * Always stores the height first, so show can replay it later. Example: decor 2400 px,
     * keyboard 900 px, root still 2400 px gives a panel height of max(1500, 160 dp). If the root
     * had already shrunk to 1480 px, the window counts as resized and the height stays
     * match-parent (-1).
     */
    private fun applyIme(ime: Int) {
        lastIme = ime
        if (!open) return
        val decorH = act.window.decorView.height
        val availH = root.height
        // 窗口已经被键盘压缩（adjustResize 起作用时）就别再手动动——否则双重抬升
        val resized = ime > 0 && decorH > 0 && availH > 0 && availH < decorH - dp(8)
        val lp = panel.layoutParams
        // 键盘弹出且窗口未被压缩：面板高度收到键盘之上，至少 160dp
        val target = if (ime > 0 && !resized) maxOf(decorH - ime, dp(160)) else -1
        panel.translationY = 0f  // 清掉滑入动画残留的位移
        // Layout params are only reassigned when the height actually changes; requestLayout below
        // still runs every time.
        if (lp.height != target) {
            lp.height = target
            panel.layoutParams = lp
        }
        panel.requestLayout()
    }

    /**
     * Uses the panel's window token; any failure from the input method service is ignored.
     */
    private fun hideIme() {
        try {
            val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(panel.windowToken, 0)
        } catch (e: Exception) {}
    }

    private fun inputBg(): GradientDrawable = GradientDrawable().apply { setColor(0x33FFFFFF); setStroke(dp(1), 0x66FFFFFF); cornerRadius = dp(4).toFloat() }

    /**
     * The long-press listener returns true, which consumes the event so the click action does not
     * also fire.
     */
    private fun smallBtn(label: String, onClick: () -> Unit, onLong: (() -> Unit)? = null): TextView = TextView(act).apply {
        text = label; setTextColor(0xCCFFFFFF.toInt()); textSize = 12f; includeFontPadding = false
        gravity = Gravity.CENTER; setPadding(dp(9), dp(5), dp(9), dp(5)); setOnClickListener { onClick() }
        if (onLong != null) { isLongClickable = true; setOnLongClickListener { onLong(); true } }
    }

    /**
     * Reloads history on every open, and cancels running animations so a half-finished close does
     * not carry on. The start offset is at least 240 dp, because the panel may not have been
     * measured yet. A keyboard already up is replayed after the next layout.
     */
    fun show() {
        if (open) return
        open = true
        loadHistory()
        // 面板从上方滑入 + 遮罩淡入，盖在编辑器上
        scrim.animate().cancel(); panel.animate().cancel()
        scrim.visibility = View.VISIBLE; scrim.alpha = 0f
        scrim.animate().alpha(1f).setDuration(160).start()
        panel.visibility = View.VISIBLE
        panel.translationY = -(maxOf(panel.height, dp(240)) + dp(20)).toFloat()
        panel.animate().translationY(0f).setDuration(220).start()
        if (lastIme > 0) panel.post { applyIme(lastIme) }
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /**
     * Rebuilds every bubble from AiChatStore. Progress references are dropped because the views
     * they point to were just removed.
     */
    private fun loadHistory() {
        // 生成中不重载：生成线程还在往 history 里写，清空重载会丢掉它的内容
        if (busy) return
        history.clear()
        history.addAll(AiChatStore.load(act))
        col.removeAllViews()
        detachProgress()
        history.forEach { addBubble(it.first, it.second, withBar = false) }
    }

    /** 终止生成：取消请求，并让仍在途的 UI 回调作废。 */
    fun cancelTask() {
        // Setting stopped is permanent for this instance, unlike gen, which only invalidates the
        // current turn.
        stopped = true
        cancel?.cancelled = true
        gen++
        handler.removeCallbacksAndMessages(null)
    }

    /** 打开抽屉并发送一条必须走 AI 的提问。 */
    fun sendPrompt(text: String) {
        // show runs first so its history reload finishes before sendChat appends the new bubbles.
        show()
        sendChat(text, requireAi = true)
    }

    /**
     * Reverses show. Focus and keyboard are released before the slide-out so applyIme does not
     * resize the panel mid-animation.
     */
    fun close() {
        // 幂等
        if (!open) return
        open = false
        input.clearFocus()
        hideIme()
        // 面板回到"无键盘顶起"的尺寸，滑出时不带着键盘临时高度
        val lp0 = panel.layoutParams
        if (lp0.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            lp0.height = ViewGroup.LayoutParams.MATCH_PARENT
            panel.layoutParams = lp0
        }
        // Slides up by at least 260 dp. Both end actions check open again, so a show during the
        // animation keeps the views visible.
        panel.animate()
            .translationY(-(maxOf(panel.height, dp(240)) + dp(20)).toFloat())
            .setDuration(180).withEndAction { if (!open) panel.visibility = View.GONE }.start()
        scrim.animate().alpha(0f).setDuration(160).withEndAction { if (!open) scrim.visibility = View.GONE }.start()
    }

    /** 把一条消息气泡追加到底部，自动滚到底。返回气泡 TextView 以便后续更新文本。 */
    private fun addBubble(mine: Boolean, text: String, withBar: Boolean = false): TextView {
        // A "我：" prefix marks user messages and "AI：" marks replies; the AI stream later rewrites
        // the text keeping the same prefix.
        val bubble = TextView(act).apply {
            this.text = if (mine) "我：$text" else "AI：$text"
            setTextColor(if (mine) 0xFF00E5FF.toInt() else 0xFFFFFFFF.toInt())
            textSize = 12f
            includeFontPadding = false
            setLineSpacing(0f, 1.15f)
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = GradientDrawable().apply { setColor(if (mine) 0x2200E5FF else 0x22FFFFFF); cornerRadius = dp(6).toFloat() }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(4), 0, dp(4), dp(6)) }
        }
        col.addView(bubble)
        // Only AI bubbles created with withBar get a bar. The new bar becomes the active one and
        // the write-progress counters restart from zero.
        if (!mine && withBar) {
            val row = makeBar()
            insertBarAfter(bubble, row)
            progRow = row
            progBar = row.tag as? ProgressBar
            progLastAt = 0L; progScan = 0; progMaxMs = 0L
        }
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
        return bubble
    }

    /** 可点击的动作卡片，和普通 AI 气泡区分。 */
    private fun addAction(label: String, onTap: () -> Unit) {
        val b = TextView(act).apply {
            text = label
            setTextColor(0xFF00E5FF.toInt()); textSize = 12f; includeFontPadding = false
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = GradientDrawable().apply { setColor(0x1A00E5FF); setStroke(dp(1), 0x6600E5FF); cornerRadius = dp(6).toFloat() }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(4), 0, dp(4), dp(6)) }
            setOnClickListener { onTap() }
        }
        col.addView(b)
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /**
     * Saves the whole list on every append; every shown caller runs it on the main thread,
     * directly or through uiDo, onUi or handler.post.
     */
    private fun remember(mine: Boolean, text: String) {
        history.add(mine to text)
        AiChatStore.save(act, history)
    }

    /**
     * Clears the chat bubbles, the stored chat and the long-term memory together.
     */
    private fun confirmClear() {
        KbAlertBuilder(act).setTitle("清空聊天记录")
            .setMessage("清空所有 AI 聊天记录？")
            .setPositiveButton("清空") { _, _ ->
                // 让仍在跑的 AI 轮次作废——否则它的完成回调会把记录写回来
                cancel?.cancelled = true
                gen++
                history.clear(); AiChatStore.clear(act); AiMemory.clear(act); col.removeAllViews(); detachProgress()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Blank input is ignored. After the busy and no-music checks, the text goes to one of three
     * routes: a usable endpoint starts a worker turn; requireAi without an endpoint only shows a
     * setup tip; otherwise the local fallbacks answer.
     */
    private fun sendChat(raw: String, requireAi: Boolean = false) {
        val text = raw.trim()
        if (text.isEmpty()) return
        if (busy) { hooks.status("AI 还在回复…"); return }
        // 没音乐不写谱：在入口就拦住。只拦写谱；查 BPM / 问问题没有音乐也能用。
        if (isWritingRequest(text) && hooks.durationMs() <= 0L) {
            hooks.status("这个项目还没有音乐，先选音乐再让我写谱")
            addBubble(false, "这个项目还没有音乐。先回主界面选一首音乐，我才能按节拍写谱。")
            return
        }
        val ep = AiStore.active(act)
        if (ep != null && ep.usable) {                   // 接入了 AI：自然语言对话 + 动作
            remember(true, text)
            addBubble(true, text, withBar = false)
            // This placeholder bubble is the one the worker rewrites while streaming and when the
            // turn finishes.
            val bubble = addBubble(false, "正在回复…", withBar = true)
            lastPush = 0L
            busy = true
            val c = AiClient.Cancel().also { cancel = it }
            // The generation is captured on the main thread before the worker starts, so a cancel
            // that lands during startup still invalidates the turn.
            val myGen = gen
            Thread { aiTurn(text, ep, c, bubble, myGen) }.start()
        } else if (requireAi) {                          // 必须走 AI 但未接入：明确提示，不落到本地
            remember(true, text)
            addBubble(true, text, withBar = false)
            val tip = "未接入 AI：请先在主界面长按「AI」按钮配置接口、API Key 和模型。"
            addBubble(false, tip, withBar = false)
            remember(false, tip)
        } else {                                         // 未接入：本地简单功能
            localAnswer(text)
        }
    }

    /** 这句话是不是在"让 AI 写/改谱子"而不是随口聊天。 */
    private fun isWritingRequest(text: String): Boolean = AiIntent.isWritingRequest(text)

    private fun chartIntent(text: String): Boolean = AiIntent.chartIntent(text)

    /** 单轮 AI 回复：组装上下文 → 流式生成并实时套用写谱 JSON → 执行命令、收尾。 */
    private fun aiTurn(userText: String, ep: AiEndpoint, c: AiClient.Cancel, bubble: TextView, myGen: Int) {
        // The worker flow is: build messages, stream the reply while applying chart JSON as it
        // arrives, optionally run up to two tool rounds, then run local commands, apply style
        // correction, push the final draft and record the summary.
        var changedTurn = false
        // A duration of zero or less becomes 1 ms; tickWriteProgress then skips anything at or
        // below 1000 ms.
        val dur = hooks.durationMs().coerceAtLeast(1L)
        val bpm = hooks.bpm()
        // 写谱模式：从空音符开始，并推进写谱进度条
        val writeMode = isWritingRequest(userText) && hooks.canEdit()
        val spec = ChartStyle.parse(userText)
        // Clears busy and cancel straight on the worker thread; only the status reset and the bar
        // completion are posted.
        fun finishPlay() {
            busy = false; cancel = null
            uiDo { hooks.status(""); finishProgress() }
        }
        var holder: AiChart.Holder? = null          // 懒加载（第一条可应用的写谱 JSON 到来时才建）
        var appliedCount = 0                        // 累计成功应用到 holder 的写谱 JSON 条数
        var applyScan = 0                           // 上一次扫描到哪里（= 剩余未闭合片段的起点）

        // 把当前草稿推到编辑器预览：去掉完全重复的音符，按时间顺序
        fun applyNow(h: AiChart.Holder, cAlive: AiClient.Cancel) {
            // Duplicates share type, start, end, line and posX rounded to thousandths: posX
            // 0.12345 and 0.1234 both round to 123. The first occurrence is kept, then notes are
            // ordered by start time.
            val seen = HashSet<String>()
            val displayNotes = h.notes
                .filter { seen.add("${it.type}|${it.startMs}|${it.endMs}|${it.lineId}|${Math.round(it.posX * 1000f)}") }
                .sortedBy { it.startMs }
            val text = DraftCodec.encode(h.lines, displayNotes, null, h.noises, h.declaredLayers, h.declaredNoiseLayers, h.videos, h.extraEffects)
            // The cancelled flag is checked when the post runs, not when it is queued, so an undo
            // in between drops this draft.
            uiDo { if (!cAlive.cancelled) hooks.applyDraft(text) }
            // Set even if the token is cancelled later; the finishUndo calls combine it with the
            // cancelled flag.
            changedTurn = true
        }

        /** 从 applyScan 起扫描文本里新出现的完整 JSON，把写谱 JSON 应用到 holder。
         *  未闭合的片段留到下次再扫。 */
        fun pump(s: String) {
            // Indices are positions in s, so each call must pass text that extends the previous
            // one. Example: `ok {"a":"}"} x {` matches the braces at 3 and 11, ignoring the quoted
            // '}', and applyScan ends at 15, the unclosed brace.
            while (applyScan < s.length) {
                // 找下一个 '{'
                var i = applyScan
                while (i < s.length && s[i] != '{') i++
                if (i >= s.length) { applyScan = i; break }
                // 从 i 找匹配的 '}'（括号深度 + 字符串感知）
                var j = i
                var inStr = false; var esc = false; var depth = 0
                var found = -1
                while (j < s.length) {
                    val ch = s[j]
                    when {
                        inStr -> when {
                            esc -> esc = false
                            ch == '\\' -> esc = true
                            ch == '"' -> inStr = false
                        }
                        ch == '"' -> inStr = true
                        ch == '{' -> depth++
                        ch == '}' -> { depth--; if (depth == 0) { found = j; break } }
                    }
                    j++
                }
                if (found < 0) { applyScan = i; break }   // 未闭合：留到下次流式追加
                val line = s.substring(i, found + 1)
                applyScan = found + 1
                // 这是能应用的写谱 JSON？
                val obj = try { JSONObject(line) } catch (_: Exception) { null }
                // Objects with "cmd" are left for splitCommands. Spans that fail to parse are
                // skipped, but applyScan still moves past them.
                if (obj != null && !obj.has("cmd") && hooks.canEdit()) {
                    if (holder == null) holder = newHolder(writeMode)
                    val h0 = holder
                    // Progress and the throttled push only happen when AiChart accepted the line;
                    // rejected lines leave appliedCount unchanged.
                    if (h0 != null && AiChart.applyJsonLine(line, h0, dur, bpm, h0.lines.size)) {
                        appliedCount++
                        if (writeMode) tickWriteProgress(h0, dur)  // 按已写音符的时间推进进度条
                        val now = now()
                        if (now - lastApplyAt > 900L) { lastApplyAt = now; applyNow(h0, c) }  // 节流 0.9s
                    }
                }
            }
        }

        // 流式回调：扫描写谱 JSON；气泡只显示去掉大括号段后的文字
        fun call(msgs: List<Pair<String, String>>): String = AiClient.chat(ep, msgs, c, if (writeMode) 8192 else 4096, if (writeMode) 0.75 else 0.85) { s ->
            pump(s)
            val now = now()
            if (now - lastPush > 160L) {
                lastPush = now
                val filtered = stripJson(s)
                if (filtered.isNotBlank()) uiDo { bubble.text = "AI：$filtered" }
            }
        }

        // Any Exception inside this block ends the turn with an error bubble instead of
        // propagating.
        try {
            var msgs = buildMsgs(ep, writeMode, c, dur, bpm, userText, spec, bubble)
            var toolRounds = 0
            var reply = ""
            var prose = ""
            var commands: List<JSONObject> = emptyList()
            var contextRetried = false
            // The loop runs once per request. It allows one context-overflow retry, and only
            // before any tool round, plus at most two tool rounds.
            while (true) {
                try {
                    reply = call(msgs)
                } catch (e: Exception) {
                    // 上下文装不下：先压缩较早的历史进记忆，再重试一次
                    if (contextRetried || toolRounds > 0 || !AiHistoryCompressor.isContextOverflow(e)) throw e
                    uiDo { bubble.text = "AI：上下文已满，正在压缩记忆…" }
                    // Compresses history from the already-compressed count up to all but the last
                    // 10 entries. Example: 25 entries with 5 compressed gives 5..15. With 12
                    // entries, the end is 2, which is not past 5, so the original error is
                    // rethrown.
                    val snapshot = ArrayList(history)
                    val from = (AiMemory.compressedCount(act)).coerceIn(0, snapshot.size)
                    val to = (snapshot.size - AiHistoryCompressor.KEEP_RECENT).coerceAtLeast(0)
                    if (to <= from || !AiHistoryCompressor.compress(act, ep, snapshot, from, to, c)) throw e
                    // Messages are rebuilt so the enlarged memory and shorter history window take
                    // effect before the single retry.
                    msgs = buildMsgs(ep, writeMode, c, dur, bpm, userText, spec, bubble)
                    reply = call(msgs)
                    contextRetried = true
                }
                // Pumping the full reply catches JSON that closed after the last streamed
                // callback.
                pump(reply)
                // Only objects with "cmd" from the final reply are kept; an unclosed trailing
                // object is dropped.
                commands = splitCommands(reply).second
                prose = stripJson(reply).trim()
                if (prose.isNotBlank()) uiDo { bubble.text = "AI：$prose" }
                // 已取消或清空：不再执行命令、不进历史
                if (myGen != gen) { finishPlay(); return }
                // 工具命令（search/fetch 联网，bpm 本地检测）：把结果喂回 AI 再调一次
                val tools = ArrayList<String>()
                // Tool results are collected as text for the next request. Failures are reported
                // to the model as explicit failure messages, not omitted.
                for (cmd in commands) {
                    when (cmd.optString("cmd")) {
                        "bpm" -> tools.add(runBpm(cmd) ?: "【工具结果】BPM 检测失败（没选音乐或解码失败）")
                        "search", "fetch" -> tools.add(AgentTools.run(cmd) ?: "【工具结果】联网失败（网络受限或页面打不开），请如实告诉用户。")
                    }
                }
                // The previous reply and the tool results are appended as an assistant/user pair,
                // and the loop asks again.
                if (tools.isNotEmpty() && toolRounds < 2 && !c.cancelled) {
                    toolRounds++; applyScan = 0
                    uiDo { bubble.text = "AI：正在查资料…" }
                    msgs.add("assistant" to reply)
                    msgs.add("user" to ("【工具结果】\n" + tools.joinToString("\n\n") + "\n请基于上面的结果直接回答用户；如果用户要应用 BPM，就输出 {\"cmd\":\"bpm\",\"apply\":1} 或 {\"cmd\":\"meta\",\"bpm\":数值}。"))
                    continue
                }
                break
            }

            // 其余 JSON 命令在本地执行
            for (cmd in commands) {
                val name = cmd.optString("cmd")
                // Tool commands were already answered in the loop, so only editor commands remain
                // here.
                if (name == "bpm" || name == "search" || name == "fetch") continue
                runLocalCommand(cmd)
            }

            // 非写谱但带了风格要求：在现有音符上按风格校正
            if (holder == null && spec.any && hooks.canEdit() && !writeMode) holder = newHolder(writeMode)
            // A holder exists when chart JSON was applied or a style was requested.
            val h = holder
            // With no holder or no edit permission, only the prose is saved and the chart stays
            // untouched.
            if (h == null || !hooks.canEdit()) {
                if (prose.isNotBlank()) uiDo { remember(false, prose); finishProgress() } else uiDo { finishProgress() }
                uiDo { hooks.finishUndo(changedTurn && !c.cancelled) }
                finishPlay(); return
            }
            // 写谱模式却一条音符都没写出来（且没有风格要求）：不套用
            val nothingWritten = writeMode && h.notes.isEmpty() && !spec.any
            // Style enforcement replaces the holder's notes, seeded by the first line's id, or 0
            // when there are no lines.
            if (spec.any) {
                val seed = h.lines.firstOrNull()?.id ?: 0
                val styled = ChartStyle.enforce(h.notes, spec, dur, bpm, seed)
                h.notes.clear(); h.notes.addAll(styled)
            }
            if (!nothingWritten) {
                applyNow(h, c)
            }
            val noteCount = h.notes.size
            // Empty means nothing usable was produced: write mode produced no notes, or no line
            // was accepted and no style applied.
            val empty = nothingWritten || (appliedCount == 0 && !spec.any)
            val extras = ArrayList<String>(3)
            if (h.addedNoises > 0) extras += "噪域 +${h.addedNoises}"
            if (h.addedKeyframes > 0) extras += "关键帧 +${h.addedKeyframes}"
            if (spec.any) extras += "已按「${spec.describe()}」校正"
            val tail = if (empty) "这一轮没有改动谱面（没有生成可套用的内容）"
                else "谱面已更新：共 $noteCount 个音符" + (if (extras.isEmpty()) "" else "（${extras.joinToString(" · ")}）")
            val finalText = if (prose.isNotBlank()) "$prose\n$tail" else tail
            // 取消了就不落气泡、不进历史
            val revealA = if (h.hasReveal) h.revealFrom else -1L
            val revealB = if (h.hasReveal) h.revealTo else -1L
            // Final text, history write, bar completion and reveal all sit in one posted block
            // that is skipped once the token is cancelled.
            uiDo { if (!c.cancelled) { bubble.text = "AI：$finalText"; remember(false, finalText); finishProgress(); if (!empty && revealA >= 0 && revealB >= revealA) hooks.revealChart(revealA, revealB) } }
            uiDo { hooks.finishUndo(changedTurn && !c.cancelled) }
            finishPlay()
        } catch (e: Exception) {
            // The error is shown in the bubble but not saved to history. State is reset inline,
            // the same way finishPlay does it.
            uiDo { bubble.text = "AI：出错了：${e.message ?: e.javaClass.simpleName}" }
            busy = false; cancel = null
            uiDo { hooks.status(""); finishProgress() }
            // 出错前已推到编辑器的草稿照样收进本轮撤销项
            uiDo { hooks.finishUndo(changedTurn && !c.cancelled) }
        } catch (e: Throwable) {
            // Non-Exception throwables still clear busy and cancel before being rethrown, which
            // ends the worker thread.
            finishPlay()
            throw e
        }
    }

    /** 切回主线程跑 UI 回调，且受 stopped 门控（注销后生成线程的回调全部作废）。 */
    private fun uiDo(fn: () -> Unit) = handler.post { if (!stopped) fn() }

    // 懒建本轮的草稿容器：拷贝当前的线、噪域、图层等。
    private fun newHolder(writeMode: Boolean): AiChart.Holder {
        // Lines are copied through AiChart.copyLines. New ids start one above the largest existing
        // id, or at 1 when there are no lines.
        val copies = AiChart.copyLines(hooks.lines())
        // 写谱：从空音符开始；否则在现有音符上改
        val baseNotes = if (writeMode) ArrayList() else ArrayList(hooks.notes())
        var nextId = (copies.maxOfOrNull { it.id } ?: 0) + 1
        return AiChart.Holder(copies, baseNotes, nextId, hooks.noises().toMutableList(),
            hooks.declaredLayerValues(), hooks.declaredNoiseLayerValues(),
            hooks.videos(), hooks.extraEffects(), writeMode, writeMode, levelValue())
    }

    /** 组装本轮要发给 AI 的消息：长期记忆 system prompt + 未压缩历史 + 本轮上下文 user 消息。 */
    private fun buildMsgs(ep: AiEndpoint, writeMode: Boolean, c: AiClient.Cancel, dur: Long, bpm: Double, userText: String, spec: ChartStyle.Spec, bubble: TextView): ArrayList<Pair<String, String>> {
        // Runs on the worker thread. It reads history through a copy, because remember keeps
        // appending to it on the main thread.
        val out = ArrayList<Pair<String, String>>()
        val mem = AiMemory.load(act)
        val sys = AiPrompts.systemEditorChat(true, ep.persona) +
            if (mem.isBlank()) "" else "\n\n【长期记忆（本地 memory.md）】\n$mem"
        out.add("system" to sys)
        val snapshot = ArrayList(history)
        // Without stored memory, the window starts at 0 and all history is sent.
        val windowFrom = if (mem.isBlank()) 0 else AiMemory.compressedCount(act).coerceIn(0, snapshot.size)
        // The last entry is skipped because it is this turn's user message, already remembered in
        // sendChat. Example: 8 entries with 3 compressed sends entries 3 to 6.
        val windowTo = (snapshot.size - 1).coerceAtLeast(windowFrom)
        // 历史里故意不含本轮用户消息（调用点已 remember），上下文块在末尾自成一条 user；
        // 只取尚未压缩过的部分
        for (i in windowFrom until windowTo) {
            val (mine, msg) = snapshot[i]
            out.add((if (mine) "user" else "assistant") to msg)
        }
        if (writeMode) uiDo { bubble.text = "AI：正在分析音频…" }
        // Beat analysis runs only in write mode; it can block for a long time, so the bubble
        // announces it first.
        val beats = if (writeMode) loadBeats(c) else emptyList()
        out.add("user" to AiPrompts.editorContext(writeMode, dur, bpm, hooks.bpmOffset(), hooks.level(), hooks.lines(), hooks.notes(), hooks.noises(), beats, userText, spec))
        return out
    }

    /** 把 `{...}` 整段从流中删掉，留下干净文字（覆盖嵌套）。 */
    private fun stripJson(s: String): String {
        // Removes every balanced brace span, JSON or not. An unclosed span runs to the end of the
        // text and is dropped too, so `a {x} b {c` becomes `a  b`.
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            if (s[i] != '{') { sb.append(s[i]); i++; continue }
            // 跳过整个 { ... }
            var j = i; var depth = 0; var inStr = false; var esc = false
            while (j < s.length) {
                val ch = s[j]
                when {
                    inStr -> when { esc -> esc = false; ch == '\\' -> esc = true; ch == '"' -> inStr = false }
                    ch == '"' -> inStr = true
                    ch == '{' -> depth++
                    ch == '}' -> { depth--; if (depth == 0) { j++; break } }
                }
                j++
            }
            i = j
        }
        return sb.toString().trim()
    }

    /** 拆出 (非命令文本, [带 cmd 的 JSON 对象…])；末尾未闭合的片段丢弃。 */
    private fun splitCommands(s: String): Pair<String, List<JSONObject>> {
        // Unlike stripJson, an unclosed span stops the scan, and balanced spans without "cmd" stay
        // in the text.
        val sb = StringBuilder(); val out = ArrayList<JSONObject>()
        var i = 0
        while (i < s.length) {
            if (s[i] != '{') { sb.append(s[i]); i++; continue }
            var j = i; var depth = 0; var inStr = false; var esc = false
            while (j < s.length) {
                val ch = s[j]
                when {
                    inStr -> when { esc -> esc = false; ch == '\\' -> esc = true; ch == '"' -> inStr = false }
                    ch == '"' -> inStr = true
                    ch == '{' -> depth++
                    ch == '}' -> { depth--; if (depth == 0) { j++; break } }
                }
                j++
            }
            if (depth != 0) break
            val obj = try { JSONObject(s.substring(i, j)) } catch (_: Exception) { null }
            if (obj != null && obj.has("cmd")) out.add(obj) else sb.append(s.substring(i, j))
            i = j
        }
        return sb.toString() to out
    }

    /**
     * Monotonic clock, so the throttles are not thrown off by wall-clock changes.
     */
    private fun now(): Long = SystemClock.elapsedRealtime()

    /** 细长进度条，挂在气泡下方；行的 tag 里存着 ProgressBar。 */
    private fun makeBar(): LinearLayout {
        val tint = ColorStateList.valueOf(0xFF00E5FF.toInt())
        // Scale of 1000. The bar stays indeterminate until setProgress receives a fraction.
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000
            progress = 0
            isIndeterminate = true
            indeterminateTintList = tint
            progressTintList = tint
            backgroundTintList = ColorStateList.valueOf(0x22FFFFFF)
        }
        return LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            // The bar is stored in the row's tag so addBubble can read it back without a separate
            // reference.
            tag = bar
            addView(bar, LinearLayout.LayoutParams(-1, dp(6)))
        }
    }

    /** 把进度条插在 bubble 的正下方。 */
    private fun insertBarAfter(bubble: TextView, row: LinearLayout) {
        // If the bubble is no longer in the column, the row is simply appended.
        val idx = col.indexOfChild(bubble)
        val lp = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(4), 0, dp(4), dp(6)) }
        if (idx >= 0) col.addView(row, idx + 1, lp) else col.addView(row, lp)
    }

    /**
     * Does nothing without an active bar. Null switches back to indeterminate; otherwise the
     * fraction is clamped, so 0.4 becomes 400.
     */
    private fun setProgress(f: Float?) {
        val bar = progBar ?: return
        if (f == null) { if (!bar.isIndeterminate) bar.isIndeterminate = true }
        else {
            val v = (f.coerceIn(0f, 1f) * bar.max).toInt()
            if (bar.isIndeterminate) bar.isIndeterminate = false
            bar.progress = v
        }
    }

    private fun detachProgress() { progRow = null; progBar = null }

    /** AI 回合结束：进度条灌满，220ms 后移除。 */
    private fun finishProgress() {
        // References are cleared at once so no later tick touches this bar. The row is removed 220
        // ms later, only if it still sits in the column.
        val bar = progBar ?: return
        val row = progRow
        bar.isIndeterminate = false
        bar.progress = bar.max
        detachProgress()
        if (row != null) handler.postDelayed({ val p = row.parent; if (p === col) col.removeView(row) }, 220)
    }

    /**
     * Active bar row and bar; null when no turn shows progress.
     */
    private var progRow: LinearLayout? = null
    private var progBar: ProgressBar? = null
    private var progLastAt = 0L
    /**
     * Largest note start seen so far; progScan is the index of the next note to examine.
     */
    private var progMaxMs = 0L
    private var progScan = 0

    /** 按已写音符的最大起始时间推进写谱进度条（每 220ms 最多刷新一次）。 */
    private fun tickWriteProgress(h: AiChart.Holder, dur: Long) {
        // The scan only reads notes appended since the previous call, which assumes earlier notes
        // stay in place while streaming.
        if (dur <= 1000) return
        while (progScan < h.notes.size) { val s = h.notes[progScan].startMs; if (s > progMaxMs) progMaxMs = s; progScan++ }
        val now = now()
        if (now - progLastAt < 220) return
        progLastAt = now
        // Example: a latest start of 45000 ms in a 180000 ms song gives 0.25, which becomes 250 of
        // 1000.
        val f = progMaxMs.toFloat() / dur
        // Called on the worker thread, so the bar update is posted to the main thread.
        handler.post { setProgress(f) }
    }

    /** 当前 level 字符串里取第一个数字（L10 → 10），取不到为 8，限制在 0..20。 */
    private fun levelValue(): Double {
        // The first number in the level text is used: "Lv 12.5" gives 12.5, text with no digits
        // gives 8, and "25" is clamped to 20.
        val s = hooks.level()
        val n = Regex("\\d+(\\.\\d+)?").find(s)?.value?.toDoubleOrNull() ?: 8.0
        return n.coerceIn(0.0, 20.0)
    }

    /** 音乐节拍（缓存，避免每次发送都重新解码）。 */
    private fun loadBeats(c: AiClient.Cancel): List<AudioBeats.Beat> {
        // A failed or cancelled analysis is not cached, so the next write-mode turn tries again.
        beatsCache?.let { return it }
        val uri = hooks.musicUri().takeIf { it != Uri.EMPTY } ?: return emptyList()
        val r = AudioBeats.analyze(act, uri) { c.cancelled } ?: return emptyList()
        beatsCache = r.beats
        return r.beats
    }

    // ===== 内置 BPM 检测 =====
    private fun bpmKeyword(text: String): Boolean = AiIntent.bpmKeyword(text)

    /**
     * BPM Detect：分析当前音乐。apply=1 时直接应用检测到的 BPM，否则给出一键应用按钮。
     * 返回结果文字喂给 AI；失败返回 null。
     */
    private fun runBpm(cmd: JSONObject?): String? {
        // Runs on the worker thread. UI updates go through handler.post, and the returned summary
        // is fed back to the model as a tool result.
        val uri = hooks.musicUri().takeIf { it != Uri.EMPTY } ?: return null
        val r = BpmDetect.detect(act, uri) ?: return null
        val apply = cmd?.optInt("apply", 0) == 1
        handler.post {
            // 显示检测结果；apply 时直接应用，否则给一键应用按钮
            val msg = "检测完成：" + r.shortText() + "，置信度 " + r.confidenceText()
            remember(false, msg); addBubble(false, msg, withBar = false)
            // With apply set, the BPM is written at once; otherwise a card offers it, and the card
            // stays until history is reloaded.
            if (apply) { hooks.applyBpm(r.bpm, r.offsetMs.toDouble()); addBubble(false, "已应用：BPM ${r.bpmText()}", withBar = false); remember(false, "已应用：BPM ${r.bpmText()}") }
            else addAction("一键应用 BPM ${r.bpmText()}") { hooks.applyBpm(r.bpm, r.offsetMs.toDouble()); hooks.status("已应用 BPM ${r.bpmText()}"); addBubble(false, "已应用：BPM ${r.bpmText()}", withBar = false); remember(false, "已应用：BPM ${r.bpmText()}") }
        }
        return "本地 BPM Detect 结果：BPM ${r.bpmText()}，首个重拍 ${r.offsetText()}，置信度 ${r.confidenceText()}${if (apply) "（已应用到项目）" else "（尚未应用）"}"
    }

    /** 切主线程执行（AI 回调可能在后台线程）+ activity 活着才跑。 */
    private fun onUi(fn: () -> Unit) {
        // Activity state is checked both before posting and when the block runs, since the
        // activity can finish in between.
        if (act.isFinishing || act.isDestroyed) return
        act.runOnUiThread { if (!act.isFinishing && !act.isDestroyed) fn() }
    }

    /** 导出当前谱面，结果显示在气泡里并记入历史。 */
    private fun doExport() {
        onUi {
            // An export failure becomes the bubble text; a blank result shows and saves nothing.
            val json = try { hooks.exportChart() } catch (e: Exception) { "导出失败：${e.message ?: e.javaClass.simpleName}" }
            if (json.isNotBlank()) { addBubble(false, json, withBar = false); remember(false, json) }
        }
    }

    // 执行 AI 回复里的本地 JSON 命令。
    private fun runLocalCommand(c: JSONObject) {
        // Called on the worker thread after the reply. Unknown command names fall through and are
        // ignored.
        when (c.optString("cmd")) {
            "undo" -> onUi { undoLast() }
            "redo" -> onUi { redoLast() }
            "project" -> if (c.optString("action") == "export") doExport()
            "export" -> doExport()
            "clear_chart" -> {
                // This return exits runLocalCommand only, so the remaining commands still run.
                if (!hooks.canEdit()) return
                // 清空谱面：保留线、噪域和图层，只去掉音符
                val text = DraftCodec.encode(
                    AiChart.copyLines(hooks.lines()), emptyList(), null, hooks.noises(),
                    hooks.declaredLayerValues(), hooks.declaredNoiseLayerValues(), hooks.videos(), hooks.extraEffects()
                )
                onUi { hooks.applyDraft(text); hooks.finishUndo(true) }
            }
            "meta" -> {
                // Absent keys give null. A present but non-numeric value falls back to the given
                // default, so {"bpm":"x"} yields the current BPM.
                fun s(k: String) = if (c.has(k)) c.optString(k) else null
                fun d(k: String, def: Double): Double? = if (c.has(k)) c.optDouble(k, def) else null
                fun ni(k: String, def: Int): Int? = if (c.has(k)) c.optInt(k, def) else null
                val name = s("name"); val comp = s("composer"); val chart = s("charter")
                val level = s("level"); val bpm = d("bpm", hooks.bpm()); val bpmOff = d("bpmOffset", hooks.bpmOffset())
                val speed = d("speed", 1.0); val linePos = ni("linePos", 60)
                val delay = ni("delay", 0); val hLines = ni("hLines", 4); val vLines = ni("vLines", 8)
                // A summary bubble appears only when at least one field was present in the
                // command.
                onUi { hooks.applyMeta(name, comp, chart, level, bpm, bpmOff, speed, linePos, delay, hLines, vLines)
                    val parts = ArrayList<String>()
                    name?.let { parts += "曲名「$it」" }; comp?.let { parts += "曲师「$it」" }; chart?.let { parts += "谱师「$it」" }
                    level?.let { parts += "难度「$it」" }; bpm?.let { parts += "BPM $it" }; bpmOff?.let { parts += "BPM偏移 ${it}ms" }
                    speed?.let { parts += "流速 $it" }
                    linePos?.let { parts += "判定线位置 $it%" }
                    delay?.let { parts += "延迟 ${it}ms" }
                    hLines?.let { parts += "横线 $it" }; vLines?.let { parts += "竖线 $it" }
                    if (parts.isNotEmpty()) { val t = "已修改：" + parts.joinToString("，"); addBubble(false, t, withBar = false); remember(false, t) }
                }
            }
        }
    }

    /**
     * Checks run in order: BPM keywords, then chart intent, then knowledge search. Only the first
     * two spawn threads.
     */
    private fun localAnswer(text: String) {
        remember(true, text)
        addBubble(true, text, withBar = false)
        // 问 BPM：用本地检测
        if (bpmKeyword(text)) {
            val bubble = addBubble(false, "未接入 AI：正在用本地 BPM Detect 分析音频…", withBar = true)
            Thread {
                // Any detection exception is mapped to null, so it is reported as an ordinary
                // failure.
                val r = try { hooks.musicUri().takeIf { it != Uri.EMPTY }?.let { BpmDetect.detect(act, it) } } catch (_: Exception) { null }
                onUi {
                    if (r == null) { bubble.text = "AI：本地检测失败（这个项目还没选音乐，或音频解码不出来）。"; remember(false, "本地检测失败（没选音乐或音频解码不出来）") }
                    else {
                        val m = "检测完成：" + r.shortText() + "，置信度 " + r.confidenceText(); bubble.text = "AI：$m"
                        remember(false, m)
                        addAction("一键应用 BPM ${r.bpmText()}") { hooks.applyBpm(r.bpm, r.offsetMs.toDouble()); hooks.status("已应用 BPM ${r.bpmText()}") }
                    }
                    finishProgress()
                }
            }.start()
            return
        }
        // 写谱意图：用本地节拍引擎自动写谱
        if (chartIntent(text)) {
            val bubble = addBubble(false, "未接入 AI：用本地节拍引擎写谱…", withBar = true)
            Thread {
                val beats = hooks.musicUri().takeIf { it != Uri.EMPTY }?.let { AudioBeats.analyze(act, it)?.beats } ?: emptyList()
                val dur = hooks.durationMs().coerceAtLeast(1L)
                val seed = hooks.lines().firstOrNull()?.id ?: 0
                // Without beats no notes are built, which leads to the failure message below.
                val notes = if (beats.isEmpty()) emptyList() else AutoChart.build(beats, levelValue(), seed, dur, hooks.bpm())
                // 风格要求同样作用于本地写谱
                val spec = ChartStyle.parse(text)
                val styled = if (notes.isEmpty() || !spec.any) notes else ChartStyle.enforce(notes, spec, dur, hooks.bpm(), seed)
                if (styled.isEmpty()) {
                    onUi { bubble.text = "AI：本地引擎没拿到节拍（没选音乐或音频解码不出来）。配置 AI 接口后可以让我按描述写谱。"
                        finishProgress()
                    }
                    // Leaves only the thread's lambda; no draft or undo step is recorded.
                    return@Thread
                }
                val text = DraftCodec.encode(AiChart.copyLines(hooks.lines()), styled, null, hooks.noises(),
                    hooks.declaredLayerValues(), hooks.declaredNoiseLayerValues(), extraEffects = hooks.extraEffects())
                onUi {
                    hooks.applyDraft(text)
                    hooks.finishUndo(true)
                    val m = "已用本地节拍引擎写入 ${styled.size} 个音符" + (if (spec.any) "（${spec.describe()}）" else "")
                    bubble.text = "AI：$m"; remember(false, m)
                    finishProgress()
                }
            }.start()
            return
        }
        // 其余：查内置知识库
        val hits = AiKnowledge.search(text)
        // The knowledge hit, or the fallback tip, is both shown and saved to history.
        val reply = when {
            hits != null -> "（未接入 AI，以下是内置知识库里最相关的内容）\n" + hits
            else -> "（未接入 AI）没找到相关内容。长按主界面 AI 按钮配置接口后就能自然语言对话、让我写谱、查 BPM。"
        }
        addBubble(false, reply, withBar = false)
        remember(false, reply)
    }

    /**
     * Cancels the running turn first, so its pending draft pushes are dropped and its final
     * finishUndo reports no change.
     */
    private fun undoLast() {
        cancel?.cancelled = true
        if (hooks.undoChart()) { hooks.status("已撤销"); addBubble(false, "已撤销一步（长按「撤回」= 重做）", withBar = false) }
        else { hooks.status("没有可撤销的操作"); addBubble(false, "没有可撤销的操作", withBar = false) }
    }

    /**
     * Also cancels the running turn, for the same reason undoLast does.
     */
    private fun redoLast() {
        cancel?.cancelled = true
        if (hooks.redoChart()) { hooks.status("已重做"); addBubble(false, "已重做一步", withBar = false) }
        else { hooks.status("没有可重做的操作"); addBubble(false, "没有可重做的操作", withBar = false) }
    }
}
