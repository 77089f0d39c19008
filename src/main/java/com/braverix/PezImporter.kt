/*
 * Reads the whole chart archive into memory and keeps its text entries, within a size cap, keyed
 * by cleaned name in archive order. A parsed info.txt can name the chart file that pickChartName
 * should choose. If no chart is chosen, the code falls back to PEC data. Otherwise the raw chart,
 * the archive bytes, the entry list, saveAsset and any extra.json go to importFromDocument.
 */
package com.braverix

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** 外部格式导入：谱面压缩包（谱面 JSON / PEC / extra.json）。抛 IllegalArgumentException 带中文提示。 */
object PezImporter {

    private const val HOLD_EASE = -1
    private const val HOLD_GAP_MS = 1.0
    private const val MAX_HLINES = 96
    private const val MAX_JSON = 64L * 1024 * 1024
    private const val MAX_KEYFRAMES = 3000
    private const val MAX_TEXT = 2L * 1024 * 1024
    private const val PGR_SPEED_SCALE = 4.5

    /**
     * Lowercase extension sets handed to pickEntry when choosing the audio and image entries.
     */
    val AUDIO_EXTS = setOf("mp3", "ogg", "wav", "flac", "aac", "m4a")
    val IMAGE_EXTS = setOf("png", "jpg", "jpeg", "bmp", "gif", "webp", "avif")
    private val TEXT_EXTS = setOf("json", "txt", "yml", "yaml", "csv", "pec")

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
        var chartTooLarge = false
        for (e in entries) {
            val clean = cleanName(e.name)
            if (clean.isEmpty()) continue
            names += clean
            val ext = clean.substringAfterLast('.', "").lowercase()
            if (ext in TEXT_EXTS) {
                // json and pec files get the 64 MB cap and other text files get 2 MB, so a 3 MB
                // yml is dropped silently while a 70 MB json sets chartTooLarge.
                val limit = if (ext == "json" || ext == "pec") MAX_JSON else MAX_TEXT
                val data = ZipReader.bytes(zipBytes, e)
                if (data != null && data.size <= limit) texts[clean] = data
                else if (ext == "json" || ext == "pec") chartTooLarge = true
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
                if (chartTooLarge) "谱面 JSON 太大（超过 ${MAX_JSON / (1024 * 1024)}MB），暂时读不了"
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

    /** 谱面 JSON 入口：没有 BPMList 的按官谱（PGR）导入；有 BPMList 的按 PezExporter 写出的格式导入。 */
    private fun importFromDocument(
        raw: ByteArray, names: List<String>, info: Map<String, String>, warnings: MutableList<String>,
        zipBytes: ByteArray, entries: List<ZipReader.Entry>, saveAsset: (String, InputStream) -> Boolean,
        extra: ByteArray? = null,
    ): ImportedChart {
        val doc = runCatching { JSONObject(decodeText(raw)) }.getOrNull()
            ?: throw IllegalArgumentException("谱面 JSON 解析失败")
        if (!doc.has("BPMList")) return importPgr(doc, names, info, warnings, zipBytes, entries, saveAsset)
        val meta = doc.optJSONObject("META") ?: JSONObject()
        // META.offset（毫秒）是导出时从音符时间里扣掉的偏移，读回时加回去。
        val offsetSec = meta.optDouble("offset", 0.0).let { if (it.isFinite()) it / 1000.0 else 0.0 }
        // BPMList → (起始拍, BPM)，按拍排序；没有可用项时取 120。
        val bpmItems = ArrayList<Pair<Double, Double>>()
        val bpmArr = doc.optJSONArray("BPMList") ?: JSONArray()
        for (i in 0 until bpmArr.length()) {
            val ev = bpmArr.optJSONObject(i) ?: continue
            val b = ev.optDouble("bpm", Double.NaN)
            if (b.isFinite() && b > 0) bpmItems += (ev.optJSONArray("startTime")?.let { tripleBeats(it) } ?: 0.0) to b
        }
        if (bpmItems.isEmpty()) bpmItems += 0.0 to 120.0
        bpmItems.sortBy { it.first }
        val bpmMap = BpmMap(bpmItems)

        val lineList = doc.optJSONArray("judgeLineList") ?: throw IllegalArgumentException("谱面缺少 judgeLineList")
        if (lineList.length() == 0) throw IllegalArgumentException("谱面里没有判定线")
        val imported = ArrayList<ImportedLine>()
        // 音符的起始拍、分母与位置，供 inferHLines / inferVLines 推断网格；textures 是要从包里存出的线纹理。
        val rows = ArrayList<Double>(); val denoms = ArrayList<Int>(); val xs = ArrayList<Double>()
        val textures = HashSet<String>()
        for (li in 0 until lineList.length()) {
            // 线号即在 judgeLineList 里的下标（father 按下标指向父线）。
            val pl = parseLine(lineList.optJSONObject(li) ?: continue, bpmMap, offsetSec)
            val pr = buildPose(pl, offsetSec, warnings)
            val notes = pl.rawNotes.map { r ->
                rows += r.startBeats; denoms += r.startDenom; xs += r.positionX / 675.0
                val s = Math.round(((r.startSec + offsetSec) * 1000.0).coerceAtLeast(0.0))
                // 只有 hold（type 2）有长度；positionX 按 675 还原，alpha 按 255 还原。
                val e = if (r.type == 2) Math.round((r.endSec + offsetSec) * 1000.0).coerceAtLeast(s) else s
                RecordedNote(r.type, s, e, (r.positionX / 675.0).toFloat(), passOf(r.type), li, r.above, r.fake,
                    r.speed, r.yOffset.toFloat(), (r.alpha / 255.0).toFloat(), r.size, r.visibleTime.toFloat(),
                    r.judgeArea, r.tint, r.tintHit, r.hitsound)
            }.sortedBy { it.startMs }
            if (pl.texture.isNotEmpty()) textures += pl.texture
            imported += ImportedLine(li, pl.name, pr.pct, pr.moveX, pr.moveY, pr.rotate, pr.speed, pr.alpha, pr.keyframes,
                notes, pl.father, pl.rotWithFather, pl.ctrlY, pl.ctrlPos, pl.ctrlSize, pl.ctrlAlpha, pl.incline,
                pl.texture, pl.zOrder, pl.lineText, pl.textEvents, pr.scaleX, pr.scaleY, pl.colorEvents, pl.cover)
        }
        if (imported.all { it.notes.isEmpty() }) throw IllegalArgumentException("谱面里没有音符")
        if (bpmItems.size > 1) warnings.add("谱面包含 ${bpmItems.size - 1} 次 BPM 变化（${bpmItems.joinToString(" → ") { trimNum(it.second) }}）")

        // BPM 段：起始拍换成毫秒（与音符一样加上偏移），首段从 0 开始。
        val bpm0 = bpmItems[0].second
        val bpmSegs = BpmTimeline.normalize(bpmItems.mapIndexed { i, (beat, b) ->
            BpmSegment(if (i == 0) 0L else Math.round((bpmMap.seconds(beat) + offsetSec) * 1000.0).coerceAtLeast(1L), b)
        }, bpm0)

        // 素材提取：音乐、曲绘与线纹理（纹理按文件名存，与 ImportedLine.texture 对应）。
        val audioName = pickEntry(names, info["Song"] ?: info["Music"] ?: meta.optString("song"), AUDIO_EXTS)
        val imageName = pickEntry(names, info["Picture"] ?: info["Image"] ?: meta.optString("background"), IMAGE_EXTS)
        val want = setOfNotNull(audioName, imageName)
        runCatching {
            for (sub in entries) {
                val key = cleanName(sub.name)
                val tex = baseName(key).takeIf { it in textures }
                if (key !in want && tex == null) continue
                val data = ZipReader.bytes(zipBytes, sub) ?: continue
                saveAsset(tex ?: key, ByteArrayInputStream(data))
            }
        }.exceptionOrNull()?.let { warnings.add("素材提取失败：${it.message}") }

        val noiseList = NoiseArea.parseAllAuto(doc.optJSONArray("blockAreaList"), bpmItems, warnings)
        if (noiseList.isNotEmpty()) warnings.add("已识别噪域 ${noiseList.size} 块（可在右侧「噪域」页签里编辑）")
        val videos = parseExtraVideos(extra, warnings, zipBytes, entries, saveAsset)
        val effects = parseExtraEffects(extra)
        if (effects.isNotEmpty()) saveEffectShaders(effects, zipBytes, entries, saveAsset, warnings)

        // 谱面信息先取 META，缺了再取 info.txt；主线取音符最多的一条。
        val main = imported.maxBy { it.notes.size }
        return ImportedChart(
            meta.optString("name").ifBlank { info["Name"]?.takeIf { it.isNotBlank() } ?: "导入的谱面" },
            meta.optString("composer").ifBlank { info["Composer"] ?: info["Artist"] ?: "" },
            meta.optString("charter").ifBlank { info["Charter"] ?: info["Designer"] ?: "" },
            meta.optString("level").ifBlank { info["Level"] ?: "" },
            bpm = bpm0,
            bpmChanges = bpmItems.size - 1,
            speed = main.speed.toDouble(),
            linePosPct = main.posPct.coerceIn(0, 100),
            lineMoveX = main.moveX, lineMoveY = main.moveY, lineRotate = main.rotate,
            lines = imported,
            hLines = inferHLines(rows, denoms, warnings),
            vLines = inferVLines(xs, warnings),
            musicName = audioName, imageName = imageName,
            warnings = warnings, bpmSegments = bpmSegs, noiseAreas = noiseList,
            videos = videos, extraEffects = effects,
        )
    }


/*
 * Pulls effects, video backgrounds and speed events out of chart JSON and a zip archive for an
 * importer. The extra JSON bytes are parsed separately by the effect and video readers, and a
 * parse failure gives an empty result instead of throwing. Matching zip entries are read as bytes
 * and handed to a caller-supplied saveAsset callback, and the outcome is reported through a shared
 * warnings list. Speed events become PgrSeg pieces sorted by start time, which segPts and stepPts
 * flatten into (time, value) point lists.
 */
    /** 读取 extra 里的 effects 数组，原样返回其 JSON 文本；解析失败、缺失或为空时返回空串。 */
    private fun parseExtraEffects(extra: ByteArray?): String {
        if (extra == null || extra.isEmpty()) return ""
        // runCatching turns malformed JSON into "", so a bad extra never aborts the import.
        val root = runCatching { JSONObject(decodeText(extra)) }.getOrNull() ?: return ""
        val arr = root.optJSONArray("effects") ?: return ""
        // An empty array is treated like a missing one, so callers only need to test for "".
        return if (arr.length() == 0) "" else arr.toString()
    }

    /** 把 effects 引用的自定义 shader 文件从压缩包存为资源；按完整路径找不到时按文件名找。 */
    private fun saveEffectShaders(
        effectsJson: String, zipBytes: ByteArray, entries: List<ZipReader.Entry>,
        saveAsset: (String, InputStream) -> Boolean, warnings: MutableList<String>,
    ) {
        val shaderPaths = PezEffects.shaderPaths(effectsJson)
        if (shaderPaths.isEmpty()) return
        var saved = 0
        for (zipPath in shaderPaths) {
            val safe = PezEffects.safeEntry(zipPath)
            // The exact match compares names after turning backslashes into slashes and dropping
            // leading slashes. The fallback compares only the last path component, so "a/x.glsl"
            // can match an entry "b/x.glsl". On duplicates the first entry wins.
            val entry = entries.firstOrNull { it.name.replace('\\', '/').trimStart('/') == safe }
                ?: entries.firstOrNull { it.name.replace('\\', '/').substringAfterLast('/') == safe.substringAfterLast('/') }
                ?: continue
            val shader = ZipReader.bytes(zipBytes, entry) ?: continue
            // saved counts only callbacks that return true, so found entries that fail to save
            // still lead to the "not found" warning.
            if (saveAsset(PezEffects.assetName(zipPath), ByteArrayInputStream(shader))) saved++
        }
        if (saved > 0) warnings.add("已保留 $saved 个异象自定义 shader 文件")
        else warnings.add("异象引用了自定义 shader，但压缩包里没找到文件；导出时可能缺 shader")
    }

    /** extra.videos → [VideoBg] 列表。视频时间（拍）按 bpm 表换算成毫秒；引用到的视频文件从压缩包存为资源。 */
    private fun parseExtraVideos(
        extra: ByteArray?, warnings: MutableList<String>,
        zipBytes: ByteArray, entries: List<ZipReader.Entry>, saveAsset: (String, InputStream) -> Boolean,
    ): List<VideoBg> {
        if (extra == null || extra.isEmpty()) return emptyList()
        val root = runCatching { JSONObject(decodeText(extra)) }.getOrNull() ?: return emptyList()
        val arr = root.optJSONArray("videos") ?: return emptyList()
        if (arr.length() == 0) return emptyList()

        // bpm 事件表（起始拍, bpm），用来把视频的拍数换算成秒。
        val events = ArrayList<Pair<Double, Double>>()
        val bpmField = root.opt("bpm")
        when (bpmField) {
            is Number -> events.add(0.0 to bpmField.toDouble())
            is JSONArray -> for (i in 0 until bpmField.length()) {
                val ev = bpmField.optJSONObject(i) ?: continue
                val bpm = ev.optDouble("bpm", 120.0)
                if (!bpm.isFinite() || bpm <= 0) continue
                // An event without a time array starts at beat 0.0.
                events.add((ev.optJSONArray("time")?.let { tripleBeats(it) } ?: 0.0) to bpm)
            }
            else -> Unit
        }
        // Falls back to 120 bpm when bpm is absent or every event was skipped as invalid.
        if (events.isEmpty()) events.add(0.0 to 120.0)
        // sortBy is stable, so events with equal start beats keep their input order.
        if (events.size > 1) events.sortBy { it.first }
        val bpmMap = BpmMap(events)

        val out = ArrayList<VideoBg>()
        val wantPaths = HashSet<String>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val rawPath = obj.optString("path", "")
            if (rawPath.isBlank()) continue
            val key = cleanName(rawPath)
            if (key.isEmpty()) continue
            val beats = obj.optJSONArray("time")?.let { tripleBeats(it) } ?: 0.0
            // Seconds are converted to rounded milliseconds and negatives are clamped to 0. For
            // example, 1.2345 s becomes 1235 ms.
            val startMs = Math.round(bpmMap.seconds(beats) * 1000.0).coerceAtLeast(0L)
            val scale = VideoBg.scaleFromKey(obj.optString("scale", "cropCenter"))
            // Values outside [0,1] are clamped. For example, an alpha of 1.5 becomes 1.
            val alpha = animValue(obj.opt("alpha"), 1f).coerceIn(0f, 1f)
            val dim = animValue(obj.opt("dim"), 0f).coerceIn(0f, 1f)
            out.add(VideoBg(key, startMs, scale, alpha, dim))
            wantPaths.add(key)
        }
        if (out.isEmpty()) return out

        // A failure anywhere in extraction is caught once. The parsed videos are still returned,
        // and a warning is added.
        runCatching {
            for (entry in entries) {
                // Entry names are cleaned the same way as the video paths, so only referenced
                // files are saved. The saveAsset result is ignored here.
                val key = cleanName(entry.name)
                if (key !in wantPaths) continue
                val data = ZipReader.bytes(zipBytes, entry) ?: continue
                saveAsset(key, ByteArrayInputStream(data))
            }
        }.onFailure { warnings.add("视频提取失败：${it.message}") }
        // This summary is added even when extraction failed.
        warnings.add("已识别视频背景 ${out.size} 段（右侧「视频」页签可编辑）")
        return out
    }

    /** PEZ 视频动画值（alpha/dim）：可能是常量数字，也可能是关键帧数组——取末段 end。 */
    private fun animValue(node: Any?, def: Float): Float = when (node) {
        is Number -> node.toFloat()
        is JSONArray -> node.optJSONObject(node.length() - 1)?.optDouble("end", def.toDouble())?.toFloat() ?: def
        else -> def
    }

    /** 各段首尾点；相邻段在同一时刻的重复点合并。 */
    private fun segPts(segs: List<PgrSeg>): List<Pair<Double, Double>> {
        if (segs.isEmpty()) return emptyList()
        val out = ArrayList<Pair<Double, Double>>(segs.size + 1)
        // out is seeded with the first start point, so the condition in the check below always
        // holds.
        out.add(segs[0].t0 to segs[0].v0)
        for (sg in segs) {
            // A segment that starts at the last point's time adds a second point only when its
            // value jumps. Example: (0→1, 2→3) and (1→2, 3→5) give (0,2), (1,3), (2,5).
            if (out.isNotEmpty() && kotlin.math.abs(out[out.size - 1].first - sg.t0) < 1e-9) {
                if (!(kotlin.math.abs(out[out.size - 1].second - sg.v0) <= 1e-9)) out.add(sg.t0 to sg.v0)
            } else out.add(sg.t0 to sg.v0)
            // When a segment ends at the last point's time (zero length), its end value replaces
            // that point.
            if (kotlin.math.abs(out[out.size - 1].first - sg.t1) < 1e-9) out[out.size - 1] = sg.t1 to sg.v1 else out.add(sg.t1 to sg.v1)
        }
        return out
    }

    /** 速度事件阶跃点：每段 [t0,v0]-[t1,v0]。 */
    private fun stepPts(segs: List<PgrSeg>): List<Pair<Double, Double>> {
        val out = ArrayList<Pair<Double, Double>>(segs.size * 2)
        // Each segment holds v0 across its span. For example, (0,2,4.5) gives (0,4.5) and (2,4.5).
        for (sg in segs) { out.add(sg.t0 to sg.v0); out.add(sg.t1 to sg.v0) }
        return out
    }

    /** PGR 的 Line.speedEvents：value 是相对倍率，乘以 [PGR_SPEED_SCALE]。
     *  返回的段时间已乘 unit、截到 chartEndSec。没有 speedEvents 则返回空。 */
    private fun pgrSpeedSegs(line: JSONObject, unit: Double, chartEndSec: Double): List<PgrSeg> {
        val arr = line.optJSONArray("speedEvents") ?: return emptyList()
        val segs = ArrayList<PgrSeg>(arr.length())
        for (i in 0 until arr.length()) {
            val ev = arr.optJSONObject(i) ?: continue
            val s = ev.optDouble("startTime", 0.0).let { if (it.isFinite()) it else 0.0 }
            val e = ev.optDouble("endTime", s).let { if (it.isFinite()) it else s }
            // Reversed events are dropped, while zero-length ones are kept.
            if (e < s) continue
            // A negative start is clamped to 0 before scaling. For example, 32 × 0.0625 gives 2.0.
            val t0 = s.coerceAtLeast(0.0) * unit
            if (t0 >= chartEndSec) continue // 起点已超过 chartEndSec：丢
            val rel = ev.optDouble("value", 1.0).let { if (it.isFinite()) it else 1.0 }
            // The relative value is clamped to ±1e6. For example, a value of 2 gives 9.0.
            val v = PGR_SPEED_SCALE * rel.coerceIn(-1e6, 1e6)
            // The end is capped at chartEndSec, and v0 equals v1, so each segment is constant.
            segs.add(PgrSeg(t0, minOf(e * unit, chartEndSec), v, v))
        }
        if (segs.size > 1) segs.sortBy { it.t0 }
        // After sorting, the earliest segment is stretched back to time 0.
        if (segs.isNotEmpty() && segs[0].t0 > 1e-9) {
            // 首段起点提前到 0，避免 0 处前段缺失
            val sg = segs[0]; segs[0] = PgrSeg(0.0, sg.t1, sg.v0, sg.v1)
        }
        return segs
    }

/*
 * Converts a PGR-format chart JSON into an ImportedChart. importPgr makes two passes over
 * judgeLineList. The first finds the latest note time, which caps every event time. The second
 * turns each line's move, rotate, disappear and speed events into second-based segments and hands
 * them to buildPose, then converts that line's notes into RecordedNote values in absolute
 * milliseconds. Afterwards it picks the chart BPM, extracts the audio and image entries through
 * saveAsset, parses noise areas, and takes chart-level fields from the line with the most notes.
 * Warnings accumulate in the caller's list, which is also returned inside the chart.
 */
/**
 * 官方谱面（PGR 格式 JSON）导入器。
 */
    /**
     * Throws IllegalArgumentException when judgeLineList is missing or empty, or when no line
     * yields any note.
     */
    private fun importPgr(
        doc: JSONObject,
        names: List<String>,
        info: Map<String, String>,
        warnings: MutableList<String>,
        zipBytes: ByteArray,
        entries: List<ZipReader.Entry>,
        saveAsset: (String, InputStream) -> Boolean,
    ): ImportedChart {
        val lineList = doc.optJSONArray("judgeLineList")
            ?: throw IllegalArgumentException("谱面缺少 judgeLineList")
        if (lineList.length() == 0) throw IllegalArgumentException("谱面里没有判定线")

        // Reads "formatVersion" first, then the lowercase spelling, defaulting to 3. Any value
        // other than 1 is parsed by the version-3 branch below.
        val formatVersion = doc.optInt("formatVersion", doc.optInt("formatversion", 3))
        if (formatVersion != 1 && formatVersion != 3) {
            warnings.add("官谱 formatVersion = $formatVersion（只认 1 / 3），按 3 解析")
        }
        // A non-finite offset becomes 0 so it cannot poison every note time.
        val chartOffsetSec = doc.optDouble("offset", 0.0).let { if (it.isFinite()) it else 0.0 }

        // 第一遍：按各线 BPM（秒 = 拍 * 1.875 / BPM）求最后一个音符的时间。
        var chartEnd = 0.0
        // First pass: non-object lines and notes without a finite time are skipped. Each line uses
        // its own BPM, with 120 as the fallback for a missing or non-positive value. Example: time
        // 64 at 120 BPM gives 64 * 1.875 / 120 = 1.0 s.
        for (i in 0 until lineList.length()) {
            val lo = lineList.optJSONObject(i) ?: continue
            val bpmP = lo.optDouble("bpm", 120.0).let { if (it.isFinite() && it > 0) it else 120.0 }
            val factorP = 1.875 / bpmP
            for (key in listOf("notesAbove", "notesBelow")) {
                val arr = lo.optJSONArray(key) ?: continue
                for (j in 0 until arr.length()) {
                    val n = arr.optJSONObject(j) ?: continue
                    val beat = n.optDouble("time", Double.NaN); if (!beat.isFinite()) continue
                    val sec = beat * factorP
                    if (sec > chartEnd) chartEnd = sec
                }
            }

        }
        // Example: a last note at 10 s caps events at 11 s.
        val chartEndSec = if (chartEnd > 0.0) chartEnd + 1.0 else Double.POSITIVE_INFINITY  // 事件时间上限：末个音符后 1 秒；无音符时不设上限

        // 第二遍：逐线解析轨迹 + 音符 → ImportedLine。
        val imported = ArrayList<ImportedLine>()
        // These three lists grow in step, one entry per accepted note, and feed inferHLines and
        // inferVLines at the end.
        val spawnRows = ArrayList<Double>()
        val spawnDenoms = ArrayList<Int>()
        val spawnXs = ArrayList<Double>()
        val bpmPerLine = ArrayList<Double>()
        var totalNotes = 0
        var emptyLines = 0
        var belowNotes = 0
        var unknownNoteSkipped = 0

        for (li in 0 until lineList.length()) {
            val lo = lineList.optJSONObject(li) ?: continue
            val bpmL = lo.optDouble("bpm", 120.0).let { if (it.isFinite() && it > 0) it else 120.0 }
            bpmPerLine += bpmL
            val f = 1.875 / bpmL

            // ---- 移动事件 → X / Y 段（秒）。
            val moveXSegs: List<PgrSeg>
            val moveYSegs: List<PgrSeg>
            // Example packed value 123456: X = floor(123.456) = 123, giving 123/440 - 1; the
            // remainder 456 gives Y = 456/260 - 1.
            if (formatVersion == 1) {
                // formatVersion 1：X、Y 编在同一个值里（千位以上为 X，余数为 Y）。
                val mx = importPgrPlainSegs(lo, f, chartEndSec, "judgeLineMoveEvents")
                moveXSegs = mx.map { g -> PgrSeg(g.t0, g.t1,
                    floor(g.v0 / 1000.0) / 440.0 - 1.0, floor(g.v1 / 1000.0) / 440.0 - 1.0) }
                moveYSegs = mx.map { g -> PgrSeg(g.t0, g.t1,
                    (g.v0 - floor(g.v0 / 1000.0) * 1000.0) / 260.0 - 1.0,
                    (g.v1 - floor(g.v1 / 1000.0) * 1000.0) / 260.0 - 1.0) }
            } else {
                // Version 3 stores X in start/end and Y in start2/end2. Both are mapped from 0..1
                // onto -1..1, so 0.75 becomes 0.5.
                val mArr = lo.optJSONArray("judgeLineMoveEvents") ?: JSONArray()
                val mxL = ArrayList<PgrSeg>(mArr.length())
                val myL = ArrayList<PgrSeg>(mArr.length())
                for (mi in 0 until mArr.length()) {
                    val ev = mArr.optJSONObject(mi) ?: continue
                    val t0rawMv = ev.optDouble("startTime", 0.0).let { if (it.isFinite()) it else 0.0 }
                    val t1rawMv = ev.optDouble("endTime", t0rawMv).let { if (it.isFinite()) it else t0rawMv }
                    // Events that run backwards are dropped. A negative start is clamped to 0,
                    // events starting at or after the cap are dropped, and ends are clamped to the
                    // cap.
                    if (t1rawMv < t0rawMv) continue
                    val mvt0 = (if (t0rawMv < 0) 0.0 else t0rawMv) * f; if (mvt0 >= chartEndSec) continue
                    val mvt1 = min(t1rawMv * f, chartEndSec)
                    val xe = ev.optDouble("start", 0.0).let { if (it.isFinite()) it else 0.0 }
                    val xf = ev.optDouble("end", xe).let { if (it.isFinite()) it else xe }
                    val yv = ev.optDouble("start2", 0.0).let { if (it.isFinite()) it else 0.0 }
                    val yv1 = ev.optDouble("end2", yv).let { if (it.isFinite()) it else yv }
                    mxL.add(PgrSeg(mvt0, mvt1, xe * 2.0 - 1.0, xf * 2.0 - 1.0))
                    myL.add(PgrSeg(mvt0, mvt1, yv * 2.0 - 1.0, yv1 * 2.0 - 1.0))
                }
                // Restores time order, since events are kept in file order above.
                if (mxL.size > 1) mxL.sortBy { it.t0 }
                if (myL.size > 1) myL.sortBy { it.t0 }
                moveXSegs = mxL; moveYSegs = myL
            }
            val rotateSegs = importPgrPlainSegs(lo, f, chartEndSec, "judgeLineRotateEvents")
            val alphaSegs = importPgrPlainSegs(lo, f, chartEndSec, "judgeLineDisappearEvents")
            // 速度事件段
            val speedSegs = pgrSpeedSegs(lo, f, chartEndSec)

            val moveXPts = segPts(moveXSegs)
            val moveYPts = segPts(moveYSegs)
            val rotatePts = segPts(rotateSegs)
            // 透明度若超过 1.5 视为 0..255 取值，换算到 0..1
            val alphaMax = alphaSegs.maxOfOrNull { max(abs(it.v0), abs(it.v1)) } ?: 1.0
            val alphaDiv = if (alphaMax > 1.5) 255.0 else 1.0
            val alphaPts = segPts(alphaSegs).map { (bt, v) -> bt to v / alphaDiv }
            val speedPts = stepPts(speedSegs)  // 速度按阶梯取点

            // 只带 PGR 轨迹点的 ParsedLine，交给 buildPose 生成姿态与关键帧。
            val pl = ParsedLine("线${li + 1}", "", "", LayerAnim(emptyList()), LayerAnim(emptyList()),
                LayerAnim(emptyList()), LayerAnim(emptyList()), LayerAnim(emptyList()),
                emptyList(), -1, false, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
                pgrX = moveXPts, pgrY = moveYPts, pgrRot = rotatePts, pgrAlpha = alphaPts,
                pgrSpeed = speedPts, pgrBpm = bpmL)
            val pr = buildPose(pl, chartOffsetSec, warnings)
            val posPct = pr.pct; val moveX = pr.moveX; val moveY = pr.moveY
            val rotate = pr.rotate; val vSpeed = pr.speed; val alpha = pr.alpha; val baked = pr.keyframes

            val notes = ArrayList<RecordedNote>()
            for ((sideIsAbove, key) in listOf(true to "notesAbove", false to "notesBelow")) {
                val arr = lo.optJSONArray(key) ?: continue
                for (j in 0 until arr.length()) {
                    val n = arr.optJSONObject(j) ?: continue
                    val typeCode = n.optInt("type", 1)
                    // Types outside 1..4 and notes without a finite time are counted as skipped
                    // instead of failing the import.
                    if (typeCode !in 1..4) { unknownNoteSkipped++; continue }
                    val beat = n.optDouble("time", Double.NaN)
                    if (!beat.isFinite()) { unknownNoteSkipped++; continue }

                    // PGR 类型 1/2/3/4 → 内部 kind 1/4/2/3
                    val kind = when (typeCode) { 1 -> 1; 2 -> 4; 3 -> 2; else -> 3 }
                    val holdBeats = n.optDouble("holdTime", 0.0).let { if (it.isFinite()) it else 0.0 }
                    val startSec = beat * f                       // 拍 → 秒
                    // Only holds (kind 2) get a length; every other kind ends where it starts.
                    val endSec = if (kind == 2) startSec + holdBeats * f else startSec
                    // Example: positionX 4 gives 0.45. The value is clamped to -1..1 where it is
                    // stored.
                    val mvOff = (n.optDouble("positionX", 0.0).let { if (it.isFinite()) it else 0.0 }) * 0.1125
                    // NaN becomes 1 and infinity becomes 50. Holds always use 1.0, and the later
                    // clamp turns negative speeds into 0.
                    val spd = n.optDouble("speed", 1.0).let { if (it.isNaN()) 1.0 else if (it.isInfinite()) 50.0 else it }
                    val speed = if (kind == 2) 1.0 else spd

                    // The chart offset is added before rounding. The start is clamped to 0, and
                    // the end is never earlier than the unclamped start.
                    val sMs = (startSec + chartOffsetSec) * 1000.0
                    val eMs = (endSec + chartOffsetSec) * 1000.0
                    val endMs = if (eMs < sMs) sMs else eMs

                    notes += RecordedNote(
                        kind,
                        Math.round(if (sMs < 0) 0.0 else sMs),
                        Math.round(endMs),
                        mvOff.coerceIn(-1.0, 1.0).toFloat(),
                        passOf(kind),
                        li, sideIsAbove, false,
                        speed.coerceIn(0.0, 1_000_000.0).toFloat(),
                        alpha = 1f, visibleTime = 999999f,
                    )
                    if (!sideIsAbove) belowNotes++
                    spawnRows += beat; spawnDenoms += 32; spawnXs += mvOff.coerceIn(-1.0, 1.0)
                }
            }
            totalNotes += notes.size
            if (notes.isEmpty()) emptyLines++
            notes.sortBy { it.startMs }
            imported += ImportedLine(li, pl.name, posPct, moveX, moveY, rotate, vSpeed, alpha, baked, notes)
        }

        // The no-notes check runs first, so a chart whose lines are all non-objects reports
        // missing notes.
        if (totalNotes == 0) throw IllegalArgumentException("谱面里没有音符")
        if (imported.isEmpty()) throw IllegalArgumentException("谱面里没有可用的判定线")
        if (emptyLines > 0) warnings.add("有 $emptyLines 条判定线没有音符（表演用的装饰线），已按原样保留")
        if (belowNotes > 0) warnings.add("已识别 $belowNotes 个从下方落下的音符（notesBelow）")
        if (unknownNoteSkipped > 0) warnings.add("已跳过 $unknownNoteSkipped 个无法识别的音符")

        // 谱面级 BPM 取各线 BPM 中最小的正值。
        val uniqueL = bpmPerLine.toSet(); val distinctBL = uniqueL.size
        // Picks the smallest positive line BPM. Example: lines at 150, 120 and 180 give 120,
        // written as a single segment starting at 0.
        val chartBpm = bpmPerLine.filter { it > 0.0 }.sorted().firstOrNull() ?: 120.0
        val bpmSegs = ArrayList<BpmSegment>(); bpmSegs += BpmSegment(0L, chartBpm)
        val bpmLNorm = BpmTimeline.normalize(bpmSegs, chartBpm)
        if (distinctBL > 1) warnings.add("官谱每条判定线各有自己的 BPM（共 $distinctBL 种）：音符时间已按各自 BPM 换算成绝对毫秒，导出 RPE 时按首个 BPM 写 BPMList")

        // 素材提取：把选中的音频/图片从包里存出来。
        val audioName = pickEntry(names, info["Song"] ?: info["Music"], AUDIO_EXTS)
        val imageName = pickEntry(names, info["Picture"] ?: info["Image"], IMAGE_EXTS)
        if (audioName != null || imageName != null) {
            val want = setOfNotNull(audioName, imageName)
            // The first exception stops extraction of any remaining entries and becomes a single
            // warning. The Boolean returned by saveAsset is ignored.
            runCatching {
                for (sub in entries) {
                    val key = cleanName(sub.name)
                    if (key in want) {
                        val data = ZipReader.bytes(zipBytes, sub)
                        if (data != null) saveAsset(key, ByteArrayInputStream(data))
                    }
                }
            }.exceptionOrNull()?.let { warnings.add("素材提取失败：${it.message}") }
        }

        // 噪域：blockAreaList → NoiseArea。
        val noiseList = NoiseArea.parseAllAuto(doc.optJSONArray("blockAreaList"), listOf(0.0 to chartBpm), warnings)
        if (noiseList.isNotEmpty()) {
            warnings.add("已识别噪域 ${noiseList.size} 块（可在右侧「噪域」页签里编辑）")
        }

        // 取音符最多的一条线当主线，给谱面级字段用。
        val main = imported.maxBy { it.notes.size }
        val chartName = info["Name"]?.takeIf { it.isNotBlank() } ?: "导入的官谱"
        val composer = info["Composer"] ?: info["Artist"] ?: ""
        val charter = info["Charter"] ?: info["Designer"] ?: ""
        val difficulty = info["Level"] ?: ""

        // linePosPct is clamped into 0..100.
        return ImportedChart(
            chartName, composer, charter, difficulty,
            bpm = chartBpm,
            bpmChanges = bpmLNorm.size - 1,
            speed = main.speed.toDouble(),
            linePosPct = main.posPct.coerceIn(0, 100),
            lineMoveX = main.moveX, lineMoveY = main.moveY, lineRotate = main.rotate,
            lines = imported,
            hLines = inferHLines(spawnRows, spawnDenoms, warnings),
            vLines = inferVLines(spawnXs, warnings),
            musicName = audioName, imageName = imageName,
            warnings = warnings, bpmSegments = bpmLNorm, noiseAreas = noiseList,
        )
    }

/*
 * Turns one line object of a chart JSON into a ParsedLine. Event layers become per-channel lists
 * of Anim, which LayerAnim sums. The control arrays, the extended incline, text, color and scale
 * events, and the notes are read alongside them. Beat triples pass through tripleBeats and
 * bpm.seconds: event times then get offsetSec added and are rounded to milliseconds, while note
 * times stay in unrounded seconds without the offset. Entries that are not objects or lack a
 * startTime are skipped, and non-finite numbers fall back to per-field defaults.
 */
    /**
     * Linear segment from ([t0], [v0]) to ([t1], [v1]); held at [v0] before and at [v1] after.
     * 一段线性插值：t0→t1 之间 v0→v1。
     */
    class PgrSeg(val t0: Double, val t1: Double, val v0: Double, val v1: Double) {
        /**
         * Example: t0=1, t1=3, v0=0, v1=10 at t=2 gives u=0.5 and a value of 5.0. When t0 equals
         * t1, a t equal to both returns v0 because the first check wins.
         */
        fun at(t: Double): Double {
            if (t <= t0) return v0
            if (t >= t1) return v1
            val d = t1 - t0
            // Reached only when t lies strictly between t0 and t1. A near-zero span returns the
            // end value instead of dividing by a tiny d.
            if (d <= 1e-9) return v1
            val u = (t - t0) / d
            return v0 + (v1 - v0) * u
        }
    }

    /** Reads `start`/`end` segments under [key], scaling times by [sBeat] and clipping them at [limit]. */
    private fun importPgrPlainSegs(
        obj: JSONObject,
        sBeat: Double,
        limit: Double,
        key: String,
    ): List<PgrSeg> {
        // A missing array gives an empty list rather than an error.
        val arr = obj.optJSONArray(key) ?: return emptyList()
        val out = ArrayList<PgrSeg>(arr.length())
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val tstRaw = e.optDouble("startTime", 0.0).takeIf { it.isFinite() } ?: 0.0
            // endTime defaults to the start time, so an event without one becomes a zero-length
            // segment.
            val tenRaw = e.optDouble("endTime", tstRaw).takeIf { it.isFinite() } ?: tstRaw
            // Reversed segments are dropped. This check uses the raw times, before the start is
            // clamped to zero.
            if (tenRaw < tstRaw) continue
            // Only the start is clamped. A segment from -2 to 4 beats keeps its end at 4.
            val tst = maxOf(0.0, tstRaw)
            val t0 = tst * sBeat
            if (t0 >= limit) continue
            // Example: sBeat=0.5, start 4, end 10, limit 4 gives t0=2 and t1=min(5,4)=4. A segment
            // whose t0 already reaches the limit was skipped above.
            val t1 = minOf(tenRaw * sBeat, limit)
            val v0 = e.optDouble("start", 0.0).takeIf { it.isFinite() } ?: 0.0
            val v1 = e.optDouble("end", v0).takeIf { it.isFinite() } ?: v0
            out.add(PgrSeg(t0, t1, v0, v1))
        }
        // sortBy is stable, so segments with equal starts keep their input order.
        if (out.size > 1) out.sortBy { it.t0 }
        return out
    }

