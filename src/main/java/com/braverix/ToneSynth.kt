/*
 * Synthesises a placeholder melody at a given tempo and saves it as a 16-bit mono 44.1 kHz WAV
 * file. write places one sine note per beat, walking an eight-step semitone pattern. mixNote adds
 * each enveloped note into one shared sample buffer and clips the sum. writeWav writes the RIFF
 * header and then the little-endian samples. write returns false instead of throwing when the file
 * cannot be written.
 */
package com.braverix

import java.io.File
import java.io.FileOutputStream
import kotlin.math.pow
import kotlin.math.sin

/** 占位测试音生成。 */
internal object ToneSynth {

  private const val SR = 44100

  fun write(file: File, seconds: Int, bpm: Double): Boolean {
    // The length is limited to 3–180 s and the tempo to 40–240 bpm, so the buffer holds at most
    // 180 × 44100 samples.
    val sec = seconds.coerceIn(3, 180)
    val beatMs = 60000.0 / bpm.coerceIn(40.0, 240.0)
    val total = sec * SR
    val mix = ShortArray(total)
    val pattern = intArrayOf(0, 2, 4, 7, 9, 12, 9, 7)
    var posSec = 0.0
    var noteIdx = 0
    while (posSec < sec) {
      val start = posSec
      // This is true for odd note indices; those notes last 0.42 of a beat instead of 0.5 and drop
      // an octave.
      val oddBeat = (noteIdx % 2) == 1  // true=奇拍（弱拍稍短）
      val dur = beatMs / 1000.0 * (if (oddBeat) 0.42 else 0.5)
      // Each pattern step covers two notes. For example, noteIdx 5 gives step 2, so semitone is 4
      // − 12 = −8, which is about 277 Hz.
      val semitone = pattern[(noteIdx / 2) % pattern.size] + (if (oddBeat) -12 else 0)
      val freq = 440.0 * 2.0.pow(semitone / 12.0)
      mixNote(mix, start, dur, freq, 0.22)
      // Every fourth note adds a quieter bass tone an octave lower that lasts 0.9 of a beat.
      if (noteIdx % 4 == 0) mixNote(mix, start, beatMs / 1000.0 * 0.9, freq / 2.0, 0.12)
      posSec += beatMs / 1000.0
      noteIdx++
    }
    return try {
      writeWav(file, mix)
      true
    } catch (e: Exception) {
      false
    }
  }

  private fun mixNote(buf: ShortArray, startSec: Double, durSec: Double, freq: Double, amp: Double) {
    val s0 = (startSec * SR).toInt()
    val len = (durSec * SR).toInt()
    if (len <= 0) return
    val attack = (SR * 0.012).toInt().coerceAtLeast(1)
    val release = (SR * 0.05).toInt().coerceAtLeast(1)
    for (i in 0 until len) {
      val idx = s0 + i
      // Samples past the buffer end are skipped, so the last note or bass can run over the end
      // without error.
      if (idx !in buf.indices) continue
      val env = when {
        i < attack -> i.toDouble() / attack
        // A linear fade over the last 50 ms, after a 12 ms linear attack.
        i > len - release -> (len - i).toDouble() / release
        else -> 1.0
      }.coerceIn(0.0, 1.0)
      val sample = sin(2.0 * Math.PI * freq * i / SR) * amp * env
      val existing = buf[idx].toInt()
      val added = (sample * 32767).toInt()
      // Overlapping notes are summed and clipped to the 16-bit range, which avoids wrap-around.
      buf[idx] = (existing + added).coerceIn(-32768, 32767).toShort()
    }
  }

  /** 16-bit mono PCM WAV */
  private fun writeWav(file: File, pcm: ShortArray) {
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { os ->
      val dataLen = pcm.size * 2
      // The RIFF size counts the 36 header bytes after this field plus the sample data.
      val riffLen = 36 + dataLen
      os.write("RIFF".toByteArray())
      os.writeLe32(riffLen)
      os.write("WAVE".toByteArray())
      os.write("fmt ".toByteArray())
      os.writeLe32(16)
      os.writeLe16(1)
      os.writeLe16(1)
      os.writeLe32(SR)
      // Byte rate is SR × 2 and block align is 2, because each mono 16-bit frame takes two bytes.
      os.writeLe32(SR * 2)
      os.writeLe16(2)
      os.writeLe16(16)
      os.write("data".toByteArray())
      os.writeLe32(dataLen)
      for (s in pcm) os.writeLe16(s.toInt())
    }
  }

  /**
   * Writes the low byte first, as WAV requires; write(Int) keeps only the low 8 bits of each
   * value.
   */
  private fun FileOutputStream.writeLe32(v: Int) {
    write(v and 0xff)
    write(v shr 8 and 0xff)
    write(v shr 16 and 0xff)
    write(v shr 24 and 0xff)
  }

  private fun FileOutputStream.writeLe16(v: Int) {
    write(v and 0xff)
    write(v shr 8 and 0xff)
  }
}
