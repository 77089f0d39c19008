/*
 * Builds charts in memory or in cache files and checks what PezImporter reads back. One test goes
 * through PezExporter first; the others feed PGR JSON or PEC text, zipped or pasted. Timing is
 * compared within 1 ms, and line, keyframe, note and noise-area fields within small float deltas.
 * A zip without a chart is rejected with an IllegalArgumentException.
 */
package com.braverix

import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PezImportTest {

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val bos = ByteArrayOutputStream()
        // Entries are written in the order given, with the text of each stored as UTF-8 bytes.
        ZipOutputStream(bos).use { z -> for ((n, t) in entries) { z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
        return bos.toByteArray()
    }

    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) })

    @Test
    fun exportedPezImportsBackAndMp3WithoutId3IsExported() {
        val cr = RuntimeEnvironment.getApplication().contentResolver
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Four leading bytes are followed by 400 zero bytes, with nothing placed before the
        // header.
        val mp3 = file("m.mp3", byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64) + ByteArray(400))
        val segs = listOf(BpmSegment(0, 150.0), BpmSegment(2000, 120.0))
        val meta = ChartMeta("Round", "Comp", "Chr", "IN Lv.12", 150.0, 1.0, 50, 0, 4, 8, mp3, file("bg.png", png.toByteArray()), bpmSegments = segs)
        val kfs = listOf(LineKeyframe(0, 0f, 0f, 0f), LineKeyframe(1000, 0.5f, 0.2f, 30f, 2f, 0.5f), LineKeyframe(3000, -0.25f, 0f, 0f))
        val l0 = Line(0).apply { name = "main"; posPct = 50; keyframes.addAll(kfs) }
        val l1 = Line(1).apply { name = "side"; posPct = 30; moveX = 0.2f; fatherId = 0 }
        val notes = listOf(RecordedNote(1, 400, 400, 0.25f), RecordedNote(2, 800, 1600, 0f, lineId = 0),
            RecordedNote(3, 2400, 2400, 0f, lineId = 1, above = false), RecordedNote(4, 2600, 2600, -0.5f, lineId = 1))
        val noise = NoiseArea("n1", -100f, -50f, 100f, 50f, 500.0, 2500.0)
        val dest = File(RuntimeEnvironment.getApplication().cacheDir, "out.pez")
        assertTrue(PezExporter.export(meta, listOf(l0, l1), notes, cr, dest, listOf(noise)))
        // A different four-byte header in a file named .aac is sniffed as aac.
        assertEquals("aac", PezExporter.sniffAudioExt(cr, file("a.aac", byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, 0x80.toByte()))))

        val c = PezImporter.import({ dest.inputStream() })
        assertEquals(listOf("Round", "Comp", "Chr", "IN Lv.12"), listOf(c.name, c.composer, c.charter, c.level))
        // The music entry is named from the exported audio with the mp3 extension.
        assertEquals("music.mp3", c.musicName)
        // The first segment supplies bpm 150, and the one later segment counts as a single change.
        assertEquals(150.0, c.bpm, 1e-9); assertEquals(1, c.bpmChanges); assertEquals(segs, c.bpmSegments)
        assertEquals(notes.size, c.notes.size)
        for ((a, b) in notes.zip(c.notes)) {
            assertEquals(listOf(a.type, a.lineId, a.above), listOf(b.type, b.lineId, b.above))
            // Times may shift by 1 ms through the export and import round trip.
            assertTrue(Math.abs(a.startMs - b.startMs) <= 1 && Math.abs(a.endMs - b.endMs) <= 1)
            assertEquals(a.posX, b.posX, 1e-4f)
        }
        val (i0, i1) = c.lines
        // The line without a father comes back with -1, and the line with fatherId 0 comes back
        // with 0.
        assertEquals(listOf("main", 50, -1, "side", 30, 0), listOf(i0.name, i0.posPct, i0.father, i1.name, i1.posPct, i1.father))
        assertEquals(0.2f, i1.moveX, 1e-4f); assertTrue(i1.keyframes.isEmpty())
        // The check uses any, so extra keyframes on the imported line are allowed. Each exported
        // keyframe needs a match within 1 ms and 1e-3 on move, rotate, speed and alpha.
        for (k in kfs) assertTrue("$k", i0.keyframes.any { Math.abs(it.timeMs - k.timeMs) <= 1 &&
            listOf(it.moveX - k.moveX, it.moveY - k.moveY, it.rotate - k.rotate, it.speed - k.speed, it.alpha - k.alpha).all { d -> Math.abs(d) < 1e-3f } })
        val n = c.noiseAreas.single()
        assertEquals(listOf("n1", -100f, -50f, 100f, 50f, 500.0, 2500.0), listOf(n.name, n.left, n.bottom, n.right, n.top, n.appearMs, n.disappearMs))
    }

    @Test
    fun pgrZipImportsNotesAndBeatLayoutNoiseAtItsBpm() {
        val json = """{"formatVersion":3,"offset":0,"judgeLineList":[{"bpm":120,
            "notesAbove":[{"type":1,"time":64,"positionX":0,"holdTime":0,"speed":1}],
            "notesBelow":[{"type":3,"time":128,"positionX":2,"holdTime":32,"speed":1}]}],
            "blockAreaList":[{"Name":"b","appearTime":[2,0,1],"disappearTime":[4,0,1]}]}"""
        val c = PezImporter.import({ zip("chart.json" to json).inputStream() })
        // At 120 BPM a beat is 500 ms, and the expected values put 32 time units in a beat. Time
        // 64 gives 1000 ms, time 128 gives 2000 ms, and a hold of 32 adds 500 ms for an end of
        // 2500 ms.
        assertEquals(listOf(1000L, 2000L, 2500L), listOf(c.notes[0].startMs, c.notes[1].startMs, c.notes[1].endMs))
        assertEquals(listOf(1, 2), c.notes.map { it.type })
        assertEquals(0, c.bpmChanges)
        // An appear time of [2,0,1] at 500 ms per beat lands at 1000 ms.
        assertEquals(1000.0, c.noiseAreas.single().appearMs, 1e-6)
        // Pasted JSON takes the name given to importText.
        assertEquals("Pasted", PezImporter.importText(json, "Pasted").name)
    }

    @Test
    fun pecZipAndPastedPecUseTheLastBpmSegmentAndShowLinesWithoutAlpha() {
        val pec = "0\nbp 0.000 120.00\nbp 4.000 60.00\nn1 0 1.000 512.00 1 0\nn1 0 6.000 0.00 1 0\n"
        val fromZip = PezImporter.import({ zip("info.txt" to "Name: PecZip\n", "chart.pec" to pec).inputStream() })
        val pasted = PezImporter.importText(pec, "Pasted")
        assertEquals(listOf("PecZip", "Pasted"), listOf(fromZip.name, pasted.name))
        for (c in listOf(fromZip, pasted)) {
            // Beats 1 to 4 at 120 BPM take 1500 ms and beats 4 to 6 at 60 BPM take 2000 ms, so the
            // notes sit 3500 ms apart.
            assertEquals(listOf(350L, 3850L), c.notes.map { it.startMs })
            // A position of 512 maps to 0.5.
            assertEquals(0.5f, c.notes[0].posX, 1e-6f)
            assertEquals(1f, c.lines[0].alpha); assertEquals(1f, c.notes[0].alpha)
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun zipWithoutChartIsRefused() {
        try {
            PezImporter.import({ zip("info.txt" to "Name: x\n", "readme.txt" to "hi").inputStream() })
        } catch (e: IllegalArgumentException) {
            // The message is checked and the exception rethrown, so the expected-exception rule
            // still sees it.
            assertEquals("压缩包里没有找到谱面 JSON", e.message); throw e
        }
    }
}