    private fun parseLine(line: JSONObject, bpm: BpmMap, offsetSec: Double): ParsedLine {
        val texture = line.optString("Texture", "")
        // "line.png" maps to an empty name. Any other path keeps only its final part, so
        // "res/a.png" becomes "a.png".
        val texName = when {
            texture == "line.png" -> ""
            else -> texture.substringAfterLast('/')
        }

        // One list per channel. Each event layer adds at most one Anim per channel, and empty
        // Anims are left out.
        val mvXLayers = ArrayList<Anim>()
        val mvYLayers = ArrayList<Anim>()
        val rotLayers = ArrayList<Anim>()
        val spdLayers = ArrayList<Anim>()
        val aLayers = ArrayList<Anim>()
        (line.optJSONArray("eventLayers") ?: JSONArray()).let { layers ->
            for (li in 0 until layers.length()) with(layers.optJSONObject(li) ?: continue) {
                toAnim(bpm, optJSONArray("moveXEvents")).takeIf { !it.isEmpty() }?.let { mvXLayers.add(it) }
                toAnim(bpm, optJSONArray("moveYEvents")).takeIf { !it.isEmpty() }?.let { mvYLayers.add(it) }
                toAnim(bpm, optJSONArray("rotateEvents")).takeIf { !it.isEmpty() }?.let { rotLayers.add(it) }
                toAnim(bpm, optJSONArray("speedEvents")).takeIf { !it.isEmpty() }?.let { spdLayers.add(it) }
                toAnim(bpm, optJSONArray("alphaEvents")).takeIf { !it.isEmpty() }?.let { aLayers.add(it) }
            }
        }

        // Any father below -1 is normalized to -1; other values pass through unchanged.
        val father = line.optInt("father", -1).let { if (it < -1) -1 else it }
        val rotWithFather = line.optBoolean("rotateWithFather", false)

        val yControl = parseCtrl(line, "yControl", "y")
        val posControl = parseCtrl(line, "posControl", "pos")
        val sizeControl = parseCtrl(line, "sizeControl", "size")
        val alphaControl = parseCtrl(line, "alphaControl", "alpha")

        val ext = line.optJSONObject("extended")
        val incline = ArrayList<InclineEvent>()
        ext?.optJSONArray("inclineEvents")?.let { arr ->
            for (i in 0 until arr.length()) {
                val ev = arr.optJSONObject(i) ?: continue
                val st = ev.optJSONArray("startTime") ?: continue
                val et = ev.optJSONArray("endTime") ?: st
                // Example: a start that bpm.seconds maps to 1.5 s, with offsetSec 0.2, gives 1700
                // ms. A missing endTime reuses the start.
                val s = Math.round((bpm.seconds(tripleBeats(st)) + offsetSec) * 1000.0)
                val e = Math.round((bpm.seconds(tripleBeats(et)) + offsetSec) * 1000.0)
                val start = ev.optDouble("start", 0.0).takeIf { it.isFinite() }?.toFloat() ?: 0f
                val end = ev.optDouble("end", 0.0).takeIf { it.isFinite() }?.toFloat() ?: 0f
                // Incline and color events default to easing 1, while text events default to 0.
                val easing = ev.optInt("easingType", 1)
                incline.add(InclineEvent(s, e, start, end, easing))
            }
        }

        // Lines without a texture take the first non-empty text as their display text.
        val attachText = texName.isEmpty() || texName == "line.png"
        var displayText = ""
        val textEvents = ArrayList<TextEvent>()
        ext?.optJSONArray("textEvents")?.let { arr ->
            for (i in 0 until arr.length()) {
                val ev = arr.optJSONObject(i) ?: continue
                var s = ev.optString("start", "")
                // The end text defaults to the start text.
                val e = ev.optString("end", s)
                // Only the first non-empty start string becomes displayText. This runs before the
                // startTime check, so an event later skipped for lacking startTime can still set
                // it.
                if (attachText && displayText.isEmpty() && s.isNotEmpty()) {
                    displayText = s
                    s = displayText
                }
                val st = ev.optJSONArray("startTime") ?: continue
                val et = ev.optJSONArray("endTime") ?: st
                val t1 = Math.round((bpm.seconds(tripleBeats(st)) + offsetSec) * 1000.0)
                val t2 = Math.round((bpm.seconds(tripleBeats(et)) + offsetSec) * 1000.0)
                val easing = ev.optInt("easingType", 0)
                val font = ev.optString("font", "")
                val linkgroup = ev.optInt("linkgroup", 0)
                textEvents.add(TextEvent(t1, t2, s, e, easing, font, linkgroup))
            }
        }

        val colorEvents = ArrayList<ColorEvent>()
        ext?.optJSONArray("colorEvents")?.let { arr ->
            for (i in 0 until arr.length()) {
                val ev = arr.optJSONObject(i) ?: continue
                // parseRgb returns -1 for a missing or short array. Valid packed colors are
                // 0..0xFFFFFF, so a negative value flags absence.
                val c0 = parseRgb(ev, "start")
                if (c0 < 0) continue
                // The end color falls back to the start color.
                val c1 = parseRgb(ev, "end").let { if (it >= 0) it else c0 }
                val st = ev.optJSONArray("startTime") ?: continue
                val et = ev.optJSONArray("endTime") ?: st
                val t1 = Math.round((bpm.seconds(tripleBeats(st)) + offsetSec) * 1000.0)
                val t2 = Math.round((bpm.seconds(tripleBeats(et)) + offsetSec) * 1000.0)
                val easing = ev.optInt("easingType", 1)
                colorEvents.add(ColorEvent(t1, t2, c0, c1, easing))
            }
        }

        val scaleX = toAnim(bpm, ext?.optJSONArray("scaleXEvents"), 1.0)
        val scaleY = toAnim(bpm, ext?.optJSONArray("scaleYEvents"), 1.0)

        // Notes that are not objects or lack a startTime are dropped without error.
        val rawNotes = ArrayList<RawNote>()
        line.optJSONArray("notes")?.let { arr ->
            for (i in 0 until arr.length()) {
                val n = arr.optJSONObject(i) ?: continue
                val st = n.optJSONArray("startTime") ?: continue
                val et = n.optJSONArray("endTime") ?: st
                // Unlike event times, note times are neither shifted by offsetSec nor rounded to
                // milliseconds.
                val t1 = bpm.seconds(tripleBeats(st))
                // A tint takes precedence over color. When neither is present the color stays -1.
                val color = parseRgbOf(n, "tint").let { if (it >= 0) it else parseRgbOf(n, "color") }
                val note = RawNote(
                    type = n.optInt("type", 1),
                    startSec = t1,
                    endSec = bpm.seconds(tripleBeats(et)),
                    startBeats = tripleBeats(st),
                    startDenom = st.optInt(2, 1),
                    above = n.optInt("above", 1) == 1,
                    positionX = n.optDouble("positionX", 0.0).takeIf { it.isFinite() } ?: 0.0,
                    yOffset = n.optDouble("yOffset", 0.0).takeIf { it.isFinite() } ?: 0.0,
                    fake = n.optInt("isFake", 0) != 0,
                    alpha = n.optDouble("alpha", 255.0).takeIf { it.isFinite() } ?: 255.0,
                    size = n.optDouble("size", 1.0).takeIf { it.isFinite() }?.toFloat() ?: 1f,
                    speed = n.optDouble("speed", 1.0).takeIf { it.isFinite() }?.toFloat() ?: 1f,
                    visibleTime = n.optDouble("visibleTime", 999999.0).takeIf { it.isFinite() } ?: 999999.0,
                    judgeArea = n.optDouble("judgeArea", 1.0).takeIf { it.isFinite() }?.toFloat()?.coerceAtLeast(0f) ?: 1f,
                    tint = color,
                    tintHit = parseRgbOf(n, "tintHitEffects"),
                    hitsound = n.optString("hitsound", ""),
                )
                rawNotes.add(note)
            }
        }

        // Missing names and attachUI fall back to empty strings, and attachUI is trimmed of
        // surrounding whitespace.
        val name = line.optString("Name", "")
        val attachUI = line.optString("attachUI", "").trim()

        return ParsedLine(
            name = name,
            texture = texName,
            attachUi = attachUI,
            moveX = LayerAnim(mvXLayers),
            moveY = LayerAnim(mvYLayers),
            rotate = LayerAnim(rotLayers),
            speed = LayerAnim(spdLayers),
            alpha = LayerAnim(aLayers),
            rawNotes = rawNotes,
            father = father,
            rotWithFather = rotWithFather,
            ctrlY = yControl,
            ctrlPos = posControl,
            ctrlSize = sizeControl,
            ctrlAlpha = alphaControl,
            incline = incline,
            lineText = displayText,
            textEvents = textEvents,
            scaleXEv = scaleX,
            scaleYEv = scaleY,
            zOrder = line.optInt("zOrder", 0),
            colorEvents = colorEvents,
            cover = line.optInt("isCover", 1) == 1,
        )
    }

