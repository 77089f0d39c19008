/*
 * Reads a ZIP archive that is held entirely in a byte array. list finds the
 * end-of-central-directory record near the tail, walks the central directory and turns each named
 * record into an Entry, decoding names through decodeName and isValidUtf8. bytes takes one of
 * those entries back to the same array, skips its local header and returns stored data unchanged
 * or inflated data through inflate. No state is kept between calls, but bytes depends on the
 * offsets and sizes that list copied out. All multi-byte fields are read little-endian by u16 and
 * u32.
 */
package com.braverix

import java.util.zip.Inflater
import kotlin.math.max
import kotlin.math.min

/**
 * 极简 ZIP 读取器：直接在内存字节数组上读中央目录 + java.util.zip.Inflater 解压。
 */
object ZipReader {
    /**
     * Fields copied from one central directory record; crc is widened to an unsigned Long, but
     * compressed, size and localOffset stay signed Int, so values of 2^31 or more arrive negative.
     */
    class Entry(
        val name: String,
        val method: Int,
        val compressed: Int,
        val size: Int,
        val localOffset: Int,
        val crc: Long
    )

    /**
     * Little-endian, so bytes 0x34 0x12 give 0x1234; the caller must keep p + 1 inside the array.
     */
    private fun u16(b: ByteArray, p: Int) =
        (b[p].toInt() and 0xff) or ((b[p + 1].toInt() and 0xff) shl 8)

    /**
     * The top byte is shifted into the sign bit, so 0xFF 0xFF 0xFF 0xFF reads as -1.
     */
    private fun u32(b: ByteArray, p: Int) =
        (b[p].toInt() and 0xff) or ((b[p + 1].toInt() and 0xff) shl 8) or
            ((b[p + 2].toInt() and 0xff) shl 16) or ((b[p + 3].toInt() and 0xff) shl 24)

    fun list(bytes: ByteArray): List<Entry> {
        val out = mutableListOf<Entry>()
        // 22 bytes is the fixed size of the end-of-central-directory record, so anything shorter
        // yields an empty list.
        if (bytes.size < 22) return out
        // 从尾部找 EOCD
        var eocd = -1
        // Scans backwards from the last place a 22-byte record fits, up to 65536 bytes further, to
        // allow for an archive comment; the match nearest the end wins.
        for (i in bytes.size - 22 downTo max(bytes.size - 22 - 65536, 0)) {
            if ((bytes[i].toInt() and 0xff) == 0x50 && (bytes[i + 1].toInt() and 0xff) == 0x4b &&
                (bytes[i + 2].toInt() and 0xff) == 0x05 && (bytes[i + 3].toInt() and 0xff) == 0x06
            ) {
                eocd = i; break
            }
        }
        if (eocd < 0) return out
        // EOCD offset 10 holds the total entry count and offset 16 holds where the central
        // directory starts.
        val count = u16(bytes, eocd + 10)
        var p = u32(bytes, eocd + 16)
        for (i in 0 until count) {
            // Stops at the first record that overruns the array or lacks the central header
            // signature, keeping the entries read so far.
            if (p + 46 > bytes.size || u32(bytes, p) != 0x02014b50) break
            val flag = u16(bytes, p + 8)
            val method = u16(bytes, p + 10)
            // The central header's fixed part is 46 bytes: flags at 8, method at 10, CRC at 16,
            // sizes at 20 and 24, the three lengths at 28 to 32, local offset at 42.
            val crc = u32(bytes, p + 16).toLong() and 0xffffffffL
            val comp = u32(bytes, p + 20)
            val size = u32(bytes, p + 24)
            val nameLen = u16(bytes, p + 28)
            val extraLen = u16(bytes, p + 30)
            val cmtLen = u16(bytes, p + 32)
            val localOff = u32(bytes, p + 42)
            val namePos = p + 46
            // A record with an empty or overrunning name is skipped, but p still advances past it.
            if (nameLen in 1..65535 && namePos + nameLen <= bytes.size) {
                val rawName = bytes.copyOfRange(namePos, namePos + nameLen)
                val name = decodeName(rawName, flag)
                out.add(Entry(name, method, comp, size, localOff, crc))
            }
            // The next record starts after this one's name, extra field and comment.
            p = namePos + nameLen + extraLen + cmtLen
        }
        return out
    }

    /**
     * 压缩包内的文件名编码：优先 UTF-8（含 bit11 标志或严格校验通过），
     * 否则依次尝试 GBK、Shift_JIS、windows-1252，最后用 ISO-8859-1 兜底。
     */
    private fun decodeName(b: ByteArray, flag: Int): String {
        // bit11 = 0x800 表示 UTF-8
        if (flag and 0x800 != 0) {
            try { return String(b, Charsets.UTF_8) } catch (_: Exception) {}
        }
        // 不能直接用 UTF-8 宽松解码判断，用严格的多字节序列校验。
        if (isValidUtf8(b)) return String(b, Charsets.UTF_8)

        // 按地区优先尝试各编码：GBK（中文）→ Shift_JIS（日文）→ windows-1252（西欧 fallback）
        for (cs in arrayOf("GBK", "Shift_JIS", "windows-1252")) {
            try {
                // charset(cs) throws only when the platform lacks that charset, and this String
                // constructor replaces undecodable bytes rather than throwing, so the first
                // available charset is the one used.
                return String(b, charset(cs))
            } catch (_: Exception) {}
        }
        // 最终兜底：ISO-8859-1 无损映射到 0-255
        return String(b, Charsets.ISO_8859_1)
    }

