package com.braverix

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordImportExportTest {

    @Before
    fun media() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    private fun start(): RecordActivity = Robolectric.buildActivity(RecordActivity::class.java).setup().get()

    private fun RecordActivity.file(name: String, bytes: ByteArray) = Uri.fromFile(File(cacheDir, name).apply { writeBytes(bytes) })

    /** 点按钮，把 uri 作为文档选择器的结果交回，等工作线程结束。 */
    private fun RecordActivity.pickVia(button: Int, uri: Uri): Intent {
        findViewById<View>(button).performClick()
        val req = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
        return req.intent
    }

    private fun RecordActivity.settle() {
        shadowOf(Looper.getMainLooper()).idle()
        importExport.worker!!.join(20_000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun exportedChartImportsBackAsANewChart() {
        val act = start()
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        act.tab.apply { name = "Round"; composer = "Comp"; charter = "Chr"; level = "IN Lv.12"; bpm = "150"; linePos = "50" }
        act.tab.music = act.file("m.mp3", byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64) + ByteArray(400)).toString()
        act.tab.image = act.file("bg.png", png.toByteArray()).toString()
        val v = act.recordView
        v.lines[0].apply { name = "main"; posPct = 50 }
        v.lines.add(Line(1).apply { name = "side"; posPct = 30; fatherId = 0 })
        v.notes.addAll(listOf(RecordedNote(1, 400, 400, 0.25f), RecordedNote(2, 800, 1600, 0f, lineId = 1)))
        v.noises.add(NoiseArea("n1", -100f, -50f, 100f, 50f, 500.0, 2500.0))
        // 文档选择器给的 content:// 位置，由一个文件承载
        val dest = File(act.cacheDir, "picked.pez")
        val picked = Uri.parse("content://docs/picked.pez")
        shadowOf(act.contentResolver).registerOutputStreamSupplier(picked) { dest.outputStream() }
        shadowOf(act.contentResolver).registerInputStreamSupplier(picked) { dest.inputStream() }
        val req = act.pickVia(R.id.btnExport, picked)
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "Round.pez"), listOf(req.action, req.getStringExtra(Intent.EXTRA_TITLE)))
        assertEquals(act.getString(R.string.msg_exported), ShadowToast.getTextOfLatestToast())

        act.pickVia(R.id.btnImport, picked)
        assertEquals(listOf(2, 1), listOf(act.tabs.size, act.tabIndex))
        assertEquals(listOf("Round", "Comp", "Chr", "IN Lv.12", "150", "50"), act.tab.run { listOf(name, composer, charter, level, bpm, linePos) })
        assertEquals(listOf("main" to -1, "side" to 0), v.lines.map { it.name to it.fatherId })
        assertEquals(listOf(400L to 400L, 800L to 1600L), v.notes.map { it.startMs to it.endMs })
        assertEquals(listOf(1, 2), v.notes.map { it.type })
        assertEquals(500.0, v.noises.single().appearMs, 1e-6)
        assertEquals("music.mp3", act.tab.musicLabel)
        assertTrue(ProjectStorage.draftFile(act.tab.id).isFile)
    }

    @Test
    fun pastedPecTextFromTheClipboardImports() {
        val act = start()
        val pec = "0\nbp 0.000 120.00\nbp 4.000 60.00\nn1 0 1.000 512.00 1 0\nn1 0 6.000 0.00 1 0\n"
        (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("c", pec))
        act.findViewById<View>(R.id.btnImport).performLongClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        act.settle()
        assertEquals(listOf(2, 1), listOf(act.tabs.size, act.tabIndex))
        assertEquals(listOf(350L, 3850L), act.recordView.notes.map { it.startMs })
    }

    @Test
    fun zipWithoutChartShowsTheMessageAndAddsNoChart() {
        val act = start()
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { it.putNextEntry(ZipEntry("readme.txt")); it.write("hi".toByteArray()); it.closeEntry() }
        act.pickVia(R.id.btnImport, act.file("bad.zip", bos.toByteArray()))
        assertEquals("压缩包里没有找到谱面 JSON", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1, 0), listOf(act.tabs.size, act.tabIndex))
    }
}