    /**
     * Reads a list of (x, value, easing) points stored under key, with the value read from valKey.
     */
    private fun parseCtrl(line: JSONObject, key: String, valKey: String): List<CtrlEvent> {
        val arr = line.optJSONArray(key) ?: return emptyList()
        val out = ArrayList<CtrlEvent>(arr.length())
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            // A NaN default forces the continue, so points without a finite value are dropped,
            // while a missing x becomes 0.
            val v = e.optDouble(valKey, Double.NaN).takeIf { it.isFinite() } ?: continue
            val x = e.optDouble("x", 0.0).takeIf { it.isFinite() } ?: 0.0
            // Easing defaults to 1, which is the easing the two-point check below tests for.
            out.add(CtrlEvent(x.toFloat(), v.toFloat(), e.optInt("easing", 1)))
        }
        // A two-point linear control starting at 1 is treated as no control.
        if (out.size == 2 && out[0].easing == 1 && kotlin.math.abs(out[0].value - 1f) < 1e-4f)
            return emptyList()
        return out
    }

    /**
     * Packs the first three numbers as 0xRRGGBB. Each number is truncated and then clamped: [300,
     * 128.7, -5] gives r=255, g=128, b=0, which is 0xFF8000. A non-numeric entry ends up as 0.
     */
    private fun parseRgb(obj: JSONObject, key: String): Int {
        val arr = obj.optJSONArray(key) ?: return -1
        if (arr.length() < 3) return -1
        val r = arr.optDouble(0, -1.0).toInt().coerceIn(0, 255)
        val g = arr.optDouble(1, -1.0).toInt().coerceIn(0, 255)
        val b = arr.optDouble(2, -1.0).toInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or b
    }

    /**
     * Same packing as parseRgb. It serves the tint, color and tintHitEffects fields of notes, and
     * -1 again means absent.
     */
    private fun parseRgbOf(obj: JSONObject, key: String): Int {
        val arr = obj.optJSONArray(key) ?: return -1
        if (arr.length() < 3) return -1
        val r = arr.optDouble(0, -1.0).toInt().coerceIn(0, 255)
        val g = arr.optDouble(1, -1.0).toInt().coerceIn(0, 255)
        val b = arr.optDouble(2, -1.0).toInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or b
    }

