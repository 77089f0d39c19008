/*
 * Joins the AI drawer to the editor: RecordAiHooks gives the drawer snapshots of the chart (copies
 * taken on the main thread, since the drawer's workers call the hooks too) and applies its changes
 * on the main thread, one undo entry per AI turn. The AI button opens and closes the drawer; a
 * long press opens the endpoint settings over AiStore and the search-page address for AgentTools.
 */
package com.braverix

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import java.util.concurrent.CountDownLatch

class RecordAiHooks(private val act: RecordActivity) : AiDrawer.Hooks {
    /** 本轮 AI 改动的撤销项：首次 applyDraft 时开始（记下原有音符），finishUndo 时入栈。 */
    private var turn: UndoEntry? = null

    /** 在主线程取值：工作线程里经 runOnUiThread 等主线程算完。 */
    private fun <T> onMain(fn: () -> T): T {
        // On the main thread the block runs directly, because waiting on a latch there would block
        // the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return fn()
        val done = CountDownLatch(1)
        var r: Result<T>? = null
        // runCatching catches anything fn throws so that countDown always runs and the worker is
        // released; getOrThrow on the next lines rethrows that failure on the worker thread.
        act.runOnUiThread { r = runCatching(fn); done.countDown() }
        done.await()
        return r!!.getOrThrow()
    }

    override fun musicUri() = onMain { act.musicUri() }
    /**
     * Each line is rebuilt from its snapshot into a new Line with the same id, so the drawer's
     * workers never hold the editor's live line objects.
     */
    override fun lines() = onMain { act.recordView.lines.map { l -> Line(l.id).also { it.restore(l.snapshot()) } } }
    override fun notes() = onMain { act.recordView.notes.toList() }
    override fun noises() = onMain { act.recordView.noises.toList() }
    override fun bpm() = onMain { act.meta().bpm }
    override fun bpmOffset() = onMain { act.meta().bpmOffsetMs }
    override fun level() = onMain { act.tab.level }
    /**
     * With no player the duration is 0.
     */
    override fun durationMs() = onMain { act.player?.duration?.toLong() ?: 0L }
    override fun canEdit() = true
    override fun declaredLayerValues() = onMain { act.recordView.declaredLayers.toSet() }
    override fun declaredNoiseLayerValues() = onMain { act.recordView.declaredNoiseLayers.toSet() }
    override fun videos() = onMain { act.recordView.videos.map { it.copy() } }
    override fun extraEffects() = onMain { act.recordView.extraEffects }

    /**
     * Both route through applyMeta, so a tempo or level change from the AI takes the same
     * info-field and undo path as any other metadata edit.
     */
    override fun applyBpm(bpm: Double, offsetMs: Double?) = applyMeta(bpm = bpm, bpmOffset = offsetMs)
    override fun setLevel(level: String) = applyMeta(level = level)

    /** 只改给出的字段：写进信息栏输入框（由它回写 TabData），BPM 等记一步撤销。 */
    override fun applyMeta(
        name: String?, composer: String?, charter: String?, level: String?, bpm: Double?, bpmOffset: Double?,
        speed: Double?, linePos: Int?, delay: Int?, hLines: Int?, vLines: Int?
    ) {
        // A null number stays null, so its field is skipped rather than cleared.
        fun num(d: Double?) = d?.let { RecordActivity.fmtNum(it.toFloat()) }
        val e = act.beginEdit(meta = true)
        // Only non-null values are written; a field the AI did not name keeps its current text.
        listOf(R.id.editName to name, R.id.editComposer to composer, R.id.editCharter to charter, R.id.editLevel to level,
            R.id.editBpm to num(bpm), R.id.editBpmOffset to num(bpmOffset), R.id.editSpeed to num(speed),
            R.id.editLinePos to linePos?.toString(), R.id.editDelay to delay?.toString(),
            R.id.editHLines to hLines?.toString(), R.id.editVLines to vLines?.toString())
            .forEach { (id, v) -> if (v != null) act.findViewById<EditText>(id).setText(v) }
        act.commitEdit(e)
    }

    /**
     * AI 草稿替换画布内容（剪贴板保留）；整轮只记一个撤销项。读不出的草稿——decode 给 null，或没读到一行判定线
     * （只有 decode 自己补上的、posPct 为 POS_UNSET 的线）——不改谱面，也不记撤销。
     */
    override fun applyDraft(text: String) {
        val d = DraftCodec.decode(text)
        // all() is also true for an empty list, so a draft with no lines at all is rejected the
        // same way.
        if (d == null || d.lines.all { it.posPct == DraftCodec.POS_UNSET }) { status("AI 的谱面改动读不出，谱面未改"); return }
        val v = act.recordView
        // The turn's entry is opened only on the first draft of the turn. Removals are recorded
        // from the last index down so that each index is still valid when the entry is replayed.
        if (turn == null) turn = act.beginEdit(lines = true, noise = true, videos = true).also { e ->
            for (i in v.notes.indices.reversed()) e.noteRemoved(i, v.notes[i])
        }
        // The clipboard is copied before act.applyDraft and appended back afterwards, so its
        // contents survive the replacement.
        val clip = v.clip.toList()
        act.applyDraft(d)
        v.clip.addAll(clip)
    }

