/*
 * The editor's import and export: a .pez/.zip package or pasted chart text becomes a new chart of
 * the list (PezImporter), and the current chart is written as .pez (PezExporter) to a file the user
 * picks. Both run on a worker thread and post their results to the main thread.
 */
package com.braverix

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.io.InputStream

/**
 * Turns a picked package or pasted text into a new chart tab, and writes the current chart to a
 * document the user chooses; both the import and the export run on a worker thread. wire() sets up
 * the buttons that open the system document pickers. The activity passes the picker result to
 * onResult, which sends it to importChart or export. importChart creates the TabData and its asset
 * directory before reading starts. It then either fills the tab through addChart on the main
 * thread or deletes that directory. export copies the view's lists on the calling thread before
 * its worker starts.
 */
class RecordImportExport(private val act: RecordActivity) {

    /** 最近一次导入 / 导出的工作线程。 */
    var worker: Thread? = null
        /**
         * Each new import or export replaces this reference; nothing here waits for the previous
         * thread.
         */
        private set

    /** 导入键：点按选包，长按粘贴文本；导出键：选保存位置。 */
    fun wire() {
        act.findViewById<View>(R.id.btnImport).setOnClickListener {
            act.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_IMPORT)
        }
        // Returning true consumes the long press, so the click listener does not also open the
        // picker.
        act.findViewById<View>(R.id.btnImport).setOnLongClickListener { pasteDialog(); true }
        act.findViewById<View>(R.id.btnExport).setOnClickListener {
            // Suggests the tab name plus .pez as the file name; an empty name falls back to
            // "chart", giving chart.pez.
            val i = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, "${act.tab.name.ifEmpty { "chart" }}.pez")
            act.startActivityForResult(i, REQ_EXPORT)
        }
    }

    /** onActivityResult 的 REQ_IMPORT / REQ_EXPORT 分支。 */
    fun onResult(req: Int, uri: Uri) {
        // The importer gets a stream factory rather than an open stream, so it decides when to
        // open the document. The !! turns a null stream into an exception that the worker catches
        // and reports.
        if (req == REQ_IMPORT) importChart { save -> PezImporter.import({ act.contentResolver.openInputStream(uri)!! }, save) }
        else export(uri)
    }

    /** 粘贴谱面文本（PEC 或谱面 JSON）；剪贴板里有文字时先填入。 */
    private fun pasteDialog() {
        // primaryClip is null on an empty clipboard. Only the first item is used, and coerceToText
        // gives text even for non-text clips.
        val clip = (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        val edit = EditText(act).apply { hint = "粘贴谱面文本"; setText(clip?.getItemAt(0)?.coerceToText(act) ?: "") }
        AlertDialog.Builder(act).setTitle("导入谱面文本").setView(edit)
            .setPositiveButton("导入") { _, _ -> val text = edit.text.toString(); importChart { PezImporter.importText(text, "粘贴的谱面") } }
            .setNegativeButton("取消", null).show()
    }

    /** 在工作线程里读谱面（素材存进新谱面的导入目录），成功后作为新谱面加入列表。 */
    private fun importChart(read: ((String, InputStream) -> Boolean) -> ImportedChart) {
        // The tab is created first so that its id names the asset directory before any asset is
        // written.
        val td = TabData()
        val dir = ProjectStorage.importedDir(td.id)
        // Writes each asset under its relative name inside dir and creates subfolders as needed.
        // It returns true after each write; a failing write throws out to the worker's catch.
        val save = { name: String, input: InputStream ->
            val f = File(dir, name)
            f.parentFile?.mkdirs()
            f.outputStream().use { input.copyTo(it) }
            true
        }
        worker = Thread {
            // An exception is kept as the result instead of escaping the thread, so failures reach
            // the main thread the same way successes do.
            val r: Any = try { read(save) } catch (e: Exception) { e }
            act.runOnUiThread {
                // On failure the partly written directory is removed. An IllegalArgumentException
                // with a message shows that message alone; any other error shows "导入失败：" followed
                // by the exception.
                if (r is ImportedChart) addChart(td, dir, r)
                else { dir.deleteRecursively(); act.toast((r as? IllegalArgumentException)?.message ?: "导入失败：$r") }
            }
        }.apply { start() }
    }

    private fun addChart(td: TabData, dir: File, c: ImportedChart) {
        td.name = c.name; td.composer = c.composer; td.charter = c.charter; td.level = c.level
        td.bpm = RecordActivity.fmtNum(c.bpm.toFloat()); td.speed = RecordActivity.fmtNum(c.speed.toFloat())
        td.linePos = c.linePosPct.toString(); td.hLines = c.hLines.toString(); td.vLines = c.vLines.toString()
        // 偏移已并入各时间，bpmOffset / delay 取 0
        td.bpmSegments = if (c.bpmSegments.size > 1) BpmTimeline.encode(c.bpmSegments) else ""
        td.bpmOffset = "0"; td.delay = "0"
        // Music and image are referenced as file URIs inside the import directory, and each label
        // keeps the file's name from the package.
        c.musicName?.let { td.music = Uri.fromFile(File(dir, it)).toString(); td.musicLabel = it }
        c.imageName?.let { td.image = Uri.fromFile(File(dir, it)).toString(); td.imageLabel = it }
        td.lastMod = System.currentTimeMillis()
        act.tabs.add(td)
        // Switching makes the new tab current before the draft is applied and saved.
        act.switchTab(act.tabs.size - 1)
        // applyDraft 做读入后的衔接：贴图路径、视频文件
        act.applyDraft(DraftCodec.Draft(c.lines.map { it.toLine() }, c.notes, noise = c.noiseAreas, videos = c.videos, extraEffects = c.extraEffects))
        act.saveDraft()
        // Importer warnings are shown together, one per line, after the chart has been added.
        if (c.warnings.isNotEmpty()) AlertDialog.Builder(act).setTitle("导入提示").setMessage(c.warnings.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /** 先导出到缓存里的临时文件，再复制到用户选的位置；进度显示在信息栏。 */
    private fun export(uri: Uri) {
        val v = act.recordView
        val meta = act.meta()
        // Everything the worker reads is taken here on the main thread. The lists are copied, and
        // the videos element by element, so later edits in the view do not reach the running
        // export.
        val lines = v.lines.toList(); val notes = v.notes.toList(); val noises = v.noises.toList()
        val videos = v.videos.map { it.copy() }; val effects = v.extraEffects
        val assets = ProjectStorage.importedDir(act.tab.id)
        val info = act.findViewById<TextView>(R.id.txtInfo)
        // Saved so the info bar can be restored when the export ends.
        val before = info.text
        // The package is written here first and copied to the chosen document only if PezExporter
        // reports success.
        val tmp = File(act.cacheDir, "export.pez")
        // Holds the last percentage posted, so only changes go to the main thread; for example,
        // 17, 17, 18 posts twice.
        var last = -1
        worker = Thread {
            // The && short-circuits, so a failed export skips the copy. A null output stream or an
            // IO error makes runCatching fail and sets ok to false.
            val ok = PezExporter.export(meta, lines, notes, act.contentResolver, tmp, noises, videos, effects, assets) { p ->
                if (p != last) { last = p; act.runOnUiThread { info.text = "导出中… $p%" } }
            } && runCatching { act.contentResolver.openOutputStream(uri)!!.use { o -> tmp.inputStream().use { it.copyTo(o) } } }.isSuccess
            // Deleted whether or not the export succeeded.
            tmp.delete()
            act.runOnUiThread {
                info.text = before
                act.toast(act.getString(if (ok) R.string.msg_exported else R.string.msg_export_fail))
            }
        }.apply { start() }
    }

    companion object {
        /**
         * onResult treats any request code other than REQ_IMPORT as an export.
         */
        const val REQ_IMPORT = 41
        const val REQ_EXPORT = 42
    }
}

/** 导入的线 → 编辑器的线（父线、控制 / 倾斜事件、贴图、文字、颜色、缩放、遮罩）。 */
fun ImportedLine.toLine(): Line = Line(id).also { ln ->
    ln.name = name; ln.posPct = posPct; ln.moveX = moveX; ln.moveY = moveY; ln.rotate = rotate
    ln.speed = speed; ln.alpha = alpha; ln.keyframes.addAll(keyframes)
    ln.fatherId = father; ln.rotWithFather = rotWithFather
    ln.ctrlYEvents.addAll(ctrlY); ln.ctrlPosEvents.addAll(ctrlPos); ln.ctrlSizeEvents.addAll(ctrlSize)
    ln.ctrlAlphaEvents.addAll(ctrlAlpha); ln.inclineEvents.addAll(incline)
    ln.texture = texture; ln.zOrder = zOrder; ln.lineText = lineText; ln.textEvents.addAll(textEvents)
    ln.scaleX = scaleX; ln.scaleY = scaleY; ln.colorEvents.addAll(colorEvents); ln.cover = cover
    // Called after every field and event list has been set, so it sees the finished line.
    ln.invalidate()
}
