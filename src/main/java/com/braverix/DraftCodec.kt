/*
 * Converts a chart draft to and from a line-per-record text form of space-separated fields, and
 * also reads a JSON form. The draft holds lines with keyframes and events, notes, clipboard
 * blocks, noise areas, layer declarations, video backgrounds and an effects string. encode writes
 * each Line's base record, its keyframes and its optional records, then the notes, the clipboard
 * entries and a noise block that is cached between calls. decode strips a BOM and picks decodeJson
 * or decodeText by the first character. decodeText dispatches each record by its leading tag,
 * creates lines on demand through lineOf, then fixes up keyframe scales, legacy globals and orphan
 * notes. Floats are written by appF in fixed point and read back through Toks, which tries fast
 * scanners before standard parsing.
 */
package com.braverix

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * 草稿文件编解码: 逐行文本格式 (首行为草稿头), 解码时亦兼容 JSON 草稿
 *
 * 浮点数一律按至多四位小数写出, 不依赖 Locale
 */
object DraftCodec {

    /**
     * decodeText only checks that some line starts with '#', so the version text after it is not
     * compared when reading.
     */
    const val HEADER = "#FRPHI-DRAFT 3"

    /** posPct 未设置标记 */
    const val POS_UNSET = Int.MIN_VALUE

    /** 定点精度: 小数点后四位 */
    private const val DECIMALS = 10_000

    /** 10 的幂表, 按小数位数换算 */
    private val POW10F = floatArrayOf(1f, 10f, 100f, 1000f, 10000f, 100000f)