/*
 * Turns one judgment line's parsed animation into its pose at 0 seconds plus a list of baked
 * keyframes in milliseconds. Anim interpolates eased (time, value) keyframes,
 * LayerAnim adds several Anims together, and ParsedLine carries either these layered channels or
 * the plain PGR (time, value) sequences. buildPose gathers every sample time, drops negative and
 * near-duplicate times, and returns no keyframes when nothing changes. Otherwise it evaluates each
 * channel at each time, shifted by offsetSec, adds a frame 1 ms before each jump, and thins to
 * 3000 points. Both paths append thinning notices to the caller's warnings list.
 */
/**
 * 导入 `.pez` Re:PhiEdit 谱面包。
 *
 * `.pez` 本质是一个 zip（官方可直接改后缀为 .zip 验证），内部至少包含：
 *  - `*.json` 或 `*.pec`：谱面主体（Phigros 4/普通 pec 格式）
 *  - `*.ogg` / `*.mp3`：音乐（本工具只用前者，非 ogg 再转码，见 AudioProcessor）
 *  - 可选的 `*.jpg` / `*.png`：曲绘
 *
 * 本实现**只解析 `.json` 主体**（Re:PhiEdit 扩展格式），不解析 `.pec` / Phigros 4
 * 的二进制 chart 格式。常见真实遇到的包主来源：
 *  - 本工具自家 [PezExporter] 导出的工程（用于"编辑后重新导出"场景）。
 *  - Re:PhiEdit 官网编辑器导出的 `.pez`。
 *
 * 兼容性说明：
 *  - 我们自造的包里有 `.pec` `.txt`等额外文件，但 `getRootChartJson` 只碰 `.json`。
 *  - 官方 zip 包可能只有 `.pec`（Phigros 4 格式），那块逻辑需要另外的二进制解析器，
 *    不在本次范围内；遇到这种情况只报错。
 */
    /**
     * 导入结果。
     * @param chart 成功导入的谱面；`null` 表示失败，看 [error]。
     * @param warnings 非致命警告列表（烘焙裁剪、关键帧精简等）。
     * @param error 错误描述；`chart != null` 时恒为 null。
     */
    data class Result(
        val chart: ImportedChart?,
        val warnings: List<String>,
        val error: String?
    )

    // ===================== 内部数据结构 =====================

    /** 多个事件层叠加：同一时刻各层的值相加。 */
    /**
     * Combines every layer of one channel by adding the layers' values at the same time, so layers
     * stack rather than override each other.
     */
    private class LayerAnim(val layers: List<Anim>) {
        /**
         * This is empty only when there are no layers. A list holding only sample-less Anims
         * counts as non-empty and evaluates to 0.
         */
        val isEmpty: Boolean get() = layers.isEmpty()

        /**
         * With no layers the result is 0.0. Overlapping layers add up, so two layers giving 2.0
         * and -0.5 at t give 1.5.
         */
        fun at(t: Double): Double {
            if (layers.isEmpty()) return 0.0
            var sum = 0.0
            for (anim in layers) sum += anim.at(t)
            return sum
        }

        /**
         * Appends each layer's times to the shared list, in layer order, without sorting or
         * removing duplicates.
         */
        fun collectTimes(out: MutableList<Double>) {
            for (anim in layers) anim.collectTimes(out)
        }
    }

    /**
     * Builds a Pose from the layered channels. The local functions map raw editor values into
     * stored units, and every keyframe is computed by calling them again at the chosen times.
     */
    private fun buildPose(
        line: ParsedLine, offsetSec: Double, warnings: MutableList<String>
    ): Pose {
        // PGR 格式走单独的烘焙路径
        if (line.pgrX != null) return buildPosePgr(line, offsetSec, warnings)
        fun moveX(sec: Double) = line.moveX.at(sec)
        fun moveY(sec: Double) = line.moveY.at(sec)
        fun rotate(sec: Double) = line.rotate.at(sec)
        val hasSpeed = !line.speed.isEmpty
        /**
         * Missing speed, alpha or scale layers default to 1, so a line without those events stays
         * at neutral values.
         */
        fun speed(sec: Double): Float = if (!hasSpeed) 1f else safeSpeed(line.speed.at(sec))
        val hasAlpha = !line.alpha.isEmpty
        /**
         * Alpha is divided by 255. For example, a raw 127.5 becomes 0.5.
         */
        fun alpha(sec: Double): Float = if (!hasAlpha) 1f else (line.alpha.at(sec) / 255.0).toFloat()
        val hasSX = !line.scaleXEv.isEmpty()
        val hasSY = !line.scaleYEv.isEmpty()
        fun scaleX(sec: Double): Float = if (!hasSX) 1f else safeScale(line.scaleXEv.at(sec))
        fun scaleY(sec: Double): Float = if (!hasSY) 1f else safeScale(line.scaleYEv.at(sec))
        /**
         * Example: moveY(0) = 100 gives round(50 - 11.11) = 39.
         */
        val y0Ui = Math.round(50.0 - moveY(0.0) / 9.0).toInt().coerceIn(-2000, 2000)
        /**
         * y subtracts y0Ui / 50. With moveY = 100 and y0Ui = 39, the result is 1 - 0.2222 - 0.78 =
         * -0.0022, so the initial y is close to 0 after the UI offset is taken out.
         */
        fun y(sec: Double): Float = ((1.0 - moveY(sec) / 450.0) - y0Ui / 50.0).toFloat()
        /**
         * Example: moveX = 675 maps to x = 1.0.
         */
        fun x(sec: Double): Float = (moveX(sec) / 675.0).toFloat()
        fun rot(sec: Double): Float = (-rotate(sec)).toFloat()

        /**
         * Adding 0.0 guarantees a keyframe at the start, even when the first event begins later.
         */
        val times = mutableListOf<Double>().apply {
            line.moveX.collectTimes(this); line.moveY.collectTimes(this)
            line.rotate.collectTimes(this); line.speed.collectTimes(this)
            line.alpha.collectTimes(this); line.scaleXEv.collectTimes(this)
            line.scaleYEv.collectTimes(this)
            add(0.0)
            sort()
        }
        val distinct = mutableListOf<Double>()
        /**
         * Negative times are dropped. A time is merged into the previous kept one unless it is
         * more than 1e-6 s later.
         */
        for (t in times) {
            if (t < 0) continue
            if (distinct.isEmpty() || t - distinct.last() > 1e-6) distinct.add(t)
        }
        val x0 = x(0.0); val y0 = y(0.0); val r0 = rot(0.0)
        val sp0 = speed(0.0); val al0 = alpha(0.0)
        val sx0 = scaleX(0.0); val sy0 = scaleY(0.0)
        /**
         * The line counts as static when every channel stays within tolerance of its 0-second
         * value at every distinct time. In that case no keyframes are emitted.
         */
        val isStatic = distinct.size <= 1 || distinct.all { t ->
            kotlin.math.abs(x(t) - x0) < 1e-5 &&
            kotlin.math.abs(y(t) - y0) < 1e-5 &&
            kotlin.math.abs(rot(t) - r0) < 1e-5 &&
            kotlin.math.abs(speed(t) - sp0) < 1e-4 &&
            kotlin.math.abs(alpha(t) - al0) < 1e-4 &&
            kotlin.math.abs(scaleX(t) - sx0) < 1e-4 &&
            kotlin.math.abs(scaleY(t) - sy0) < 1e-4
        }
        if (isStatic) return Pose(y0Ui, x0, y0, r0, sp0, al0, sx0, sy0, emptyList())

        // 转折点过多时均匀抽稀；首尾必保
        /**
         * Thinning keeps index i*(size-1)/2999, using Long multiplication. For size 6000, i = 0
         * maps to 0 and i = 2999 maps to 5999, so the first and last times survive. distinct()
         * removes repeated indices.
         */
        val tpIdx = when {
            distinct.size <= MAX_KEYFRAMES -> distinct.indices.toList()
            else -> {
                warnings += "判定线关键帧过多（${distinct.size} 个），已均匀抽稀到 $MAX_KEYFRAMES 个（保留首尾，动画形状不变）"
                (0 until MAX_KEYFRAMES).map { (it * (distinct.size - 1).toLong() / (MAX_KEYFRAMES - 1)).toInt() }.distinct()
            }
        }
        val kf = mutableListOf<LineKeyframe>()
        var lastKfTime = -1.0 // 上一个关键帧的原始时间（秒）
        for (idx in tpIdx) {
            val t = distinct[idx]
            // 在转折点前 1ms 补一帧，保留跳变前的姿态
            val bt = (t - HOLD_GAP_MS / 1000.0).coerceAtLeast(0.0)
            // The pre-frame at bt = t - 0.001 must lie after the previous keyframe and strictly
            // before t. At t = 0, bt clamps to 0 and is skipped.
            if (bt > lastKfTime + 1e-9 && bt < t - 1e-9) {
                val bxf = x(bt); val byf = y(bt); val brotf = rot(bt)
                val bsp = speed(bt); val bal = alpha(bt); val bsxf = scaleX(bt); val bsyf = scaleY(bt)
                val jumps = kotlin.math.abs(bxf - x(t)) > 1e-5 ||
                                 kotlin.math.abs(byf - y(t)) > 1e-5 ||
                                 kotlin.math.abs(brotf - rot(t)) > 1e-5 ||
                                 kotlin.math.abs(bsp - speed(t)) > 1e-4 ||
                                 kotlin.math.abs(bal - alpha(t)) > 1e-5 ||
                                 kotlin.math.abs(bsxf - scaleX(t)) > 1e-4 ||
                                 kotlin.math.abs(bsyf - scaleY(t)) > 1e-4
                // The pre-frame is written only if some channel differs between bt and t. Smooth
                // motion therefore gets one frame per time, while a jump keeps the pose from just
                // before it.
                if (jumps) {
                    // Example: bt = 1.999 with offsetSec = 0.5 rounds to 2499 ms.
                    kf += LineKeyframe(
                        timeMs = Math.round((bt + offsetSec) * 1000.0),
                        moveX = bxf, moveY = byf, rotate = brotf, speed = bsp,
                        alpha = bal, scaleX = bsxf, scaleY = bsyf
                    )
                }
            }
            kf += LineKeyframe(
                timeMs = Math.round((t + offsetSec) * 1000.0), moveX = x(t), moveY = y(t),
                rotate = rot(t), speed = speed(t), alpha = alpha(t),
                scaleX = scaleX(t), scaleY = scaleY(t)
            )
            // Only the main frame's time is recorded, so the next pre-frame must fall after it.
            lastKfTime = t
        }
        return Pose(y0Ui, x0, y0, r0, sp0, al0, sx0, sy0, kf)
    }

    /**
     * Non-finite and non-positive scales fall back to 1. Others are clamped to [0.02, 20], so 0.01
     * becomes 0.02 and -3 becomes 1.
     */
    private fun safeScale(v: Double): Float =
        if (v.isNaN() || v.isInfinite() || v <= 0.0) 1f
        else v.coerceIn(0.02, 20.0).toFloat()

    /**
     * Negative or non-finite speeds fall back to 1, zero is allowed, and values above 100 are
     * capped.
     */
    private fun safeSpeed(v: Double): Float =
        if (v.isNaN() || v.isInfinite() || v < 0.0) 1f
        else v.coerceIn(0.0, 100.0).toFloat()

    /** PGR 格式版本的 [buildPose]：只烘焙 x/y/rot/alpha/speed，缩放恒为 1。 */
    private fun buildPosePgr(
        line: ParsedLine, offsetSec: Double, warnings: MutableList<String>
    ): Pose {
        // Missing sequences become empty lists. Empty alpha defaults to 1.0 and empty speed to
        // 4.5.
        val pX = line.pgrX ?: emptyList()
        val pY = line.pgrY ?: emptyList()
        val pR = line.pgrRot ?: emptyList()
        val pA = line.pgrAlpha ?: emptyList()
        val pS = line.pgrSpeed ?: emptyList()
        val x = { t: Double -> eval(pX, t) }
        val ey = { t: Double -> eval(pY, t) }
        val er = { t: Double -> eval(pR, t) }
        val ea = { t: Double -> if (pA.isEmpty()) 1.0 else eval(pA, t) }
        val es = { t: Double -> if (pS.isEmpty()) PGR_SPEED_SCALE else eval(pS, t) }

        val y0 = ey(0.0)
        val xFn = { t: Double -> x(t).coerceIn(-4.0, 4.0).toFloat() }
        // y is relative to its 0-second value and clamped to ±4. y0Ui is round(50 - y0*50), so y0
        // = 0.3 gives 35.
        val yFn = { t: Double -> (y0 - ey(t)).coerceIn(-4.0, 4.0).toFloat() }
        val rFn = { t: Double -> er(t).toFloat() }
        val aFn = { t: Double -> ea(t).coerceIn(0.0, 1.0).toFloat() }
        val sFn = { t: Double -> clampStoreSpeed(es(t).toFloat()) }
        // y 轴 round offset 由 0 秒处的 y 决定
        val y0Ui = Math.round(50.0 - y0 * 50.0).toInt().coerceIn(-2000, 2000)

        // Times are collected from all five sequences plus 0, then filtered with a 1e-7 merge gap.
        val times = mutableListOf<Double>().apply {
            for (p in listOf(pX, pY, pR, pA, pS)) for (kv in p) add(kv.first)
            add(0.0)
            sort()
        }
        val distinct = mutableListOf<Double>()
        for (t in times) {
            if (t < 0) continue
            if (distinct.isEmpty() || t - distinct.last() > 1e-7) distinct.add(t)
        }

        val x0 = xFn(0.0)
        val y0f = yFn(0.0)
        val r0 = rFn(0.0)
        val sp0 = sFn(0.0)
        val al0 = aFn(0.0)
        // Scale is not checked because the PGR path always writes 1 for both axes.
        val isStatic = distinct.size <= 1 || distinct.all { t ->
            kotlin.math.abs(xFn(t) - x0) < 1e-5 &&
            kotlin.math.abs(yFn(t) - y0f) < 1e-5 &&
            kotlin.math.abs(rFn(t) - r0) < 1e-5 &&
            kotlin.math.abs(sFn(t) - sp0) < 1e-4 &&
            kotlin.math.abs(aFn(t) - al0) < 1e-4
        }
        if (isStatic) return Pose(y0Ui, x0, y0f, r0, sp0, al0, 1f, 1f, emptyList())

        val tpIdx = when {
            distinct.size <= MAX_KEYFRAMES -> distinct.indices.toList()
            else -> {
                warnings += "判定线关键帧过多（${distinct.size} 个），已均匀抽稀到 $MAX_KEYFRAMES 个（保留首尾，动画形状不变）"
                (0 until MAX_KEYFRAMES).map { (it.toLong() * (distinct.size - 1) / (MAX_KEYFRAMES - 1)).toInt() }.distinct()
            }
        }
        val kf = mutableListOf<LineKeyframe>()
        var lastKfTime = -1.0
        for (idx in tpIdx) {
            val t = distinct[idx]
            if (t < 0) continue
            val bt = (t - 0.001).coerceAtLeast(0.0)
            // 非首帧且某条序列在 t 处跳变时，在其前 1ms 补一帧
            if (idx != tpIdx.first() && bt > lastKfTime + 1e-9 && bt < t - 1e-9) {
                val bXRaw = evalJustBefore(pX, t)
                val bYRaw = y0 - evalJustBefore(pY, t)
                val bRRaw = evalJustBefore(pR, t)
                val bARaw = if (pA.isEmpty()) 1.0 else evalJustBefore(pA, t)
                val bSRaw = if (pS.isEmpty()) PGR_SPEED_SCALE else evalJustBefore(pS, t)
                val xSame = sameAt(pX, t)
                val ySame = sameAt(pY, t)
                val rSame = sameAt(pR, t)
                val aSame = pA.isEmpty() || sameAt(pA, t)
                val sSame = pS.isEmpty() || sameAt(pS, t)
                if (!xSame || !ySame || !rSame || !aSame || !sSame) {
                    kf += LineKeyframe(
                        timeMs = Math.round((bt + offsetSec) * 1000.0),
                        moveX = bXRaw.coerceIn(-4.0, 4.0).toFloat(),
                        moveY = bYRaw.coerceIn(-4.0, 4.0).toFloat(),
                        rotate = bRRaw.toFloat(), speed = clampStoreSpeed(bSRaw.toFloat()), alpha = bARaw.coerceIn(0.0, 1.0).toFloat(),
                        scaleX = 1f, scaleY = 1f
                    )
                }
            }
            // The main frame uses the same clamps as the static pose, so thinned and unthinned
            // output share value ranges.
            kf += LineKeyframe(
                timeMs = Math.round((t + offsetSec) * 1000.0), moveX = xFn(t),
                moveY = yFn(t), rotate = rFn(t),
                speed = sFn(t), alpha = aFn(t),
                scaleX = 1f, scaleY = 1f
            )
            lastKfTime = t
        }
        return Pose(y0Ui, x0, y0f, r0, sp0, al0, 1f, 1f, kf)
    }

