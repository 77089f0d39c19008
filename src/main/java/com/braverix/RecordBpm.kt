/*
 * The editor's tempo tools: btnDetectBpm runs BpmDetect on the chart's music on a worker thread
 * (a progress dialog with a cancel button) and offers the result as the chart's BPM and offset;
 * btnSmooth runs AutoChart.enhance over the chart at its level. Both are single undoable edits.
 */
package com.braverix

import android.widget.ProgressBar
import java.util.concurrent.atomic.AtomicBoolean

/** 测 BPM：后台检测，进度对话框可取消；结果对话框里「应用」才写入谱面。 */
fun RecordActivity.detectBpm() {
    val uri = musicUri()
    val cancelled = AtomicBoolean(false)
    val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; setPadding(32, 16, 32, 16) }
    val dlg = KbAlertBuilder(this).setTitle("正在检测 BPM…").setView(bar).setCancelable(false)
        .setNegativeButton("取消") { _, _ -> cancelled.set(true) }.show()
    Thread {
        val r = BpmDetect.detect(this, uri, { p -> runOnUiThread { bar.progress = p } }, { cancelled.get() })
        runOnUiThread {
            if (cancelled.get() || isDestroyed) return@runOnUiThread
            dlg.dismiss()
            if (r == null) { toast("无法检测 BPM（音乐无法解码），谱面未改动"); return@runOnUiThread }
            KbAlertBuilder(this).setTitle("BPM 检测结果")
                .setMessage("BPM：${r.bpmText()}\n首个重拍：${r.offsetText()}\n置信度：${r.confidenceText()}")
                .setPositiveButton("应用") { _, _ -> setChartBpm(r.bpm, r.offsetMs.toDouble()); toast("已应用 ${r.shortText()}") }
                .setNegativeButton("取消", null).show()
        }
    }.start()
}

/** 把 BPM（与首拍偏移，null = 不改）写入当前谱面，一次可撤销的 meta 编辑。 */
fun RecordActivity.setChartBpm(bpm: Double, offsetMs: Double?) {
    val e = beginEdit(meta = true)
    tab.bpm = RecordActivity.fmtNum(bpm.toFloat())
    tab.bpmSegments = ""
    if (offsetMs != null) tab.bpmOffset = RecordActivity.fmtNum(offsetMs.toFloat())
    fillInfoFields()
    commitEdit(e)
}

/** 优化：按谱面难度（tab.level 里的数字，缺省 8）逐条判定线做 AutoChart.enhance，整体替换为一次编辑。 */
fun RecordActivity.enhanceChart() {
    val notes = recordView.notes
    val level = Regex("""\d+(\.\d+)?""").find(tab.level)?.value?.toDouble() ?: 8.0
    val dur = player?.duration?.toLong() ?: 0L
    val bpm = meta().bpm
    // enhance 不看 lineId：按线分组各做一次
    val out = notes.groupBy { it.lineId }.values.flatMap { AutoChart.enhance(it, level, dur, bpm) }
    val e = beginEdit()
    for (i in notes.indices.reversed()) e.noteRemoved(i, notes[i])
    notes.clear()
    for (n in out) { e.noteAdded(n); notes.add(n) }
    commitEdit(e)
    toast("已按难度 ${RecordActivity.fmtNum(level.toFloat())} 优化：${e.ops.count { it is UndoEntry.Op.Removed }} → ${out.size} 个音符")
}
