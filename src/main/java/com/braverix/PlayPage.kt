/*
 * The play page above the editor. slideStage (VerticalSlideLayout) slides between the editor
 * (mainPage) and this page by a vertical drag on btnPlayStart (down) or on the cover (up), or by a
 * tap on either. Settling on the page starts a play-test of the current chart on a second
 * RecordView in play mode (PlayTest), settling back pauses it. At the end EndingOverlay shows the
 * results, with the best score kept per chart. The page also lists the resource packs.
 */
package com.braverix

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

class PlayPage(private val act: RecordActivity) {

    val stage: VerticalSlideLayout = act.findViewById(R.id.slideStage)
    private val page: FrameLayout = act.findViewById(R.id.playPage)
    private val bgView: ImageView = act.findViewById(R.id.playBg)
    private val cover: ImageView = act.findViewById(R.id.playCover)
    private val list: LinearLayout = act.findViewById(R.id.playList)
    /** 播放页的画布（试玩模式）。 */
    val view = RecordView(act)
    val test = PlayTest(view)
    private var overlay: View? = null
    private val prefs = act.getSharedPreferences(RecordActivity.PREF, Context.MODE_PRIVATE)

    /** 试玩中每帧：音乐位置 → 谱面时间，扫漏判，结束出结算。 */
    private val ticker = object : Runnable {
        override fun run() {
            val mp = act.player ?: return
            view.nowMs = mp.currentPosition - (act.tab.delay.toLongOrNull() ?: 0L)
            test.sweep(view.nowMs)
            if (test.done(view.nowMs) || (!act.playing && mp.currentPosition >= mp.duration - 50)) finish()
            else if (act.playing) act.handler.postDelayed(this, 16L)
        }
    }

    init {
        act.findViewById<FrameLayout>(R.id.playPageRoot).addView(view, FrameLayout.LayoutParams(-1, -1))
        stage.setOnSettled { if (it) start() else pause() }
        dragHandle(act.findViewById(R.id.btnPlayStart)) { stage.animateTo(1f) }
        dragHandle(cover) { stage.animateTo(0f) }
        renderPacks()
    }

    /** 竖拖跟手（dragTo），松手过半落到另一页（animateTo）；不动即点击。 */
    private fun dragHandle(v: View, click: () -> Unit) {
        val slop = ViewConfiguration.get(act).scaledTouchSlop
        var y0 = 0f; var p0 = 0f; var moved = false
        v.setOnClickListener { click() }
        v.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { y0 = e.rawY; p0 = stage.progress; moved = false }
                MotionEvent.ACTION_MOVE -> {
                    if (abs(e.rawY - y0) > slop) moved = true
                    if (moved) stage.dragTo(p0 + (e.rawY - y0) / stage.height.coerceAtLeast(1))
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    if (moved) stage.animateTo(if (stage.progress > 0.5f) 1f else 0f)
                    else if (e.actionMasked == MotionEvent.ACTION_UP) v.performClick()
            }
            true
        }
    }

    /** 把编辑器的谱面搬到试玩画布，从头开始播放。 */
    fun start() {
        overlay?.let { page.removeView(it) }
        overlay = null
        val src = act.recordView
        view.lines.clear(); view.lines.addAll(src.lines)
        view.notes.clear(); view.notes.addAll(src.notes)
        view.noises.clear(); view.noises.addAll(src.noises)
        view.videos.clear(); view.videos.addAll(src.videos)
        view.noiseLayerOrder.clear(); view.noiseLayerOrder.addAll(src.noiseLayerOrder)
        view.extraEffects = src.extraEffects
        view.bpm = src.bpm
        view.chartSpeed = src.chartSpeed
        view.notesChanged()
        view.noiseChanged()
        val image = act.tab.image
        test.bg = blurred(image)
        bgView.setImageBitmap(test.bg)
        cover.setImageBitmap(image?.let { ImgFit.loadTrimmed(act, Uri.parse(it), 300, 300) })
        test.start(act.meta().bpmSegments)
        act.player?.seekTo(0)
        act.play()
        act.handler.removeCallbacks(ticker)
        act.handler.post(ticker)
    }

    fun pause() {
        act.handler.removeCallbacks(ticker)
        act.pause()
    }

    fun release() {
        act.handler.removeCallbacks(ticker)
        test.release()
    }

    /** 结算：分数、判定数、最高连击，与本谱面的最好成绩比。 */
    private fun finish() {
        act.pause()
        val t = act.tab
        val score = test.score()
        val best = prefs.getInt("best_${t.id}", 0)
        if (score > best) prefs.edit().putInt("best_${t.id}", score).apply()
        val s = EndingOverlay.Summary(t.name.ifEmpty { "未命名" }, t.level, score, test.perfect + test.good, test.good,
            test.total, test.maxCombo, test.miss, best, score > best, t.image, test.bg)
        overlay = EndingOverlay.show(act, page, s, onRetry = { overlay = null; start() },
            onProceed = { overlay?.let { page.removeView(it) }; overlay = null })
    }

    /** 曲绘缩小后用 BgBlur 模糊，作播放页与结算的背景。 */
    private fun blurred(uri: String?): Bitmap? {
        val img = uri?.let { ImgFit.loadTrimmed(act, Uri.parse(it), 192, 108) } ?: return null
        val w = 160
        val h = (img.height * w / img.width).coerceAtLeast(1)
        val px = IntArray(w * h)
        Bitmap.createScaledBitmap(img, w, h, true).getPixels(px, 0, w, 0, 0, w, h)
        return Bitmap.createBitmap(BgBlur.blur(px, w, h, 6), w, h, Bitmap.Config.ARGB_8888)
    }

    // ===== 资源包 =====

    /** 资源包列表：点选用，长按上移/复制/删除；末行新建空白包。 */
    fun renderPacks() {
        list.removeAllViews()
        val active = ResPackStore.active(act)?.dir?.name ?: ResPackStore.BUILTIN_KEY
        val packs = ResPackStore.ordered(act, act.filesDir)
        for ((i, p) in packs.withIndex()) {
            val (key, pack) = p
            list.addView(row((if (key == active) "● " else "○ ") + (pack?.name ?: "默认")).apply {
                setOnClickListener { ResPackStore.setActive(act, pack); renderPacks() }
                setOnLongClickListener { packMenu(packs, i); true }
            })
        }
        list.addView(row("+ 新建资源包").apply {
            setOnClickListener { ResPackStore.createBlank(act, act.filesDir); renderPacks() }
        })
    }

    private fun packMenu(packs: List<Pair<String, ResPack?>>, i: Int) {
        val pack = packs[i].second
        val items = if (pack == null) arrayOf("上移", "复制") else arrayOf("上移", "复制", "删除")
        AlertDialog.Builder(act).setTitle(pack?.name ?: "默认").setItems(items) { _, w ->
            when (w) {
                0 -> if (i > 0) ResPackStore.saveOrder(act, packs.map { it.first }.toMutableList().apply { add(i - 1, removeAt(i)) })
                1 -> if (pack == null) ResPackStore.copyBuiltin(act, act.filesDir) else ResPackStore.copyPack(act, act.filesDir, pack)
                2 -> ResPackStore.remove(act, pack!!)
            }
            renderPacks()
        }.show()
    }

    private fun row(label: String) = TextView(act).apply {
        text = label
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 13f
        setPadding(16, 14, 16, 14)
    }
}