    /** 本轮结束：改动入栈；keep = false（本轮作废）时撤回到本轮之前，不留重做。 */
    override fun finishUndo(keep: Boolean) {
        val e = turn ?: return
        // turn is cleared before the commit, so a repeated call finds nothing pending and returns
        // at the line above.
        turn = null
        // The notes present at the end of the turn are recorded as added, so a single entry maps
        // the old note set to the new one, however many drafts came in between.
        for (n in act.recordView.notes) e.noteAdded(n)
        act.commitEdit(e)
        // A discarded turn is undone at once, and the redo entry that undo pushed is dropped, so
        // the turn cannot be redone.
        if (!keep && act.undo()) act.redoStack.removeLastOrNull()
    }

    /**
     * Any pending turn is committed first, so this undo reverts the whole AI turn as one step.
     */
    override fun undoChart(): Boolean { finishUndo(true); return act.undo() }
    override fun redoChart() = act.redo()

    override fun exportChart(): String = act.recordView.let { v ->
        PezExporter.buildChartJson(act.meta(), v.lines, v.notes, act.tab.musicLabel.orEmpty(), act.tab.imageLabel.orEmpty(), v.noises)
    }

    override fun status(msg: String) { if (msg.isNotBlank()) act.toast(msg) }

    /** 把播放头移到 fromMs（谱面时间 + 延迟 = 音乐位置）。 */
    override fun revealChart(fromMs: Long, toMs: Long) {
        // Example: fromMs 1200 with a delay of −1500 gives −300, which is clamped to 0.
        val pos = (fromMs + act.meta().delayMs).toInt().coerceAtLeast(0)
        act.player?.seekTo(pos)
        act.showTime(pos)
    }
}

/**
 * This preference key is read by loadAiSearchUrl and written by editSearchUrl, both in the
 * AiStore.PREF file.
 */
private const val K_SEARCH = "searchUrl"

/** 点按 AI 按钮：打开 / 关闭抽屉（首次点按时建）。 */
fun RecordActivity.toggleAi() {
    // The drawer is built once and kept in aiDrawer, so closing it only hides it.
    val d = aiDrawer ?: AiDrawer(this, root, RecordAiHooks(this)).also { aiDrawer = it }
    if (d.isOpen()) d.close() else d.show()
}

/** 从设置读回搜索页地址。 */
fun RecordActivity.loadAiSearchUrl() {
    // If nothing has been saved yet, AgentTools.searchUrl keeps its current value.
    getSharedPreferences(AiStore.PREF, Context.MODE_PRIVATE).getString(K_SEARCH, null)?.let { AgentTools.searchUrl = it }
}

/** 长按 AI 按钮：接口列表（点选 = 设为当前并编辑）、新增接口、搜索页地址。 */
fun RecordActivity.showAiSettings() {
    // The list is read fresh each time the dialog opens. Adding an endpoint extends this same
    // list, which is then saved with its index.
    val list = AiStore.load(this)
    AlertDialog.Builder(this).setTitle("AI 接口（点选 = 使用并编辑）")
        .setSingleChoiceItems(list.map { it.name }.toTypedArray(), AiStore.activeIndex(this, list)) { d, i ->
            AiStore.setActive(this, list, i); d.dismiss(); editAiEndpoint(list, i)
        }
        .setNeutralButton("新增") { _, _ -> list.add(AiEndpoint(AiStore.nextCustomName(list), "", "", "")); editAiEndpoint(list, list.lastIndex) }
        .setPositiveButton("搜索页") { _, _ -> editSearchUrl() }
        .setNegativeButton("关闭", null).show()
}

private fun RecordActivity.editAiEndpoint(list: MutableList<AiEndpoint>, i: Int) {
    val ep = list[i]
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 16, 40, 0) }
    // Fields are added to the box in call order, which sets their order in the dialog.
    fun field(hint: String, v: String) = EditText(this).apply { this.hint = hint; setText(v); isSingleLine = true }.also { box.addView(it) }
    val name = field("名称", ep.name)
    val url = field("接口地址，如 https://api.deepseek.com/v1", ep.apiUrl)
    val key = field("API Key", ep.apiKey)
    val model = field("模型名", ep.model)
    val persona = field("人设（可空）", ep.persona).apply { isSingleLine = false }
    AlertDialog.Builder(this).setTitle(ep.name).setView(box)
        .setPositiveButton("保存并使用") { _, _ ->
            ep.name = name.text.toString().trim().ifEmpty { ep.name }; ep.apiUrl = url.text.toString().trim()
            ep.apiKey = key.text.toString().trim(); ep.model = model.text.toString().trim(); ep.persona = persona.text.toString().trim()
            // The edited values are written into ep before saving. A blank name keeps the previous
            // one.
            AiStore.save(this, list, i)
            toast(if (ep.usable) "已使用「${ep.name}」" else "「${ep.name}」还缺接口地址 / API Key / 模型名")
        }
        .setNegativeButton("取消", null).show()
}

private fun RecordActivity.editSearchUrl() {
    val f = EditText(this).apply { setText(AgentTools.searchUrl); isSingleLine = true }
    AlertDialog.Builder(this).setTitle("搜索页地址（%s 处填关键词）").setView(f)
        .setPositiveButton("保存") { _, _ ->
            AgentTools.searchUrl = f.text.toString().trim()
            // The new address takes effect in memory at once; apply() writes the preference in the
            // background.
            getSharedPreferences(AiStore.PREF, Context.MODE_PRIVATE).edit().putString(K_SEARCH, AgentTools.searchUrl).apply()
        }
        .setNegativeButton("取消", null).show()
}