    /**
     * 将判定线、音符、剪贴板、噪声区域等编码为草稿文本
     */
    fun encode(
        lines: List<Line>,
        notes: List<RecordedNote>,
        clip: List<RecordView.ClipEntry>? = emptyList(),
        noise: List<NoiseArea> = emptyList(),
        declaredLayers: Set<Int> = emptySet(),
        declaredNoiseLayers: Set<String> = emptySet(),
        videos: List<VideoBg> = emptyList(),
        extraEffects: String = ""
    ): String {
        // 预估缓冲区大小
        val capacity = notes.size * 34 + 160 + lines.sumOf { it.keyframes.size } * 34
        // The buffer size is a rough guess; for example, 100 notes and 10 keyframes give 100*34 +
        // 160 + 10*34 = 3900 chars.
        val sb = StringBuilder(capacity)
        sb.append(HEADER).append('\n')
        // Blank effects produce no record at all, and decode then leaves the effects text as "".
        if (extraEffects.isNotBlank()) {
            // 经 JSONArray 规整, 无法解析时原样写出
            val normalized = runCatching { JSONArray(extraEffects).toString() }.getOrDefault(extraEffects)
            // Line breaks become spaces so the whole effects text stays in one record line; the
            // reader trims the rest of that record.
            sb.append("").append(normalized.replace('\n', ' ').replace('\r', ' ')).append('\n')
        }
        // Each declared layer id gets its own record line, in the set's iteration order.
        for (ln in declaredLayers) sb.append("").append(ln).append('\n')
        // Empty noise-layer names are skipped, which matches the reader ignoring blank names.
        for (t in declaredNoiseLayers) if (t.isNotEmpty()) sb.append("").append(t).append('\n')
        // Writes the video fields as startMs, scaleMode, alpha, dim and file name; spaces in the
        // name become '_', and an empty name becomes "-", which the VB reader drops.
        for (v in videos) sb.append("").append(v.startMs).append(' ').append(v.scaleMode).append(' ')
            .append(v.alpha.f()).append(' ').append(v.dim.f()).append(' ')
            .append(if (v.fileName.isEmpty()) "-" else v.fileName.replace(' ', '_')).append('\n')
        // All records of one line are written together, but the reader keys every record by line
        // id, so their order only matters through insertion order for id-less LN records.
        for (l in lines) {
            // Writes seven fields: id, posPct, moveX, moveY, rotate, clamped speed and alpha; the
            // L reader needs at least six, with alpha optional.
            sb.append("").append(l.id).append(' ').append(l.posPct).append(' ').append(l.moveX.f()).append(' ')
                .append(l.moveY.f()).append(' ').append(l.rotate.f()).append(' ').append(clampStoreSpeed(l.speed).f()).append(' ')
                .append(l.alpha.f()).append('\n')
            // Each keyframe record has nine fields (id, time and seven floats), so the K reader's
            // field count of six or more selects the format that carries a line id.
            for (k in l.keyframes) {
                sb.append("").append(l.id).append(' ').append(k.timeMs).append(' ')
                // appF is used directly here to skip the temporary String that f() would allocate
                // for every keyframe float.
                sb.appF(k.moveX)
                sb.append(' ')
                sb.appF(k.moveY)
                sb.append(' ')
                sb.appF(k.rotate)
                sb.append(' ')
                sb.appF(clampStoreSpeed(k.speed))
                sb.append(' ')
                sb.appF(k.alpha)
                sb.append(' ')
                sb.appF(k.scaleX)
                sb.append(' ')
                sb.appF(k.scaleY)
                sb.append('\n')
            }
            // The name is written without escaping; the LN reader splits only once, so spaces
            // inside the name survive.
            if (l.name.isNotEmpty()) {
                sb.append("").append(l.id).append(' ').append(l.name).append('\n')
            }
            // Text takes precedence over texture: the text goes last because the LT reader splits
            // into at most four parts, which keeps spaces inside the text.
            if (l.lineText.isNotEmpty()) {
                sb.append("").append(l.id).append(' ').append(l.scaleX.f()).append(' ')
                    .append(l.scaleY.f()).append(' ').append(l.lineText).append('\n')
                // A second record follows with the enter/exit effect ids and their durations; the
                // LFX reader clamps the effects and floors the durations at 0.
                sb.append("").append(l.id).append(' ').append(l.textEnterFx).append(' ')
                    .append(l.textExitFx).append(' ').append(l.textEnterMs).append(' ').append(l.textExitMs).append('\n')
            } else if (l.texture.isNotEmpty()) {
                // Texture record: scale plus the texture name, with spaces turned into '_'.
                sb.append("").append(l.id).append(' ').append(l.scaleX.f()).append(' ')
                    .append(l.scaleY.f()).append(' ')
                    .append(if (l.texture.isEmpty()) "-" else l.texture.replace(' ', '_')).append('\n')
            } else if (kotlin.math.abs(l.scaleX - 1f) > 0.0001f || kotlin.math.abs(l.scaleY - 1f) > 0.0001f) {
                // Scale-only record, written when either axis differs from 1 by more than 0.0001;
                // for example, 1.00005 is not written and decodes back as 1.
                sb.append("").append(l.id).append(' ').append(l.scaleX.f()).append(' ')
                    .append(l.scaleY.f()).append('\n')
            }
            // 父线归属: 全为缺省值时不写
            if (l.fatherId != -1 || l.rotWithFather || l.zOrder != 0) {
                // Writes fatherId, rotWithFather as 0/1 and zOrder; records matching the defaults
                // -1/false/0 are omitted and the LF reader restores those same defaults.
                sb.append("").append(l.id).append(' ').append(l.fatherId).append(' ')
                    .append(if (l.rotWithFather) 1 else 0).append(' ').append(l.zOrder).append('\n')
            }
            // Writes one record per control event; the tag numbers 1–4 match the Y/Pos/Size/Alpha
            // branches of the LC reader.
            fun ctrl(tag: Int, list: List<CtrlEvent>) {
                for (e in list) sb.append("").append(l.id).append(' ').append(tag).append(' ')
                    .append(e.x.f()).append(' ').append(e.value.f()).append(' ').append(e.easing).append('\n')
            }
            // Unknown tags are never produced here; the LC reader ignores any tag outside 1–4.
            ctrl(1, l.ctrlYEvents); ctrl(2, l.ctrlPosEvents); ctrl(3, l.ctrlSizeEvents); ctrl(4, l.ctrlAlphaEvents)
            // Writes the header fields, then " |start|end"; '|' inside either text becomes '/',
            // because the LX reader splits on the first two bars.
            for (t in l.textEvents) sb.append("").append(l.id).append(' ').append(t.startMs).append(' ')
                .append(t.endMs).append(' ').append(t.easingType).append(' ')
                .append(t.font.replace(' ', '_')).append(' ').append(t.linkGroup).append(" |")
                .append(t.start.replace('|', '/')).append('|').append(t.end.replace('|', '/')).append('\n')
            // Colors are written as plain integers, and the CE reader parses them with
            // toIntOrNull.
            for (e in l.colorEvents) sb.append("").append(l.id).append(' ').append(e.startMs).append(' ')
                .append(e.endMs).append(' ').append(e.start).append(' ').append(e.end).append(' ')
                .append(e.easingType).append('\n')
            // The cover flag is written only when true; the LCV reader treats only the value 1 as
            // true.
            if (l.cover) sb.append("").append(l.id).append(" 1\n")
            // Incline events: start/end time, start/end angle as floats, and the easing id.
            for (iE in l.inclineEvents) sb.append("").append(l.id).append(' ').append(iE.startMs).append(' ')
                .append(iE.endMs).append(' ').append(iE.start.f()).append(' ').append(iE.end.f())
                .append(' ').append(iE.easing).append('\n')
        }
        // Main notes are written after every line, so they come before any clipboard block marker.
        for (n in notes) writeNote(sb, n)
        // Each clipboard entry is a marker carrying its cut flag, followed by its notes; on decode
        // a CB record opens a block and later N records join it until the next CB or the end of
        // input.
        for (e in clip.orEmpty()) {
            sb.append("").append(if (e.cut) 1 else 0).append('\n')
            for (n in e.notes) writeNote(sb, n)
        }
        // The noise block always comes last.
        return sb.append(noiseBlock(noise)).toString()
    }

    /**
     * 噪声区域块缓存: 列表引用、项数及各项引用均未变时复用上次结果;
     * 未标记修改的区域直接沿用其原始 JSON
     */
    private var cachedNoiseRefs: Array<NoiseArea>? = null
    /**
     * Together with cachedNoiseRefs, these fields live on the singleton object, so every encode
     * call reads and replaces the same cache.
     */
    private var cachedNoiseList: List<NoiseArea>? = null
    private var cachedNoiseBlock: String = ""

    /** 每个噪声区域的预估字符数 */
    private const val NOISE_PER_AREA = 420