/*
 * Converts chart data into keyframe animations, infers editing-grid line counts, reads info.txt
 * key/value lines and sniffs whether text is PEC. eval and evalJustBefore interpolate over (time,
 * value) lists sorted by time. inferHLines and inferVLines pick grid sizes and add a warning when
 * nothing fits. toAnim turns beat triples into seconds through the given BpmMap before it builds
 * keyframes.
 */
    /**
     * Ascending order, so the first count that fits is the smallest one.
     */
    private val H_CANDIDATES = intArrayOf(1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64, 96)
    private val V_CANDIDATES = intArrayOf(1, 2, 3, 4, 5, 6, 8, 10, 12, 16, 20, 24, 32, 40, 48, 64)

    // 已按時間排序的 (時間, 值) 點列：二分查找後線性插值，範圍外取端點值
    private fun eval(pts: List<Pair<Double, Double>>, t: Double): Double {
        if (pts.isEmpty()) return 0.0
        if (t < pts[0].first) return pts[0].second
        val last = pts[pts.size - 1]
        if (t >= last.first) return last.second
        var lo = 0
        var hi = pts.size - 1
        // Keeps pts[lo].first <= t < pts[hi].first. For times 0, 1, 2, 3 and t = 1.5 it ends with
        // lo = 1 and hi = 2.
        while (lo + 1 < hi) {
            val mid = (lo + hi) / 2
            if (pts[mid].first <= t) lo = mid else hi = mid
        }
        val a = pts[lo]
        val b = pts[hi]
        val span = b.first - a.first
        // Duplicate times give a zero span, so the later point's value is returned.
        if (span <= 1e-9) return b.second
        return a.second + (b.second - a.second) * ((t - a.first) / span)
    }

    // 同一時間點上的所有值是否一致
    private fun sameAt(pts: List<Pair<Double, Double>>, t: Double): Boolean {
        var first = 0.0
        var seen = false
        for (p in pts) {
            // Points at other times are skipped. With no point at t the result is true.
            if (abs(p.first - t) > 1e-9) continue
            if (!seen) {
                first = p.second
                seen = true
                continue
            }
            if (abs(p.second - first) > 1e-9) return false
        }
        return true
    }

    // 取 t 稍前（t − 0.001）的值，用嚴格早於 t 的最後一點與其下一點插值
    private fun evalJustBefore(pts: List<Pair<Double, Double>>, t: Double): Double {
        if (pts.isEmpty()) return 0.0
        val tb = t - 0.001
        if (tb <= pts[0].first) return pts[0].second
        val size = pts.size
        var idx = -1
        var i = 0
        // idx becomes the last point strictly earlier than t, even when a later point sits exactly
        // at t.
        while (i < size && pts[i].first < t - 1e-9) {
            idx = i
            i++
        }
        if (idx < 0) return pts[0].second
        val next = idx + 1
        if (next >= pts.size) return pts[idx].second
        val a = pts[idx]
        val b = pts[next]
        val span = b.first - a.first
        if (span <= 1e-9) return a.second
        // Interpolation runs at tb, clamped so it never goes past point b.
        return a.second + (b.second - a.second) * ((tb - a.first) / span).coerceIn(0.0, 1.0)
    }

    // 橫線數：先試所有分母的最小公倍數（≤ 96），再逐一試候選值
    private fun inferHLines(beats: List<Double>, denoms: List<Int>, warnings: MutableList<String>): Int {
        if (beats.isEmpty()) return 4
        var l = 1L
        for (d in denoms) {
            if (d <= 0) continue
            val dl = d.toLong()
            // Running least common multiple. For denominators 3 and 4 it gives 12. Once it passes
            // 96 the loop stops, and the range check below rejects it.
            l = l / gcd(l, dl) * dl
            if (l > MAX_HLINES) break
        }
        // For beats 0.25 and 1/3 with l = 12, the products are 3 and 4, so 12 is returned.
        if (l in 1L..MAX_HLINES && beats.all { nearInt(it * l) }) return l.toInt()
        for (h in H_CANDIDATES) {
            if (h > MAX_HLINES) break
            if (beats.all { nearInt(it * h) }) return h
        }
        // No count fits, so the grid falls back to 96 and a warning is recorded.
        warnings.add("\u97f3\u7b26\u65f6\u95f4\u4e0d\u5728\u6807\u51c6\u6a2a\u7ebf\u683c\u4e0a\uff1a\u6a2a\u7ebf\u6570\u53d6 96\uff08\u53ea\u5f71\u54cd\u7f16\u8f91\u7f51\u683c\uff0c\u5bfc\u51fa\u6309\u539f\u65f6\u95f4\u5199\u51fa\uff09")
        return MAX_HLINES
    }

    private fun gcd(a: Long, b: Long): Long {
        if (b == 0L) return a
        return gcd(b, a % b)
    }

    // 豎線數：位置 −1..1 映到 0..k 格上都落整數的最小候選值
    private fun inferVLines(pos: List<Double>, warnings: MutableList<String>): Int {
        if (pos.isEmpty()) return 8
        for (v in V_CANDIDATES) {
            // Maps −1..1 onto 0..v. For position 0.5, v = 1, 2 and 3 give 0.75, 1.5 and 2.25,
            // while v = 4 gives 3, so 4 is chosen.
            if (pos.all { nearInt((it + 1.0) * v / 2.0) }) return v
        }
        warnings.add("\u97f3\u7b26\u4f4d\u7f6e\u4e0d\u5728\u6807\u51c6\u7ad6\u7ebf\u683c\u4e0a\uff1a\u7ad6\u7ebf\u6570\u53d6 16\uff08\u53ea\u5f71\u54cd\u7f16\u8f91\u7f51\u683c\uff0c\u5bfc\u51fa\u6309\u539f\u4f4d\u7f6e\u5199\u51fa\uff09")
        return 16
    }

    /**
     * Tolerance of 0.0001 absorbs floating-point error from the beat and position arithmetic.
     */
    private fun nearInt(v: Double): Boolean = abs(v - Math.round(v)) < 0.0001

    // 動畫事件 → 端點關鍵幀：每個事件寫起點（帶緩動）與終點兩幀
    private fun toAnim(bpm: BpmMap, arr: JSONArray?, def: Double = 0.0): Anim {
        if (arr == null || arr.length() == 0) return Anim(emptyList())
        class Ev(val t0: Double, val t1: Double, val v0: Double, val v1: Double, val ease: Int)
        val evs = ArrayList<Ev>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val st = o.optJSONArray("startTime") ?: continue
            // With no endTime the event ends at its start time.
            val et = o.optJSONArray("endTime") ?: st
            // Missing or non-finite start and end values fall back to def.
            evs += Ev(
                bpm.seconds(tripleBeats(st)), bpm.seconds(tripleBeats(et)),
                o.optDouble("start", def).takeIf { it.isFinite() } ?: def,
                o.optDouble("end", def).takeIf { it.isFinite() } ?: def,
                o.optInt("easingType", 0))
        }
        // Each event gives a start keyframe that carries its easing and an end keyframe marked −1,
        // emitted in start-time order.
        evs.sortBy { it.t0 }
        val out = ArrayList<Anim.KF>(evs.size * 2)
        for (ev in evs) {
            out += Anim.KF(ev.t0, ev.v0, ev.ease)
            out += Anim.KF(ev.t1, ev.v1, HOLD_EASE)
        }
        return Anim(out)
    }

    private fun tripleBeats(a: JSONArray): Double {
        // Reads the triple as [whole, numerator, denominator], so [2, 1, 4] gives 2.25. A
        // denominator of zero or less counts as 1.
        val d = a.optInt(2, 1).let { if (it > 0) it else 1 }
        return a.optInt(0, 0) + a.optInt(1, 0).toDouble() / d
    }

    // --- info.txt 讀取 ---
    private fun parseInfoTxt(text: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // A leading BOM is removed. Only the first colon splits key from value. Lines with no key
        // are skipped, and a later duplicate key overwrites the earlier one.
        for (lineRaw in text.removePrefix("\uFEFF").lines()) {
            val line = lineRaw.trim()
            if (line.isEmpty() || line == "#") continue
            val sep = line.indexOf(':')
            if (sep > 0) out[line.substring(0, sep).trim()] = line.substring(sep + 1).trim()
        }
        return out
    }

    // 以第一個非空行判斷是否為 PEC 文本
    private fun looksLikePecText(text: String): Boolean {
        for (line in text.lineSequence()) {
            val s = line.trim()
            if (s.isEmpty()) continue
            if (s.startsWith("{")) return false // JSON
            val items = s.split(Regex("\\s+"))
            // Only the first non-blank line decides: a lone number or a first token of "bp" counts
            // as PEC.
            if (items.size == 1 && items[0].toDoubleOrNull() != null) return true
            return items[0] == "bp"
        }
        return false
    }

    /**
     * Only the first 2048 bytes are decoded for the check.
     */
    private fun looksLikePec(bytes: ByteArray): Boolean =
        looksLikePecText(String(bytes, 0, minOf(bytes.size, 2048), Charsets.UTF_8))