    /**
     * 严格的 UTF-8 校验器（逐字节验证多字节序列，不依赖 JDK 宽松解码）。
     */
    internal fun isValidUtf8(b: ByteArray): Boolean {
        var i = 0
        while (i < b.size) {
            val b0 = b[i].toInt() and 0xff
            // ASCII bytes need no continuation check.
            if (b0 < 0x80) { i++; continue }
            when {
                // C0 and C1 are excluded because they could only encode ASCII in two bytes.
                b0 in 0xC2..0xDF -> {          // 2 字节序列
                    // Each branch first checks that all its continuation bytes lie inside the
                    // array.
                    if (i + 1 >= b.size) return false
                    val b1 = b[i + 1].toInt() and 0xff
                    if (b1 !in 0x80..0xBF) return false
                    i += 2
                }
                b0 == 0xE0 -> {                 // 3 字节序列（E0 A0..BF 80..BF，排除过度编码）
                    if (i + 2 >= b.size) return false
                    val b1 = b[i + 1].toInt() and 0xff
                    val b2 = b[i + 2].toInt() and 0xff
                    if (b1 !in 0xA0..0xBF || b2 !in 0x80..0xBF) return false
                    i += 3
                }
                b0 in 0xE1..0xEC || b0 == 0xEE || b0 == 0xEF -> {  // 3 字节序列（E1..EC, EE, EF = 常规）
                    if (i + 2 >= b.size) return false
                    val b1 = b[i + 1].toInt() and 0xff
                    val b2 = b[i + 2].toInt() and 0xff
                    if (b1 !in 0x80..0xBF || b2 !in 0x80..0xBF) return false
                    i += 3
                }
                b0 == 0xED -> {                 // 3 字节序列（ED 80..9F 80..BF，排除 ED A0..BF）
                    if (i + 2 >= b.size) return false
                    val b1 = b[i + 1].toInt() and 0xff
                    val b2 = b[i + 2].toInt() and 0xff
                    if (b1 !in 0x80..0x9F || b2 !in 0x80..0xBF) return false
                    i += 3
                }
                b0 in 0xF0..0xF4 -> {          // 4 字节序列（F0/F1..F3/F4）
                    if (i + 3 >= b.size) return false
                    if (b0 == 0xF0) {
                        val b1 = b[i + 1].toInt() and 0xff
                        val b2 = b[i + 2].toInt() and 0xff
                        val b3 = b[i + 3].toInt() and 0xff
                        if (b1 !in 0x90..0xBF || b2 !in 0x80..0xBF || b3 !in 0x80..0xBF) return false
                    } else if (b0 in 0xF1..0xF3) {
                        val b1 = b[i + 1].toInt() and 0xff
                        val b2 = b[i + 2].toInt() and 0xff
                        val b3 = b[i + 3].toInt() and 0xff
                        if (b1 !in 0x80..0xBF || b2 !in 0x80..0xBF || b3 !in 0x80..0xBF) return false
                    } else { // 0xF4
                        val b1 = b[i + 1].toInt() and 0xff
                        val b2 = b[i + 2].toInt() and 0xff
                        val b3 = b[i + 3].toInt() and 0xff
                        // Limiting the second byte to 80..8F keeps the code point at or below
                        // U+10FFFF; F4 90 would go past it.
                        if (b1 !in 0x80..0x8F || b2 !in 0x80..0xBF || b3 !in 0x80..0xBF) return false
                    }
                    i += 4
                }
                else -> return false  // 非法起始字节（含 80..C1、F5..FF）
            }
        }
        // An empty array counts as valid.
        return true
    }

    fun bytes(zip: ByteArray, e: Entry): ByteArray? {
        val off = e.localOffset
        // The 30-byte fixed local header must fit before its fields are read.
        if (off < 0 || off + 30 > zip.size) return null
        if (u32(zip, off) != 0x04034b50) return null
        // The name and extra lengths are read from the local header at offsets 26 and 28, because
        // they may differ from the central directory copies.
        val nameLen = u16(zip, off + 26)
        val extraLen = u16(zip, off + 28)
        val start = off + 30 + nameLen + extraLen
        // start < 0 catches an Int overflow of the offset sum.
        if (start < 0 || start + e.compressed > zip.size || e.compressed < 0) return null
        val data = zip.copyOfRange(start, start + e.compressed)
        // Method 0 is stored data and 8 is deflate; any other method gives null.
        return when (e.method) {
            0 -> data
            8 -> inflate(data, e.size)
            else -> null
        }
    }

    private fun inflate(d: ByteArray, expected: Int): ByteArray? {
        val inflater = Inflater(true)   // nowrap=true → zlib 的 raw deflate，对应 ZIP method 8
        return try {
            inflater.setInput(d)
            // Output never exceeds the expected size; a negative size becomes 0, so the loop is
            // skipped and null is returned.
            val limit = max(expected, 0)
            // Example: expected 5000 with 800 compressed bytes starts at 1024, then grows to 2048,
            // 4096 and 5000.
            var out = ByteArray(min(limit, max(d.size, 1024)))
            var off = 0
            while (!inflater.finished() && off < limit) {
                if (off == out.size) {
                    out = out.copyOf(min(limit.toLong(), out.size.toLong() * 2).toInt())
                }
                val n = inflater.inflate(out, off, out.size - off)
                // A result of 0 means more input or a dictionary is needed, so the loop stops
                // instead of spinning.
                if (n <= 0) break
                off += n
            }
            inflater.end()
            when {
                // A completely filled buffer is returned as is, a partly filled one is trimmed,
                // and no output at all gives null.
                off == out.size -> out
                off > 0 -> out.copyOf(off)
                else -> null
            }
        } catch (_: Exception) {
            inflater.end()
            null
        }
    }
}