    /**
     * An empty list returns "" without touching the cache.
     */
    private fun noiseBlock(noise: List<NoiseArea>): String {
        if (noise.isEmpty()) return ""
        val size = noise.size
        val refs = cachedNoiseRefs
        // Reuse requires the same list instance, the same size and the identical area object at
        // every index; the areas' contents are not compared.
        if (cachedNoiseList === noise && refs != null && refs.size == size) {
            var same = true
            for (i in 0 until size) if (refs[i] !== noise[i]) { same = false; break }
            if (same) return cachedNoiseBlock
        }
        // Capacity is 420 chars per area, capped at 4,194,304; for example, 20 areas reserve 8400.
        val sb = StringBuilder(minOf(size * NOISE_PER_AREA, 4_194_304))
        noise.forEach { area ->
            val obj = area.raw?.let { if (area.dirty) null else it } ?: NoiseArea.toJsonObject(area)
            // Line breaks in the JSON are flattened so each area stays a single record, which the
            // NA reader parses as one JSONObject.
            sb.append("").append(obj.toString().replace('\n', ' ').replace('\r', ' ')).append('\n')
        }
        val rendered = sb.toString()
        cachedNoiseBlock = rendered
        cachedNoiseList = noise
        // An array snapshot is kept so that element replacements made later in a mutable list show
        // up in the identity comparison above.
        cachedNoiseRefs = noise.toTypedArray()
        return rendered
    }

    /**
     * Writes eight base fields (lineId, type, start, end, posX, pass, above, fake); the N reader
     * needs at least eight to use this layout.
     */
    private fun writeNote(sb: StringBuilder, n: RecordedNote) {
        sb.append("").append(n.lineId).append(' ').append(n.type).append(' ')
            .append(n.startMs).append(' ').append(n.endMs).append(' ')
            .append(n.posX.f()).append(' ').append(n.pass).append(' ')
            .append(if (n.above) 1 else 0).append(' ').append(if (n.fake) 1 else 0)
        // 附加字段仅在非缺省时写出
        if (n.speed != 1f || n.yOffset != 0f || n.alpha != 1f || n.size != 1f || n.visibleTime != 999999f || n.hasExtExtras) {
            // The five extra floats are also written when the extended fields are present, so that
            // judgeArea and the later fields stay at indices 13–16 for the reader.
            sb.append(' ').append(n.speed.f()).append(' ').append(n.yOffset.f()).append(' ')
                .append(n.alpha.f()).append(' ').append(n.size.f()).append(' ').append(n.visibleTime.f())
        }
        // Writes judgeArea, tint, tintHit and hitsound; an empty hitsound becomes "-", and spaces
        // become '_', which the reader reverses.
        if (n.hasExtExtras) {
            sb.append(' ').append(n.judgeArea.f()).append(' ').append(n.tint).append(' ')
                .append(n.tintHit).append(' ')
                .append(if (n.hitsound.isEmpty()) "-" else n.hitsound.replace(' ', '_'))
        }
        sb.append('\n')
    }

    /** 单线草稿的编码入口 */
    fun encode(
        notes: List<RecordedNote>, keyframes: List<LineKeyframe>,
        moveX: Float, moveY: Float, rotate: Float, speed: Float
    ): String {
        val main = Line(0).apply {
            this.moveX = moveX; this.moveY = moveY
            this.rotate = rotate; this.speed = speed // encode 内 clampStoreSpeed 钳压
            this.keyframes.addAll(keyframes)
            // invalidate is called after the keyframes are added, as decodeText also does for
            // every line it returns.
            invalidate()
        }
        // Only the lines and notes are passed, so every other section takes its empty default.
        return encode(listOf(main), notes)
    }

    /**
     * @property clip 剪贴板块 (解码自 CB 行)
     * @property noise 噪声区域 (解码自 NA 行)
     */
    class Draft(
        val lines: List<Line>,
        val notes: List<RecordedNote>,
        val clip: List<RecordView.ClipEntry> = emptyList(),
        val noise: List<NoiseArea> = emptyList(),
        val declaredLayers: Set<Int> = emptySet(),
        val declaredNoiseLayers: Set<String> = emptySet(),
        val videos: List<VideoBg> = emptyList(),
        /** EF 行携带的效果文本 (空=无) */
        val extraEffects: String = ""
    ) {
        // 兼容单线草稿: 取首条线的参数
        val keyframes: List<LineKeyframe> get() = lines.firstOrNull()?.keyframes ?: emptyList()
        /**
         * With no lines at all, the legacy accessors fall back to 0 and a speed of 1.
         */
        val moveX: Float get() = lines.firstOrNull()?.moveX ?: 0f
        val moveY: Float get() = lines.firstOrNull()?.moveY ?: 0f
        val rotate: Float get() = lines.firstOrNull()?.rotate ?: 0f
        val speed: Float get() = lines.firstOrNull()?.speed ?: 1f
    }

    /**
     * 草稿文本 → Draft (自行判别文本 / JSON), 无法解析时返回 null.
     * 首字符为 '{' 时按 JSON 解析
     */
    fun decode(text: String): Draft? {
        // 去掉开头的 BOM
        val t = text.trimStart('\uFEFF')
        // Text that is empty after stripping the BOM is not a draft.
        if (t.isEmpty()) return null
        // Any other first character, including leading whitespace, goes to the text reader.
        return if (t.startsWith("{")) decodeJson(t) else decodeText(t)
    }