/**
 * PEC 谱面：文本，以偏移与 BPM 列表开头，随后是音符与带时间边界的运动事件。
 * 线的坐标 x∈[0,2048]、y∈[0,1400]，据此映射进 [-1,1]。
 */

private class ImportPecBpmComparator : Comparator<Pair<Double, Double>> {
    override fun compare(a: Pair<Double, Double>, b: Pair<Double, Double>): Int = a.first.compareTo(b.first)
}

private fun importPec(
    raw: ByteArray, names: List<String>, info: Map<String, String>, warnings: MutableList<String>,
    zipBytes: ByteArray, entries: List<ZipReader.Entry>, saveAsset: (String, InputStream) -> Boolean,
): ImportedChart {
    val text = decodeText(raw)
    // —— 1. BPM 列表：(起始拍 beat, BPM)。文件以偏移（毫秒）开头。——
    val bpms = ArrayList<Pair<Double, Double>>()
    var offsetSec = 0.0
    var first = true
    for (line in text.lineSequence()) {
        val l = line.trim(); if (l.isEmpty()) continue
        val parts = l.split(Regex("\\s+"))
        if (first) {
            first = false
            parts[0].toDoubleOrNull()?.let { offsetSec = it / 1000.0 - 0.15 }
            continue
        }
        if (parts[0] != "bp" || parts.size < 3) break
        val b = parts[1].toDoubleOrNull(); val v = parts[2].toDoubleOrNull()
        if (b != null && v != null && v > 0 && b.isFinite()) bpms.add(b to v)
    }
    if (bpms.isEmpty()) bpms.add(0.0 to 120.0)
    if (bpms.size > 1) bpms.sortWith(ImportPecBpmComparator())
    // 首条起始拍非零时，补一个同 BPM 的 0 拍哨兵，从 t=0 起积分。
    if (bpms[0].first > 1e-9) bpms.add(0, 0.0 to bpms[0].second)
    // beat（拍）→ 秒，分段积分
    val secAtBeat = DoubleArray(bpms.size)
    for (i in 1 until bpms.size) secAtBeat[i] = secAtBeat[i - 1] + (bpms[i].first - bpms[i - 1].first) * 60.0 / bpms[i - 1].second
    fun beatToSec(b: Double): Double {
        var lo = 0; var hi = bpms.size
        while (lo + 1 < hi) { val mid = (lo + hi) / 2; if (bpms[mid].first <= b) lo = mid else hi = mid }
        return secAtBeat[lo] + (b - bpms[lo].first) * 60.0 / bpms[lo].second
    }

    // —— 2. 音符与事件，按线号归入各线 ——
    val plines = ArrayList<PecLineData>()
    fun lineAt(i: Int): PecLineData {
        while (plines.size <= i) plines.add(PecLineData())
        return plines[i]
    }
    var skipped = 0
    var noteCount = 0
    for (line in text.lineSequence()) {
        val l = line.trim(); if (l.isEmpty()) continue
        val p = l.split(Regex("\\s+"))
        if (p.size == 1 && p[0].toDoubleOrNull() != null) continue   // 裸数字偏移行
        val cmd = p[0]
        when {
            cmd == "bp" -> continue
            cmd.length == 2 && cmd[0] == 'n' && cmd[1] in '1'..'4' -> {
                val ln = p.getOrNull(1)?.toIntOrNull()
                val timeB = if (ln != null) p.getOrNull(2)?.toDoubleOrNull() else null
                if (ln == null || timeB == null) { skipped++; continue }
                val type = cmd[1] - '0'
                var endB = timeB
                var i = 3
                if (type == 2) { endB = p.getOrNull(3)?.toDoubleOrNull() ?: timeB; i = 4 }
                val off = p.getOrNull(i)?.toDoubleOrNull() ?: 0.0
                val fake = (p.getOrNull(i + 1)?.toIntOrNull() ?: 1) == 1
                val holdFake = p.getOrNull(i + 2)?.toIntOrNull() == 1
                var size = 1.0; var speed = 1.0; var j = i + 3
                while (j < p.size - 1) {
                    if (p[j] == "#") p[j + 1].toDoubleOrNull()?.let { size = it }
                    if (p[j] == "&") p[j + 1].toDoubleOrNull()?.let { speed = it }
                    j++
                }
                val t1 = (beatToSec(timeB) + offsetSec) * 1000.0
                val t2 = (beatToSec(endB) + offsetSec) * 1000.0
                val d = lineAt(ln).notes
                d.add(
                    RecordedNote(
                        type,
                        Math.round(t1.coerceAtLeast(0.0)),
                        Math.round(if (t2 < t1) t1 else t2),
                        (off / 1024.0).coerceIn(-1.0, 1.0).toFloat(),
                        passOf(type),
                        ln,
                        fake,
                        holdFake,
                        size.toFloat().coerceIn(0f, 1_000_000f),
                        0f,
                        1f,
                        speed.toFloat().coerceIn(0.05f, 10f),
                    ),
                )
                noteCount++
            }
            cmd.length == 2 && cmd[0] == 'c' -> {
                val ln = p.getOrNull(1)?.toIntOrNull() ?: continue
                val timeB = p.getOrNull(2)?.toDoubleOrNull() ?: continue
                val t = beatToSec(timeB)
                val ld = lineAt(ln)
                when (cmd) {
                    "cp" -> { ld.x.add(PecEvent(t, t, p.getOrNull(3)?.toDoubleOrNull() ?: 0.0)); ld.y.add(PecEvent(t, t, p.getOrNull(4)?.toDoubleOrNull() ?: 0.0)) }
                    "cd" -> ld.rot.add(PecEvent(t, t, -(p.getOrNull(3)?.toDoubleOrNull() ?: 0.0)))
                    "ca" -> ld.alpha.add(PecEvent(t, t, p.getOrNull(3)?.toDoubleOrNull() ?: 0.0))
                    "cv" -> ld.speed.add(PecEvent(t, t, (p.getOrNull(3)?.toDoubleOrNull() ?: 0.0) / 5.85))
                    // 移动含终点时间（cm/cr/cf 为 时间,终点,值[,值]；cp/cd/ca 为原地）
                    "cm" -> {
                        val t2 = p.getOrNull(3)?.toDoubleOrNull()?.let(::beatToSec) ?: t
                        ld.x.add(PecEvent(t, t2, p.getOrNull(4)?.toDoubleOrNull() ?: 0.0))
                        ld.y.add(PecEvent(t, t2, p.getOrNull(5)?.toDoubleOrNull() ?: 0.0))
                    }
                    "cr" -> {
                        val t2 = p.getOrNull(3)?.toDoubleOrNull()?.let(::beatToSec) ?: t
                        ld.rot.add(PecEvent(t, t2, -(p.getOrNull(4)?.toDoubleOrNull() ?: 0.0)))
                    }
                    "cf" -> {
                        val t2 = p.getOrNull(3)?.toDoubleOrNull()?.let(::beatToSec) ?: t
                        ld.alpha.add(PecEvent(t, t2, p.getOrNull(4)?.toDoubleOrNull() ?: 0.0))
                    }
                }
            }
        }
    }
    if (noteCount == 0) throw IllegalArgumentException("PEC 谱面里没有音符")
    if (skipped > 0) warnings.add("已跳过 $skipped 个字段不完整的音符")
    if (bpms.size > 1) warnings.add("PEC 谱面包含 ${bpms.size - 1} 次 BPM 变化")
    warnings.add("PEC 谱面的缓动类型已按线性近似（音符时间/位置准确）")

    // —— 3. 每条线采样 → 带关键帧的 ImportedLine。采样点为各事件起止时刻的并集。——
    val lines = ArrayList<ImportedLine>()
    for ((li, ld) in plines.withIndex()) {
        val xTr = PecTrack(ld.x, 0.0)
        val yTr = PecTrack(ld.y, 0.0)
        val rotTr = PecTrack(ld.rot, 0.0)
        val alTr = PecTrack(ld.alpha, 255.0)   // 默认 255（不透明）
        val spTr = PecTrack(ld.speed, 1.2999999480000022)   // × 0.7692308 后约为 1.0

        val times = ArrayList<Double>()
        for (track in listOf(ld.x, ld.y, ld.rot, ld.alpha, ld.speed)) for (e in track) { times.add(e.start); times.add(e.end) }
        times.add(0.0)
        times.sort()
        val T = ArrayList<Double>()
        for (t in times) if (t.isFinite() && t >= 0 && (T.isEmpty() || t - T.last() > 1e-6)) T.add(t)

        fun gx(t: Double) = (xTr.at(t) / 2048.0 * 2.0 - 1.0).toFloat()
        fun gy(t: Double) = (yTr.at(t) / 1400.0 * 2.0 - 1.0).toFloat()
        fun gr(t: Double) = rotTr.at(t).toFloat()
        fun ga(t: Double) = (alTr.at(t) / 255.0).coerceIn(0.0, 1.0).toFloat()
        fun gsp(t: Double) = safeSpeed(spTr.at(t) * 0.7692308) // PEC 速度 → Pez 速度

        val baseX = gx(0.0); val baseY = gy(0.0); val baseR = gr(0.0); val baseSp = gsp(0.0); val baseA = ga(0.0)
        val changed = T.size > 1 && T.any { t ->
            !(abs(gx(t) - baseX) < 1e-5f && abs(gy(t) - baseY) < 1e-5f && abs(gr(t) - baseR) < 1e-4f &&
                abs(ga(t) - baseA) < 1e-4f && abs(gsp(t) - baseSp) < 1e-4f)
        }
        val kfs = ArrayList<LineKeyframe>()
        if (changed) {
            val step = if (T.size <= MAX_KEYFRAMES) T.indices.toList()
                       else List(MAX_KEYFRAMES) { (it.toLong() * (T.size - 1) / (MAX_KEYFRAMES - 1)).toInt() }.distinct()
            for (i in step) {
                val t = T[i]
                val ms = Math.round((t + offsetSec) * 1000.0)
                kfs.add(LineKeyframe(ms, gx(t), gy(t), gr(t), gsp(t), ga(t)))
            }
        }
        // note 列表按时间排序。
        if (ld.notes.size > 1) ld.notes.sortBy { it.startMs }
        lines.add(ImportedLine(li, "", 50, baseX, baseY, baseR, baseSp, baseA, kfs, ld.notes))
    }

    // —— 4. BPM 时间轴，对导入谱面归一——
    val bpm0 = bpms[0].second
    val bpmTimeline = BpmTimeline.normalize(
        ArrayList<BpmSegment>().apply { add(BpmSegment(0L, bpm0)); for (i in 1 until bpms.size) add(BpmSegment(Math.round((secAtBeat[i] + offsetSec) * 1000.0).coerceAtLeast(1L), bpms[i].second)) },
        bpm0,
    )

    // —— 5. 素材（音乐 / 封面）——
    val musicName = info["Song"] ?: info["Music"]
    val audioName = pickEntry(names, musicName, AUDIO_EXTS)
    val imageName = pickEntry(names, info["Picture"] ?: info["Image"], IMAGE_EXTS)
    if (audioName != null || imageName != null) runCatching {
        for (en in entries) {
            val nm = cleanName(en.name)
            if (nm == audioName || nm == imageName) ZipReader.bytes(zipBytes, en)?.let { saveAsset(nm, it.inputStream()) }
        }
    }.onFailure { warnings.add("素材提取失败：${it.message}") }

    val fl = lines.firstOrNull()
    return ImportedChart(
        name = info["Name"] ?: "PEC 谱面",
        composer = info["Composer"] ?: "",
        charter = info["Charter"] ?: info["Designer"] ?: "",
        level = info["Level"] ?: "",
        bpm = bpm0,
        bpms.size - 1,
        speed = fl?.speed?.toDouble() ?: 1.0,
        linePosPct = fl?.posPct ?: 50,
        lineMoveX = fl?.moveX ?: 0f,
        lineMoveY = fl?.moveY ?: 0f,
        lineRotate = fl?.rotate ?: 0f,
        lines = lines,
        8,
        16,
        musicName = audioName, imageName = imageName, warnings = warnings,
        bpmSegments = bpmTimeline,
        emptyList(),
    )
}

/*
 * Imports charts from .pez packages, PEC text and JSON chart text, first normalising raw bytes to
 * UTF-8 without a BOM, with a GBK fallback. importText picks the PEC or JSON route. The JSON route
 * only accepts a document that has a judgeLineList or BPMList key. The name pickers choose which
 * entry of a package to read. Anim interpolates keyframed values and BpmMap converts beats to
 * seconds; both expect their input sorted by time or beat.
 */
