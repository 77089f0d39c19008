/*
 * Reads the whole chart archive into memory and keeps its text entries, within a size cap, keyed
 * by cleaned name in archive order. A parsed info.txt can name the chart file that pickChartName
 * should choose. If no chart is chosen, the code falls back to PEC data. Otherwise the raw chart,
 * the archive bytes, the entry list, saveAsset and any extra.json go to importFromDocument.
 */
package com.braverix

import java.io.InputStream

/** 外部格式导入：谱面压缩包（谱面 JSON / PEC / extra.json）。抛 IllegalArgumentException 带中文提示。 */
object PezImporter {

    private const val HOLD_EASE = -1
    private const val HOLD_GAP_MS = 1.0
    private const val MAX_HLINES = 96
    private const val MAX_JSON = 64L * 1024 * 1024
    private const val MAX_KEYFRAMES = 3000
    private const val MAX_TEXT = 2L * 1024 * 1024
    private const val PGR_SPEED_SCALE = 4.5

    val AUDIO_EXTS = setOf("mp3", "ogg", "wav", "flac", "aac", "m4a")
    val IMAGE_EXTS = setOf("png", "jpg", "jpeg", "bmp", "gif", "webp", "avif")
    private val TEXT_EXTS = setOf("json", "txt", "yml", "yaml", "csv", "pec")
    private val H_CANDIDATES = intArrayOf(1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64, 96)
    private val V_CANDIDATES = intArrayOf(1, 2, 3, 4, 5, 6, 8, 10, 12, 16, 20, 24, 32, 40, 48, 64)

    fun import(
        openZip: () -> InputStream,
        saveAsset: (String, InputStream) -> Boolean = { _, _ -> false },
    ): ImportedChart {
        val warnings = ArrayList<String>()
        // openZip is called only once and its stream is closed after reading, because ZipReader
        // works on the byte array.
        val zipBytes = openZip().use { it.readBytes() }
        val entries = ZipReader.list(zipBytes)
        if (entries.isEmpty()) throw IllegalArgumentException("压缩包是空的或读不了")

        val texts = LinkedHashMap<String, ByteArray>()
        val names = ArrayList<String>()
        // Set when a chart file (json / pec) was skipped for being too large.
        var hasPec = false
        for (e in entries) {
            val clean = cleanName(e.name)
            if (clean.isEmpty()) continue
            names += clean
            val ext = clean.substringAfterLast('.', "").lowercase()
            if (ext in TEXT_EXTS) {
                // json and pec files get the 64 MB cap and other text files get 2 MB, so a 3 MB
                // yml is dropped silently while a 70 MB json sets hasPec.
                val limit = if (ext == "json" || ext == "pec") MAX_JSON else MAX_TEXT
                val data = ZipReader.bytes(zipBytes, e)
                if (data != null && data.size <= limit) texts[clean] = data
                else if (ext == "json" || ext == "pec") hasPec = true
            }
        }

        val info = texts.entries.firstOrNull { baseName(it.key).equals("info.txt", true) }
            ?.let { runCatching { parseInfoTxt(decodeText(it.value)) }.getOrDefault(emptyMap()) }
            ?: emptyMap()

        val chartName = pickChartName(texts, info["Chart"])
        if (chartName == null) {
            // Sniffing by content comes before the .pec extension check, so PEC text under any
            // text extension is accepted. The first match in archive order wins.
            val sniffed = texts.entries.firstOrNull { looksLikePec(it.value) }
            if (sniffed != null) return importPec(sniffed.value, names, info, warnings, zipBytes, entries, saveAsset)
            val pecName = names.firstOrNull { it.substringAfterLast('.', "").equals("pec", true) }
            val pecRaw = pecName?.let { texts[it] }
            if (pecRaw != null) return importPec(pecRaw, names, info, warnings, zipBytes, entries, saveAsset)
            throw IllegalArgumentException(
                if (hasPec) "谱面 JSON 太大（超过 ${MAX_JSON / (1024 * 1024)}MB），暂时读不了"
                else "压缩包里没有找到谱面 JSON"
            )
        }
        val rawChart = texts[chartName] ?: throw IllegalArgumentException("压缩包里没有找到谱面 JSON")

        val extra = texts.entries.firstOrNull { baseName(it.key).equals("extra.json", true) }?.value
        // Clearing the map drops the other decoded texts before conversion, while rawChart and
        // extra are still held.
        texts.clear()
        return importFromDocument(rawChart, names, info, warnings, zipBytes, entries, saveAsset, extra)
    }

}