    private fun decodeText(text: String): Draft? {
        val notes = ArrayList<RecordedNote>()
        val lines = LinkedHashMap<Int, Line>() // id → Line
        val clip = ArrayList<RecordView.ClipEntry>()
        // The cut flag of the currently open clipboard block.
        var clipCut = false
        // null means no block is open, so N records go to the main note list.
        var clipNotes: MutableList<RecordedNote>? = null
        // Flushes the open block; a block with no notes is dropped rather than kept empty.
        fun closeClip() {
            val cn = clipNotes
            if (cn != null && cn.isNotEmpty()) clip.add(RecordView.ClipEntry(cn, clipCut))
            clipNotes = null
        }
        // NA 行的 JSON 先收集, 全部读完后统一解析
        val naObjs = ArrayList<JSONObject>()
        val declaredLayers = LinkedHashSet<Int>()
        val declaredNoiseLayers = LinkedHashSet<String>()
        val videos = ArrayList<VideoBg>()
        var effects = ""
        // Set by any line starting with '#'; it lets a header-only file decode to an empty draft.
        var hasHeader = false
        // Becomes true only on a valid L record, which decides whether the legacy globals below
        // are applied.
        var hasL = false
        // 旧版草稿的全局移动/旋转/流速, 无 L 行时写入 0 号线
        var mx = 0f; var my = 0f; var rot = 0f; var spd = 1f
        // 未带缩放的关键帧, 待全部行读完后继承所属线的缩放
        val pendingScaleFix = ArrayList<Pair<Line, Int>>()
        // lineSequence splits on \n, \r\n and \r; each record is then trimmed.
        for (raw in text.lineSequence()) {
            val s = raw.trim()
            if (s.isEmpty()) continue
            if (s[0] == '#') { hasHeader = true; continue }
            val sp = s.indexOf(' ')
            // Records with no space are skipped; for example, a bare "CB" without a flag opens no
            // block.
            if (sp <= 0) continue
            val tag = s.substring(0, sp)
            val rest = s.substring(sp + 1)
            when (tag) {
                "K" -> {
                    // 按字段数区分带线 id 的新格式与旧格式
                    var fields = 1
                    // The field count is the number of spaces after the tag plus one; for example,
                    // "K 0 1000 0 0 0 1 1 1 1" counts 9.
                    for (c in sp + 1 until s.length) if (s[c] == ' ') fields++
                    val tk = Toks(s, sp + 1)
                    if (fields >= 6) {
                        val lid = tk.nextInt() ?: 0
                        val t = tk.nextLong()
                        val kmx = tk.nextFloat()
                        val kmy = tk.nextFloat()
                        val krot = tk.nextFloat()
                        val kspd = tk.nextFloat()
                        // The time and the three motion floats are required; speed, alpha and
                        // scale default to 1.
                        if (t != null && kmx != null && kmy != null && krot != null) {
                            val kalpha = tk.nextFloat()
                            val ksx = tk.nextFloat()
                            val ksy = tk.nextFloat()
                            val l = lineOf(lines, lid)
                            l.keyframes.add(LineKeyframe(t, kmx, kmy, krot, clampStoreSpeed(kspd ?: 1f),
                                kalpha ?: 1f, ksx ?: 1f, ksy ?: 1f))
                            // A keyframe without scale is remembered by its index, so it can later
                            // take the line's scale once every LP/LS/LT record has been read.
                            if (ksx == null || ksy == null) pendingScaleFix.add(l to l.keyframes.size - 1)
                        }
                    } else if (fields >= 4) {
                        val t = tk.nextLong()
                        val kmx = tk.nextFloat()
                        val kmy = tk.nextFloat()
                        val krot = tk.nextFloat()
                        if (t != null && kmx != null && kmy != null && krot != null) {
                            lineOf(lines, 0).keyframes.add(LineKeyframe(t, kmx, kmy, krot))
                        }
                    }
                }
                "EF" -> effects = rest.trim()
                "L" -> {
                    val p = rest.split(' ')
                    // Fewer than six fields ignores the record entirely and leaves hasL unchanged.
                    if (p.size >= 6) {
                        hasL = true
                        val l = lineOf(lines, p[0].toIntOrNull() ?: 0)
                        // 轴上位置百分比, 缺省 60
                        l.posPct = (p[1].toIntOrNull() ?: 60).let { if (it == POS_UNSET) it else it.coerceIn(-2000, 2000) } // 钳入有效范围, 未设置标记保留
                        // Unparseable fields fall back to 0, and speed to 1 before clamping.
                        l.moveX = p[2].toFloatOrNull() ?: 0f
                        l.moveY = p[3].toFloatOrNull() ?: 0f
                        l.rotate = p[4].toFloatOrNull() ?: 0f
                        // Speed goes through the same clampStoreSpeed as on encode, so reading and
                        // writing a draft stores the same bounded value.
                        l.speed = clampStoreSpeed(p[5].toFloatOrNull() ?: 1f)
                        // 无第 7 段时不透明度缺省为 1
                        l.alpha = p.getOrNull(6)?.toFloatOrNull() ?: 1f
                    }
                }
                "N" -> {
                    val p = rest.split(' ')
                    // The eight-field layout; fields 8–16 are optional and take defaults such as
                    // 999999 for visibleTime and -1 for both tints.
                    if (p.size >= 8) {
                        val lid = p[0].toIntOrNull() ?: 0
                        val type = p[1].toIntOrNull()
                        val start = p[2].toLongOrNull()
                        val end = p[3].toLongOrNull()
                        val posX = p[4].toFloatOrNull()
                        // Notes missing their type, times or posX are dropped silently.
                        if (type != null && start != null && end != null && posX != null) {
                            val note = RecordedNote(type, start, end, posX,
                                p[5].toIntOrNull() ?: 1, lid,
                                (p[6].toIntOrNull() ?: 1) != 0, (p[7].toIntOrNull() ?: 0) != 0,
                                p.getOrNull(8)?.toFloatOrNull() ?: 1f,
                                p.getOrNull(9)?.toFloatOrNull() ?: 0f,
                                p.getOrNull(10)?.toFloatOrNull() ?: 1f,
                                p.getOrNull(11)?.toFloatOrNull() ?: 1f,
                                p.getOrNull(12)?.toFloatOrNull() ?: 999999f,
                                p.getOrNull(13)?.toFloatOrNull() ?: 1f,
                                p.getOrNull(14)?.toIntOrNull() ?: -1,
                                p.getOrNull(15)?.toIntOrNull() ?: -1,
                                p.getOrNull(16)?.takeIf { it != "-" }?.replace('_', ' ') ?: "")
                            // 处于剪贴板块内时归入该块
                            (clipNotes ?: notes).add(note)
                        }
                    } else if (p.size >= 5) {
                        // 旧格式: 无线 id
                        val type = p[0].toIntOrNull()
                        // Older layout without a line id, taking pass from the fifth field.
                        val start = p[1].toLongOrNull()
                        val end = p[2].toLongOrNull()
                        val posX = p[3].toFloatOrNull()
                        // Notes in this layout always go to the main list, even inside a clipboard
                        // block.
                        if (type != null && start != null && end != null && posX != null) {
                            notes.add(RecordedNote(type, start, end, posX, p[4].toIntOrNull() ?: 1))
                        }
                    }
                }
                "CB" -> {
                    // 结束上一剪贴板块, 开始新块
                    closeClip()
                    // Any nonzero first field marks the new block as cut; a missing or bad field
                    // gives 0.
                    clipCut = (rest.split(' ').firstOrNull()?.toIntOrNull() ?: 0) != 0
                    // A fresh list is opened even when the previous block was empty and dropped.
                    clipNotes = ArrayList()
                }
                "CE" -> {
                    // CE: lid, start, end, startColor, endColor, easing; the lid, start and start
                    // color are required.
                    val p = rest.split(' ')
                    val lid = p.getOrNull(0)?.toIntOrNull()
                    val start = p.getOrNull(1)?.toLongOrNull()
                    val startColor = p.getOrNull(3)?.toIntOrNull()
                    if (lid != null && start != null && startColor != null) {
                        // A missing end time or end color repeats the start, making a constant
                        // event.
                        val end = p.getOrNull(2)?.toLongOrNull() ?: start
                        val endColor = p.getOrNull(4)?.toIntOrNull() ?: startColor
                        lineOf(lines, lid).colorEvents.add(ColorEvent(start, end, startColor, endColor,
                            p.getOrNull(5)?.toIntOrNull() ?: 1))
                    }
                }
                "LC" -> {
                    // LC: lid, type, x, value, easing with easing defaulting to 1.
                    val p = rest.split(' ')
                    val lid = p.getOrNull(0)?.toIntOrNull()
                    val type = p.getOrNull(1)?.toIntOrNull()
                    val x = p.getOrNull(2)?.toFloatOrNull()
                    val value = p.getOrNull(3)?.toFloatOrNull()
                    val easing = p.getOrNull(4)?.toIntOrNull() ?: 1
                    if (lid != null && type != null && x != null && value != null) {
                        val e = CtrlEvent(x, value, easing)
                        // 1=Y 2=Pos 3=Size 4=Alpha
                        when (type) {
                            // lineOf is called only inside a matching branch, so an unknown type
                            // does not create a line.
                            1 -> lineOf(lines, lid).ctrlYEvents.add(e)
                            2 -> lineOf(lines, lid).ctrlPosEvents.add(e)
                            3 -> lineOf(lines, lid).ctrlSizeEvents.add(e)
                            4 -> lineOf(lines, lid).ctrlAlphaEvents.add(e)
                        }
                    }
                }
                "LF" -> {
                    // LF: a missing father id, flag or zOrder resets it to -1, false or 0.
                    val p = rest.split(' ')
                    p.getOrNull(0)?.toIntOrNull()?.let { lid ->
                        val l = lineOf(lines, lid)
                        l.fatherId = p.getOrNull(1)?.toIntOrNull() ?: -1
                        l.rotWithFather = (p.getOrNull(2)?.toIntOrNull() ?: 0) != 0
                        l.zOrder = p.getOrNull(3)?.toIntOrNull() ?: 0
                    }
                }
                "LI" -> {
                    // LI: all five of lid, times and angles must parse; easing defaults to 1.
                    val p = rest.split(' ')
                    val lid = p.getOrNull(0)?.toIntOrNull()
                    val start = p.getOrNull(1)?.toLongOrNull()
                    val end = p.getOrNull(2)?.toLongOrNull()
                    val startDeg = p.getOrNull(3)?.toFloatOrNull()
                    val endDeg = p.getOrNull(4)?.toFloatOrNull()
                    val easing = p.getOrNull(5)?.toIntOrNull() ?: 1
                    if (lid != null && start != null && end != null && startDeg != null && endDeg != null) {
                        lineOf(lines, lid).inclineEvents.add(InclineEvent(start, end, startDeg, endDeg, easing))
                    }
                }
                "LL" -> rest.trim().toIntOrNull()?.let { declaredLayers.add(it) }
                "LN" -> { // 无行 id 时归入最后一条线
                    // Splitting once keeps spaces in the name; with no numeric id, the name goes
                    // to the most recently created line, or nowhere if there are none yet.
                    val p = rest.split(' ', limit = 2)
                    val id = p.getOrNull(0)?.toIntOrNull()
                    val name = p.getOrNull(1) ?: ""
                    if (id != null) lineOf(lines, id).name = name
                    else (lines.values.lastOrNull())?.name = name
                }
                "LP" -> {
                    val p = rest.split(' ')
                    p.getOrNull(0)?.toIntOrNull()?.let { lid ->
                        val l = lineOf(lines, lid)
                        // LP sets the scale and texture together; "-" or a missing texture clears
                        // it, and underscores are kept as written.
                        l.scaleX = p.getOrNull(1)?.toFloatOrNull() ?: 1f
                        l.scaleY = p.getOrNull(2)?.toFloatOrNull() ?: 1f
                        l.texture = p.getOrNull(3)?.takeIf { it.isNotEmpty() && it != "-" } ?: ""
                    }
                }
                "LS" -> {
                    val p = rest.split(' ')
                    p.getOrNull(0)?.toIntOrNull()?.let { lid ->
                        val l = lineOf(lines, lid)
                        // LS sets only the scale, leaving texture and text untouched.
                        l.scaleX = p.getOrNull(1)?.toFloatOrNull() ?: 1f
                        l.scaleY = p.getOrNull(2)?.toFloatOrNull() ?: 1f
                    }
                }
                "LT" -> {
                    // Limit 4 keeps the rest of the record, spaces included, as the line text.
                    val p = rest.split(' ', limit = 4)
                    p.getOrNull(0)?.toIntOrNull()?.let { lid ->
                        val l = lineOf(lines, lid)
                        l.scaleX = p.getOrNull(1)?.toFloatOrNull() ?: 1f
                        l.scaleY = p.getOrNull(2)?.toFloatOrNull() ?: 1f
                        l.lineText = p.getOrNull(3) ?: ""
                    }
                }
                "LX" -> {
                    // "lid startMs endMs easing font linkGroup |起始文本|结束文本"; 无第二个 | 时起止文本相同
                    val bar = rest.indexOf('|'); if (bar >= 0) {
                        // The header fields come before the first '|', and the body after it holds
                        // the start text and end text.
                        val head = rest.substring(0, bar).trim().split(' '); val body = rest.substring(bar + 1)
                        val sep = body.indexOf('|')
                        // Requires a line id and a start time; for example, "3 1000 2000 1 - 0
                        // |a|b" gives time 1000–2000, easing 1, no font, link group 0, and texts
                        // "a" to "b".
                        head.getOrNull(0)?.toIntOrNull()?.let { lid ->
                            head.getOrNull(1)?.toLongOrNull()?.let { a ->
                                lineOf(lines, lid).textEvents.add(TextEvent(
                                    a, head.getOrNull(2)?.toLongOrNull() ?: a,
                                    if (sep >= 0) body.substring(0, sep) else body,
                                    if (sep >= 0) body.substring(sep + 1) else body, head.getOrNull(3)?.toIntOrNull() ?: 0,
                                    head.getOrNull(4)?.takeIf { it != "-" }?.replace('_', ' ') ?: "",
                                    head.getOrNull(5)?.toIntOrNull() ?: 0))
                            }
                        }
                    }
                }
                "NA" -> naObjs.add(runCatching { JSONObject(rest) }.getOrNull() ?: continue)
                "NL" -> rest.trim().takeIf { it.isNotEmpty() }?.let { declaredNoiseLayers.add(it) }
                // VB: "startMs scaleMode alpha dim 文件名"; 文件名为空或 "-" 时忽略该行
                "VB" -> {
                    // Limit 5 keeps spaces in the file name; scaleMode is clamped to 0–2 and alpha
                    // and dim to 0–1.
                    val p = rest.split(' ', limit = 5)
                    if (p.size >= 5) {
                        p[4].takeIf { it.isNotEmpty() && it != "-" }?.let { fn ->
                            videos.add(VideoBg(fn, p[0].toLongOrNull() ?: 0L, (p[1].toIntOrNull() ?: 0).coerceIn(0, 2),
                                (p[2].toFloatOrNull() ?: 1f).coerceIn(0f, 1f),
                                (p[3].toFloatOrNull() ?: 0f).coerceIn(0f, 1f)))
                        }
                    }
                }
                "mx" -> mx = rest.toFloatOrNull() ?: mx
                "my" -> my = rest.toFloatOrNull() ?: my
                "LCV" -> {
                    // LCV: only a flag of exactly 1 sets cover; anything else clears it.
                    val p = rest.split(' ')
                    p.getOrNull(0)?.toIntOrNull()?.let { lid ->
                        lineOf(lines, lid).cover = (p.getOrNull(1)?.toIntOrNull() ?: 0) == 1
                    }
                }
                "LFX" -> {
                    // LFX: effect ids go through TextFx.clampFx, and durations default to 300 and
                    // are floored at 0.
                    val p = rest.split(' ')
                    p.getOrNull(0)?.toIntOrNull()?.let { lid ->
                        val l = lineOf(lines, lid)
                        l.textEnterFx = TextFx.clampFx(p.getOrNull(1)?.toIntOrNull() ?: 0)
                        l.textExitFx = TextFx.clampFx(p.getOrNull(2)?.toIntOrNull() ?: 0)
                        l.textEnterMs = (p.getOrNull(3)?.toLongOrNull() ?: 300L).coerceAtLeast(0L)
                        l.textExitMs = (p.getOrNull(4)?.toLongOrNull() ?: 300L).coerceAtLeast(0L)
                    }
                }
                "rot" -> rot = rest.toFloatOrNull() ?: rot
                "spd" -> spd = rest.toFloatOrNull() ?: spd
            }
        }
        // Flushes the block still open at the end of input.
        closeClip()
        // Text with no header, no notes and no lines is rejected; clipboard-only content without a
        // header is rejected too.
        if (!hasHeader && notes.isEmpty() && lines.isEmpty()) return null
        if (!hasL) {
            // 旧版草稿: 全局参数写入 0 号线
            if (lines.isEmpty()) lines[0] = Line(0)
            val main = lines[0]!!
            main.posPct = POS_UNSET
            main.moveX = mx
            main.moveY = my
            main.rotate = rot
            main.speed = clampStoreSpeed(spd)
        }
        // Lines come out sorted by id, whatever order their records appeared in.
        val sorted = lines.values.toMutableList()
        sorted.sortBy { it.id }
        // Runs after every scale record is read; for example, a keyframe that lacks scale on a
        // line with LS 2 3 becomes scaleX 2, scaleY 3.
        for ((l, idx) in pendingScaleFix) {
            val kf = l.keyframes.getOrNull(idx) ?: continue
            l.keyframes[idx] = kf.copy(scaleX = l.scaleX, scaleY = l.scaleY)
        }
        // Each line is invalidated only after its keyframes are final.
        sorted.forEach { it.invalidate() }
        val ids = sorted.map { it.id }.toHashSet()
        val firstId = sorted.first().id
        // 所属线不存在的音符归入首条线
        val fixedNotes = notes.map { if (it.lineId !in ids) it.copy(lineId = firstId) else it }
        // Noise JSON is parsed once, in a single batch, after every record is read.
        val noise = if (naObjs.isEmpty()) emptyList() else NoiseArea.parseAllAuto(JSONArray(naObjs))
        return Draft(sorted, fixedNotes, clip, noise, declaredLayers, declaredNoiseLayers, videos, effects)
    }