/**
 * 谱面导入：.pez 资源包、PEC 文本和 JSON 谱面。
 */
    /** 取第 i 条线，不够时按需补齐 */
    private fun lineAt(lines: ArrayList<PecLineData>, i: Int): PecLineData {
        while (lines.size <= i) lines.add(PecLineData())
        return lines[i]
    }

    /** 依次试同名 json、chart.json、其余 json，返回第一个像谱面的 */
    private fun pickChartName(texts: Map<String, ByteArray>, want: String?): String? {
        val jsons = texts.keys.filter { it.substringAfterLast('.', "").equals("json", true) }
        val order = ArrayList<String>()
        if (!want.isNullOrBlank()) {
            jsons.firstOrNull { baseName(it).equals(baseName(want), true) }?.let { order.add(it) }
        }
        jsons.firstOrNull { baseName(it).equals("chart.json", true) }?.let { order.add(it) }
        // Every JSON name is appended after the preferred ones, so distinct() below keeps the
        // preferred order and drops the repeats.
        order.addAll(jsons)
        for (n in order.distinct()) {
            val bs = texts[n] ?: continue
            val doc = JsonDoc(bs)
            // Only the presence of the keys is checked, so the first JSON with either key wins
            // even if its content later fails to import.
            if (!doc.has("judgeLineList") && !doc.has("BPMList")) continue
            return n
        }
        return null
    }

    // ===== 文本入口 =====
    /** 导入纯文本谱面：PEC 文本或 JSON */
    fun importText(text: String, name: String): ImportedChart {
        if (looksLikePecText(text)) {
            // Plain text has no package around it, so the import gets empty resource lists and a
            // lookup that always answers false.
            return importPec(
                normalizeJsonBytes(text.toByteArray(Charsets.UTF_8)), emptyList(), mapOf("Name" to name),
                mutableListOf(), ByteArray(0), emptyList(),
            ) { _, _ -> false }
        }
        val raw = normalizeJsonBytes(text.toByteArray(Charsets.UTF_8))
        val doc = JsonDoc(raw)
        // Throws IllegalArgumentException with this message when neither key is present.
        require(doc.has("judgeLineList") || doc.has("BPMList")) {
            "这不是谱面 JSON（没有 judgeLineList / BPMList）"
        }
        return importFromDocument(raw, emptyList(), mapOf("Name" to name), mutableListOf(), ByteArray(0), emptyList(), { _, _ -> false })
    }

    /** 先按全名、再按文件名匹配 want；否则取扩展名命中的项，优先根目录下的 */
    private fun pickEntry(names: List<String>, want: String?, exts: Set<String>): String? {
        if (!want.isNullOrBlank()) {
            names.firstOrNull { it.equals(want, true) }?.let { return it }
            names.firstOrNull { baseName(it).equals(baseName(want), true) }?.let { return it }
        }
        // minByOrNull keeps the first minimum, so a root entry beats any entry inside a folder,
        // and list order decides ties; returns null when no extension matches.
        return names
            .filter { exts.contains(it.substringAfterLast('.', "").lowercase(Locale.ROOT)) }
            .minByOrNull { if (it.contains('/')) 1 else 0 }
    }

    /** UTF-8 解不干净时回退 GBK，并去掉 BOM */
    private fun decodeText(bytes: ByteArray): String {
        val s = String(bytes, Charsets.UTF_8)
        // A U+FFFD in the decoded string is taken as a sign that the bytes were not valid UTF-8.
        if (s.indexOf('\uFFFD') < 0) return s.removePrefix("\uFEFF")
        val gbk = runCatching { String(bytes, Charset.forName("GBK")) }.getOrNull()
        return (gbk ?: s).removePrefix("\uFEFF")
    }

    /** 去掉字符串字面量以外的空白 */
    internal fun minifyJson(s: String): String {
        val sb = StringBuilder(s.length)
        var inString = false
        var escaped = false
        for (c in s) {
            if (inString) {
                sb.append(c)
                // A character after a backslash is copied as-is, so in "a\"b" the escaped quote
                // does not end the string.
                if (escaped) {
                    escaped = false
                } else if (c == '\\') {
                    escaped = true
                } else if (c == '"') {
                    inString = false
                }
            } else if (c != '\t' && c != '\n' && c != '\r' && c != ' ') {
                sb.append(c)
                if (c == '"') inString = true
            }
        }
        return sb.toString()
    }

    private fun cleanName(name: String): String {
        var s = name.replace('\\', '/')
        // Strips every leading "./", so "././a.png" becomes "a.png"; trim runs only after that.
        while (s.startsWith("./")) s = s.substring(2)
        return s.trim()
    }

    private fun baseName(path: String): String = path.replace('\\', '/').substringAfterLast('/')

    /** 去掉 UTF-8 BOM；不是合法 UTF-8 时按 GBK 解码再转成 UTF-8 */
    private fun normalizeJsonBytes(raw0: ByteArray): ByteArray {
        var raw = raw0
        // Only the three-byte UTF-8 BOM EF BB BF is removed.
        if (raw.size >= 3 && raw[0] == 0xEF.toByte() && raw[1] == 0xBB.toByte() && raw[2] == 0xBF.toByte()) {
            raw = raw.copyOfRange(3, raw.size)
        }
        val s = String(raw, Charsets.UTF_8)
        // Valid UTF-8 is returned without re-encoding; only the GBK fallback path produces new
        // bytes.
        if (s.indexOf('\uFFFD') < 0) return raw
        val gbk = runCatching { String(raw, Charset.forName("GBK")) }.getOrNull()
        return (gbk ?: s).toByteArray(Charsets.UTF_8)
    }

    /** 保留三位小数，整数不带小数点 */
    private fun trimNum(v: Double): String {
        // Rounds half up to three places, e.g. 1.23456 gives 1.235 and 2.0004 gives 2.0, which
        // prints as "2".
        val d = Math.round(v * 1000.0) / 1000.0
        if (d == Math.floor(d) && !d.isInfinite()) return d.toLong().toString()
        return d.toString()
    }

    private fun passOf(type: Int): Int = when (type) {
        2 -> 4
        3 -> 3
        4 -> 2
        else -> 1
    }

    private class Anim(val kfs: List<KF>) {

        fun isEmpty(): Boolean = kfs.isEmpty()

        /** 在 t 处插值；两端外取端点值，ease == -1 表示阶跃 */
        fun at(t: Double): Double {
            // With no keyframes the channel contributes 0, which is what LayerAnim relies on when
            // it sums layers.
            if (kfs.isEmpty()) return 0.0
            // Before the first keyframe the first value holds; after the last, the last value
            // holds.
            if (t <= kfs[0].t) return kfs[0].v
            val last = kfs[kfs.size - 1]
            if (t >= last.t) return last.v
            var lo = 0
            var hi = kfs.size - 1
            // Keeps kfs[lo].t <= t < kfs[hi].t, so the result is the bracketing pair; kfs must be
            // sorted by t.
            while (lo + 1 < hi) {
                val mid = (lo + hi) / 2
                if (kfs[mid].t <= t) lo = mid else hi = mid
            }
            val a = kfs[lo]
            val b = kfs[hi]
            val span = b.t - a.t
            // Keyframes at the same time jump straight to the later value.
            if (span <= 1e-9) return b.v
            if (a.ease == HOLD_EASE) return a.v
            val p = ((t - a.t) / span).coerceIn(0.0, 1.0)
            // E.g. a=(0,10), b=(2,20), t=1 gives p=0.5 and 10 + 10·Ease(0.5).
            return a.v + (b.v - a.v) * Ease.of(a.ease, p)
        }

        /** 收集关键帧时间；非线性缓动段额外加三个四等分点 */
        fun collectTimes(out: MutableList<Double>) {
            for (i in kfs.indices) {
                out.add(kfs[i].t)
                if (i + 1 < kfs.size) {
                    val a = kfs[i]
                    val b = kfs[i + 1]
                    if (b.t - a.t > 1e-9 && Ease.isNonLinear(a.ease)) {
                        // For a segment from 0 to 4 this adds 1, 2 and 3.
                        for (k in 1 until 4) out.add(a.t + (b.t - a.t) * k / 4.0)
                    }
                }
            }
        }

        class KF(val t: Double, val v: Double, val ease: Int)
    }

    /** 拍 → 秒换算；items 为 (起始拍, BPM) */
    private class BpmMap(items: List<Pair<Double, Double>>) {
        private val startBeats = DoubleArray(items.size)
        private val startSec = DoubleArray(items.size)
        private val bpm = DoubleArray(items.size)

        init {
            var sec = 0.0
            var prevBpm = 0.0
            var prevBeat = 0.0
            var started = false
            for ((i, pair) in items.withIndex()) {
                val (beat, b) = pair
                // Each segment's start second adds the length of the previous segment at its BPM;
                // items must be in beat order.
                if (started) sec += (beat - prevBeat) * (60.0 / prevBpm)
                startBeats[i] = beat
                startSec[i] = sec
                bpm[i] = b
                started = true
                prevBeat = beat
                prevBpm = b
            }
        }

        fun seconds(beats: Double): Double {
            var idx = 0
            for (i in startBeats.indices) {
                if (startBeats[i] <= beats) idx = i
            }
            // Picks the last segment starting at or before beats, e.g. items (0,120),(4,60) give
            // startSec 0 and 2, so beat 6 is 2 + 2·1 = 4 s. Beats before the first start
            // extrapolate from segment 0. At least one item is required.
            return startSec[idx] + (beats - startBeats[idx]) * (60.0 / bpm[idx])
        }
    }

/*
 * Scans raw JSON bytes, maps a numeric easing type and a progress value to an eased value, and
 * sums layered animations at a given time. JsonDoc parses nothing until members, has, member or
 * arrayElements is first used. From then on every lookup reuses the same byte offsets into the
 * original array. Values come back as copied raw byte slices, and callers decode them themselves.
 */
    /** Easing curves selected by a numeric type; the input is clamped to 0..1 and unknown types are linear. */
    object Ease {
        /**
         * Reports false only for 0, 1 and -1, and each of those falls into the identity branch of
         * of.
         */
        fun isNonLinear(t: Int) = t != 0 && t != 1 && t != -1

        fun of(type: Int, x: Double): Double {
            // Clamping happens before dispatch, so of(2, 1.5) evaluates sinOut(1.0) and returns
            // 1.0.
            val t = x.coerceIn(0.0, 1.0)
            return when (type) {
                2 -> sinOut(t); 3 -> sinIn(t); 4 -> quadOut(t); 5 -> quadIn(t)
                6 -> sinInOut(t); 7 -> quadInOut(t); 8 -> cubicOut(t); 9 -> cubicIn(t)
                10 -> quartOut(t); 11 -> quartIn(t); 12 -> cubicInOut(t); 13 -> quartInOut(t)
                14 -> quintOut(t); 15 -> quintIn(t); 16 -> expoOut(t); 17 -> expoIn(t)
                18 -> circOut(t); 19 -> circIn(t); 20 -> backOut(t); 21 -> backIn(t)
                22 -> circInOut(t); 23 -> backInOut(t); 24 -> elasticOut(t); 25 -> elasticIn(t)
                26 -> bounceOut(t); 27 -> bounceIn(t); 28 -> bounceInOut(t); 29 -> elasticInOut(t)
                else -> t
            }
        }

        private const val C1 = 1.70158; private const val C2 = 2.5949095; private const val C3 = 2.70158
        /**
         * For example, quadOut(0.5) = 1 - 0.25 = 0.75.
         */
        private fun quadOut(t: Double) = 1 - (1 - t).let { it * it }
        private fun quadIn(t: Double) = t * t
        /**
         * Both halves meet at t = 0.5: the first gives 2·0.25 = 0.5 and the second gives 1 - 1/2 =
         * 0.5.
         */
        private fun quadInOut(t: Double) = if (t < 0.5) 2 * t * t else 1 - Math.pow(-2 * t + 2, 2.0) / 2
        private fun cubicOut(t: Double) = 1 - Math.pow(1 - t, 3.0)
        private fun cubicIn(t: Double) = t * t * t
        private fun cubicInOut(t: Double) = if (t < 0.5) 4 * t * t * t else 1 - Math.pow(-2 * t + 2, 3.0) / 2
        private fun quartOut(t: Double) = 1 - Math.pow(1 - t, 4.0)
        private fun quartIn(t: Double) = t * t * t * t
        private fun quartInOut(t: Double) = if (t < 0.5) 8 * t * t * t * t else 1 - Math.pow(-2 * t + 2, 4.0) / 2
        private fun quintOut(t: Double) = 1 - Math.pow(1 - t, 5.0)
        private fun quintIn(t: Double) = t * t * t * t * t
        /**
         * The guard makes expoIn(0) exactly 0; otherwise the formula would give 2^-10, about
         * 0.000977.
         */
        private fun expoIn(t: Double) = if (t <= 0.0) 0.0 else Math.pow(2.0, 10 * t - 10)
        /**
         * The guard makes expoOut(1) exactly 1 instead of 1 - 2^-10.
         */
        private fun expoOut(t: Double) = if (t >= 1.0) 1.0 else 1 - Math.pow(2.0, -10 * t)
        /**
         * The square-root argument is held at zero or above, so the result is never NaN.
         */
        private fun circIn(t: Double) = 1 - sqrt((1 - t * t).coerceAtLeast(0.0))
        private fun circOut(t: Double) = sqrt((1 - (t - 1) * (t - 1)).coerceAtLeast(0.0))
        private fun circInOut(t: Double) = if (t < 0.5) (1 - sqrt((1 - 4 * t * t).coerceAtLeast(0.0))) / 2
        else (sqrt((1 - Math.pow(-2 * t + 2, 2.0)).coerceAtLeast(0.0)) + 1) / 2
        /**
         * Back curves overshoot the 0..1 range even though the input is clamped.
         */
        private fun backOut(t: Double): Double { val d = t - 1; return 1 + C3 * Math.pow(d, 3.0) + C1 * Math.pow(d, 2.0) }
        /**
         * For example, backIn(0.5) = C3·0.125 - C1·0.25 ≈ -0.088, which dips below zero.
         */
        private fun backIn(t: Double) = C3 * t * t * t - C1 * t * t
        private fun backInOut(t: Double) = if (t < 0.5) (Math.pow(2 * t, 2.0) * ((C2 + 1) * 2 * t - C2)) / 2
        else (Math.pow(2 * t - 2, 2.0) * ((C2 + 1) * (2 * t - 2) + C2) + 2) / 2
        private fun elasticIn(t: Double): Double { if (t <= 0.0) return 0.0; if (t >= 1.0) return 1.0; val d = t * 10; return -Math.pow(2.0, d - 10) * sin((d - 10.75) * ((2 * PI) / 3)) }
        /**
         * Elastic output can exceed 1. For example, elasticOut(0.1) = 0.5·sin(π/6) + 1 = 1.25.
         */
        private fun elasticOut(t: Double): Double { if (t <= 0.0) return 0.0; if (t >= 1.0) return 1.0; return Math.pow(2.0, -10 * t) * sin((t * 10 - 0.75) * ((2 * PI) / 3)) + 1 }
        private fun elasticInOut(t: Double): Double { if (t <= 0.0) return 0.0; if (t >= 1.0) return 1.0
            return if (t < 0.5) { val d = t * 20; -(Math.pow(2.0, d - 10) * sin((d - 11.125) * ((2 * PI) / 4.5))) / 2 } else Math.pow(2.0, -20 * t + 10) * sin((20 * t - 11.125) * ((2 * PI) / 4.5)) / 2 + 1 }
        private fun bounceOut(t: Double): Double {
            // Segment bounds are multiples of 1 / 2.75.
            val n1 = 7.5625
            // Each branch is a parabola scaled by n1. For example, t = 0.5 lands in the second
            // segment with d ≈ -0.04545, giving 0.015625 + 0.75 = 0.765625. At t = 1 the last
            // segment gives exactly 1.
            return when {
                t < 0.36363636363636365 -> n1 * t * t
                t < 0.7272727272727273 -> { val d = t - 0.5454545454545454; n1 * d * d + 0.75 }
                t < 0.9090909090909091 -> { val d = t - 0.8181818181818182; n1 * d * d + 0.9375 }
                else -> { val d = t - 0.9545454545454546; n1 * d * d + 0.984375 }
            }
        }
        /**
         * Mirrors bounceOut in both time and value.
         */
        private fun bounceIn(t: Double) = 1 - bounceOut(1 - t)
        /**
         * Each half runs a bounce at double speed and scales it into half of the output range.
         * Both halves give 0.5 at t = 0.5.
         */
        private fun bounceInOut(t: Double) = if (t < 0.5) (1 - bounceOut(1 - 2 * t)) / 2 else (1 + bounceOut(2 * t - 1)) / 2
        private fun sinIn(t: Double) = 1 - cos(t * PI / 2)
        private fun sinOut(t: Double) = sin(t * PI / 2)
        private fun sinInOut(t: Double) = -(cos(PI * t) - 1) / 2
    }

    /** Minimal JSON object/array scanner over raw bytes. */
    class JsonDoc(private val b: ByteArray) {
        /**
         * Maps each top-level key to the half-open byte range of its value. A repeated key keeps
         * the range of its last occurrence. Keys are the raw bytes between the quotes, with
         * escapes left undecoded.
         */
        val members: Map<String, IntRange> by lazy { scan() }
        fun has(name: String) = name in members
        /**
         * Returns a copy, so changes to it do not reach the scanned bytes. The result is null when
         * the key is absent.
         */
        fun member(name: String): ByteArray? = members[name]?.let { b.copyOfRange(it.first, it.last + 1) }

        /** Each element of the array member [name], as raw JSON bytes. */
        fun arrayElements(name: String): Sequence<ByteArray> = sequence {
            val r = members[name] ?: return@sequence
            // Uses the same skipping rules as scan. For {"a": [1, 2]}, it yields "1" and then "2"
            // before stopping at the closing bracket.
            var i = skipWs(r.first)
            if (i >= b.size || b[i] != '['.code.toByte()) return@sequence
            i++
            while (true) {
                i = skipWs(i); if (i >= b.size) return@sequence
                if (b[i] == ']'.code.toByte()) return@sequence
                // A malformed element ends the sequence quietly and yields nothing past the last
                // good element.
                val end = skipValue(i); if (end < 0) return@sequence
                yield(b.copyOfRange(i, end))
                i = skipWs(end)
                if (i < b.size && b[i] == ','.code.toByte()) i++ else return@sequence
            }
        }

        /**
         * Stops at the first malformed token and returns every member found before it. Input that
         * does not start with an object gives an empty map.
         */
        private fun scan(): Map<String, IntRange> {
            val out = HashMap<String, IntRange>()
            var i = skipWs(0)
            if (i >= b.size || b[i] != '{'.code.toByte()) return out
            i++
            while (true) {
                i = skipWs(i)
                if (i >= b.size || b[i] == '}'.code.toByte()) return out
                if (b[i] != '"'.code.toByte()) return out
                val keyEnd = skipString(i + 1); if (keyEnd < 0) return out
                // Decodes from offset i + 1 so the opening quote is left out; the closing quote
                // sits at keyEnd.
                val key = String(b, i + 1, keyEnd - i - 1, Charsets.UTF_8)
                i = skipWs(keyEnd + 1)
                if (i >= b.size || b[i] != ':'.code.toByte()) return out
                val vStart = skipWs(i + 1)
                val vEnd = skipValue(vStart); if (vEnd < 0) return out
                // For {"a": [1, 2]}, the value starts at '[' (index 6) and ends just past ']'
                // (index 12). The range 6 until 12 therefore covers "[1, 2]".
                out[key] = vStart until vEnd
                i = skipWs(vEnd)
                if (i < b.size && b[i] == ','.code.toByte()) i++ else return out
            }
        }

        /** Index just past the JSON value starting at [start] (string / object / array / literal / number), or -1. */
        private fun skipValue(start: Int): Int {
            val i = start
            if (i >= b.size) return -1
            when (b[i]) {
                '"'.code.toByte() -> { val e = skipString(i + 1); return if (e < 0) -1 else e + 1 }
                '{'.code.toByte(), '['.code.toByte() -> {
                    // Tracks one depth counter for both bracket kinds, so the value ends when the
                    // count returns to zero.
                    var depth = 0; var k = i
                    while (k < b.size) {
                        when (b[k]) {
                            '"'.code.toByte() -> { k = skipString(k + 1); if (k < 0) return -1 }
                            '{'.code.toByte(), '['.code.toByte() -> depth++
                            '}'.code.toByte(), ']'.code.toByte() -> { depth--; if (depth == 0) return k + 1 }
                        }
                        k++
                    }
                    // Reached when the input ends before the brackets balance.
                    return -1
                }
                else -> { // number / true / false / null
                    var k = i
                    // A literal runs until a delimiter or whitespace. If start already sits on
                    // one, the result is start itself and the range is empty.
                    while (k < b.size) { val c = b[k]; if (c == ','.code.toByte() || c == '}'.code.toByte() || c == ']'.code.toByte() || c == ' '.code.toByte() || c == '\t'.code.toByte() || c == '\n'.code.toByte() || c == '\r'.code.toByte()) break; k++ }
                    return k
                }
            }
        }

        /** [start] points just after the opening quote; returns the index of the closing quote, or -1. */
        private fun skipString(start: Int): Int {
            var i = start
            while (i < b.size) {
                val c = b[i]
                // A backslash skips the next byte as well, so an escaped quote never ends the
                // string. Bytes of multi-byte UTF-8 characters are all 0x80 or higher, so they
                // never match a quote or a backslash.
                if (c == '\\'.code.toByte()) { i += 2; continue }
                if (c == '"'.code.toByte()) return i
                i++
            }
            return -1
        }

        private fun skipWs(start: Int): Int {
            var i = start
            while (i < b.size) {
                val c = b[i]
                if (c == ' '.code.toByte() || c == '\t'.code.toByte() || c == '\n'.code.toByte() || c == '\r'.code.toByte()) i++ else break
            }
            // Returns b.size when only whitespace remains, and callers treat that as the end of
            // the input.
            return i
        }
    }

/*
 * Holds the intermediate data for converting PEC charts and PGR curves into Pez: parsed lines, raw
 * notes, poses and piecewise-linear evaluators. Raw PEC events gathered per channel in PecLineData
 * become PecTrack curves, where each event continues from the previous event's value. LayerAnim
 * adds several Anim layers into one movement channel, and ParsedLine bundles those channels with
 * notes, control events and optional PGR pairs. PgrSeg evaluates one linear PGR segment, clamped
 * at both ends.
 */
/**
 * Importador de charts PEC (y de curvas PGR) a Pez.
 */
    /**
     * Línea ya parseada: los canales de movimiento como [LayerAnim] más las notas crudas, la jerarquía,
     * los eventos de control y los datos opcionales de texto, escala, color y curvas PGR.
     * When pgrX is non-null, buildPose ignores the LayerAnim channels and bakes only the pgr
     * sequences.
     */
    private class ParsedLine(
        val name: String,
        val texture: String, val attachUi: String,
        val moveX: LayerAnim, val moveY: LayerAnim, val rotate: LayerAnim, val speed: LayerAnim, val alpha: LayerAnim,
        val rawNotes: List<RawNote>,
        // Índice de la línea padre.
        val father: Int,
        val rotWithFather: Boolean,
        val ctrlY: List<CtrlEvent>, val ctrlPos: List<CtrlEvent>, val ctrlSize: List<CtrlEvent>,
        val ctrlAlpha: List<CtrlEvent>, val incline: List<InclineEvent>,
        // Texto de la línea y sus eventos de texto; vacíos por defecto.
        val lineText: String = "", val textEvents: List<TextEvent> = emptyList(),
        // Escala de la línea; sin eventos por defecto.
        val scaleXEv: Anim = Anim(emptyList()), val scaleYEv: Anim = Anim(emptyList()),
        val zOrder: Int = 0,
        val colorEvents: List<ColorEvent> = emptyList(),
        val cover: Boolean = false,
        // Curvas PGR por parámetro como pares (tiempo, valor); null = sin curva.
        // PGR 格式的 (时间, 值) 序列；[pgrX] 非 null 时走 [buildPosePgr]。
        val pgrX: List<Pair<Double, Double>>? = null,
        val pgrY: List<Pair<Double, Double>>? = null,
        val pgrRot: List<Pair<Double, Double>>? = null,
        val pgrAlpha: List<Pair<Double, Double>>? = null,
        val pgrSpeed: List<Pair<Double, Double>>? = null,
        val pgrBpm: Double? = null
    )

    /** Evento PEC: inicio, fin y valor. */
    // 一个 PEC 事件：时段 [start,end]（秒）与取值 value。
    private class PecEvent(val start: Double, val end: Double, val value: Double)

    /** Línea PEC con sus canales de eventos y sus notas. */
    // PEC 单条判定线的事件与音符
    private class PecLineData {
        /**
         * Events may be appended in any order, since PecTrack sorts them by start and then end
         * when it builds a curve.
         */
        val x = ArrayList<PecEvent>()
        val y = ArrayList<PecEvent>()
        val rot = ArrayList<PecEvent>()
        val alpha = ArrayList<PecEvent>()
        val speed = ArrayList<PecEvent>()
        val notes = ArrayList<RecordedNote>()
    }

    /**
     * Curva de un parámetro a partir de sus eventos ordenados por inicio y fin: cada tramo va del valor
     * anterior (al principio, `fallback`) al valor del evento con interpolación lineal. Los eventos con
     * valores no finitos se descartan.
     */
    private class PecTrack(events: List<PecEvent>, private val fallback: Double) {
        private class Seg(val s: Double, val e: Double, val from: Double, val to: Double)
        private val segs = ArrayList<Seg>()
        init {
            var prev = fallback
            for (b in events.sortedWith(compareBy({ it.start }, { it.end }))) {
                // A skipped event does not update prev, so the next segment starts from the last
                // finite value.
                if (!b.start.isFinite() || !b.end.isFinite() || !b.value.isFinite()) continue
                // Example: with fallback 0 and events (0, 4, 3) then (6, 8, 1), the segments run
                // 0→3 over 0..4 and 3→1 over 6..8.
                segs.add(Seg(b.start, b.end, prev, b.value))
                prev = b.value
            }
        }
        fun at(t: Double): Double {
            // With no usable events the result is the fallback.
            if (segs.isEmpty()) return fallback
            // Before the first segment the curve holds that segment's starting value, which is the
            // fallback.
            if (t < segs[0].s) return segs[0].from
            var lo = 0; var hi = segs.size - 1
            // Keeps segs[lo].s <= t, which holds from the start because the check above ruled out
            // t < segs[0].s.
            while (lo + 1 < hi) { val m = (lo + hi) / 2; if (segs[m].s <= t) lo = m else hi = m }
            var i = lo
            // The search never tests hi, so this scan moves on to the last segment starting at or
            // before t. With starts 0, 2, 4 and t = 5, the search stops at index 1 and the scan
            // moves to 2.
            while (i + 1 < segs.size && segs[i + 1].s <= t) i++
            val seg = segs[i]
            // A segment with zero or negative length jumps straight to its value.
            if (seg.e <= seg.s) return seg.to
            if (t >= seg.e) return seg.to
            val k = ((t - seg.s) / (seg.e - seg.s)).coerceIn(0.0, 1.0)
            // Example: segment 0..4 going from 1 to 3, at t = 1, gives k = 0.25 and the value 1.5.
            // Between segments, the check above holds the last value reached.
            return seg.from + (seg.to - seg.from) * k
        }
    }

    /** Pose de una línea: movimiento, rotación, velocidad, alpha, escala y sus keyframes. */
    /**
     * 单条线的初始姿态（0 秒处）与烘焙出的关键帧：
     * - pct：初始 y 转成 UI ±2000 区间 round 后的值。
     * - moveX/moveY：初始位置。
     * - rotate：初始旋转角（度）。
     * - speed：初始速度。
     * - alpha：初始 alpha ∈ [0,1]。
     * - scaleX/Y：初始缩放（1.0 = 不缩放）。
     * - keyframes：用于 LineData 烘焙。time 单位 ms。
     */
    private class Pose(
        val pct: Int,
        val moveX: Float,
        val moveY: Float,
        val rotate: Float,
        val speed: Float,
        val alpha: Float,
        val scaleX: Float = 1f,
        val scaleY: Float = 1f,
        val keyframes: List<LineKeyframe>
    )

    /** Nota cruda del chart. */
    private class RawNote(
        val type: Int,
        val startSec: Double, val endSec: Double,
        val startBeats: Double, val startDenom: Int,
        val above: Boolean,
        val positionX: Double, val yOffset: Double,
        val fake: Boolean, val alpha: Double,
        val size: Float, val speed: Float,
        val visibleTime: Double,
        val judgeArea: Float = 1f,
        /** Color de la nota; -1 por defecto. */
        val tint: Int = -1,
        /** Color al impactar; -1 por defecto. */
        val tintHit: Int = -1,
        val hitsound: String = ""
    )
}