    /** 按 id 取线, 不存在时创建 */
    private fun lineOf(map: LinkedHashMap<Int, Line>, id: Int): Line =
        map.getOrPut(id) { Line(id) }

    /**
     * Any exception while reading the JSON yields null; the result always has exactly one line, id
     * 0.
     */
    private fun decodeJson(text: String): Draft? {
        return try {
            val j = JSONObject(text)
            val notes = ArrayList<RecordedNote>()
            val arr = j.optJSONArray("notes")
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                notes.add(RecordedNote(o.optInt("", 1), o.optLong("", 0),
                    o.optLong("", 0), o.optDouble("", 0.0).toFloat(),
                    o.optInt("", 1), o.optInt("", 0),
                    o.optInt("", 1) != 0, o.optInt("", 0) != 0))
            }
            val main = Line(0).apply {
                moveX = j.optDouble("", 0.0).toFloat()
                moveY = j.optDouble("", 0.0).toFloat()
                rotate = j.optDouble("rot", 0.0).toFloat()
                this.speed = clampStoreSpeed(j.optDouble("", 1.0).toFloat())
                // A value of -1 maps to the unset marker, and a missing value also yields
                // Int.MIN_VALUE, which equals POS_UNSET.
                val oy = j.optInt("", Int.MIN_VALUE)
                posPct = if (oy != -1) oy else Int.MIN_VALUE
            }
            j.optJSONArray("")?.let { kfs ->
                for (i in 0 until kfs.length()) {
                    val k = kfs.optJSONObject(i) ?: continue
                    main.keyframes.add(LineKeyframe(k.optLong("", 0),
                        k.optDouble("", 0.0).toFloat(), k.optDouble("", 0.0).toFloat(),
                        k.optDouble("", 0.0).toFloat(), clampStoreSpeed(k.optDouble("", 1.0).toFloat())))
                }
            }
            // Invalidated after the keyframes are added, as in the text reader.
            main.invalidate()
            Draft(listOf(main), notes)
        } catch (_: Exception) { null }
    }

    /** 不依赖 Locale 的定点格式化, 至多四位小数, 去掉末尾的 0; 非有限值写 0 */
    private fun Float.f(): String = buildString(16) { appF(this@f) }

    /**
     * NaN and infinities fail the abs check and are written as "0".
     */
    private fun StringBuilder.appF(v: Float) {
        if (abs(v) <= Float.MAX_VALUE) {
            // Rounds to ten-thousandths; for example, 1.23456 becomes 12346, which prints as
            // "1.2346".
            var n = Math.round(v.toDouble() * DECIMALS)
            // The sign is written separately so both parts come from a non-negative count; for
            // example, -0.5 gives "-" then "0.5", while -0.00001 rounds to 0 and prints "0".
            if (n < 0) { append('-'); n = -n }
            append(n / DECIMALS)
            var frac = (n % DECIMALS).toInt()
            if (frac != 0) {
                // The fraction is zero-padded to four digits and then trailing zeros are cut; for
                // example, 500 gives "0500", written as ".05".
                val cs = CharArray(4) { '0' }
                for (k in 3 downTo 0) {
                    cs[k] = '0' + frac % 10
                    frac /= 10
                }
                var len = 4
                while (len > 0 && cs[len - 1] == '0') len--
                append('.').append(cs, 0, len)
            }
            return
        }
        append('0')
    }

    /** 超出单精度可精确表示的整数范围 (2^24) 时交由通用解析 */
    private const val FLOAT_EXACT_LIMIT = 16_777_216L

    /** 快速解析 "-?数字(.数字)?"; 无法处理时返回 null, 由调用方回退到通用解析 */
    private fun numAsFloat(s: String, from: Int, to: Int): Float? {
        // Parses the digits into an integer mantissa and counts the digits after the point.
        var i = from; var neg = false
        // An optional leading '+' or '-'; '+' leaves the value positive.
        if (i < to && (s[i] == '-' || s[i] == '+')) { neg = s[i] == '-'; i++ }
        var mant = 0L; var dot = false; var fd = 0L; var some = false
        while (i < to) {
            val ch = s[i]
            when {
                ch in '0'..'9' -> {
                    mant = mant * 10 + (ch - '0')
                    if (dot) fd++
                    if (mant < 0) return null
                    some = true
                }
                // A second '.', or any other character such as 'e', rejects the fast path.
                ch == '.' && !dot -> dot = true
                else -> return null
            }
            i++
        }
        // An input with no digits at all, such as "-", "." or an empty token, returns null.
        if (!some) return null
        // Mantissas from 2^24 upward go to standard parsing; for example, "12345678" is rejected
        // here.
        if (mant >= FLOAT_EXACT_LIMIT) return null
        // 小数位数超出幂表时交由通用解析
        if (fd >= POW10F.size) return null
        // For example, "1.25" gives mantissa 125 with 2 fraction digits, so 125 / 100 = 1.25.
        val core = if (fd == 0L) mant.toFloat() else mant / POW10F[fd.toInt()]
        return if (neg) -core else core
    }

    /** 整数串扫描 (可带正负号); 非数字或溢出时返回 null */
    private fun longAt(s: String, from: Int, to: Int): Long? {
        // Same sign handling as numAsFloat, but no point is accepted.
        var i = from; var neg = false
        if (i < to && (s[i] == '-' || s[i] == '+')) { neg = s[i] == '-'; i++ }
        // A bare sign, or an empty range, is not a number.
        if (i >= to) return null
        var v = 0L
        while (i < to) {
            val ch = s[i]
            if (ch !in '0'..'9') return null
            v = v * 10 + (ch - '0')
            // An overflow past Long.MAX_VALUE turns negative and is rejected.
            if (v < 0) return null
            i++
        }
        return if (neg) -v else v
    }

    /** 按空格逐个读取字段, 先走快速解析, 失败再用通用解析 */
    private class Toks(private val s: String, start: Int = 0) {
        /**
         * Start of the current token.
         */
        private var ts = 0
        /**
         * Start of the next token; s.length + 1 marks that the string is used up.
         */
        private var i = start
        /**
         * End (exclusive) of the current token.
         */
        private var te = -1

        /**
         * Moves to the next space-delimited token; for example, with "K 1 2" from 2 it yields "1"
         * and then "2", then returns false.
         */
        private fun advance(): Boolean {
            // Consecutive or trailing spaces produce empty tokens, which parse as null rather than
            // ending the scan early.
            if (i > s.length) return false
            ts = i
            var end = s.indexOf(' ', ts)
            if (end < 0) {
                i = s.length + 1
                end = s.length
            } else {
                i = end + 1
            }
            te = end
            return true
        }

        /**
         * Uses the fast float scan, then falls back to standard parsing of the trimmed token.
         */
        fun nextFloat(): Float? {
            if (!advance()) return null
            return numAsFloat(s, ts, te) ?: s.substring(ts, te).trim().toFloatOrNull()
        }

        /**
         * Tries the long scan first, then standard Int parsing.
         */
        fun nextInt(): Int? {
            if (!advance()) return null
            val l = longAt(s, ts, te)
            if (l != null) return l.toInt()
            return s.substring(ts, te).trim().toIntOrNull()
        }

        /**
         * Returns null when there are no tokens left or neither parser accepts the token.
         */
        fun nextLong(): Long? {
            if (!advance()) return null
            return longAt(s, ts, te) ?: s.substring(ts, te).trim().toLongOrNull()
        }
    }
}
