/*
 * Manages custom resource packs stored as directories under filesDir/respacks, keeping their
 * display order and the active selection in one SharedPreferences file. all() scans the
 * directories, and ordered() merges them with the saved key list and the builtin sentinel. Create,
 * copy and remove all rewrite that list through saveOrder, mostly via appendToEnd. ensureInfo
 * repairs info.yml text line by line, using keyOf to find top-level keys and pngHeight with
 * atlasOf to derive hold atlas values from image heights. materializeBuiltin writes bundled assets
 * into a directory, then leaves the remaining keys to ensureInfo.
 */
package com.braverix

import android.content.Context
import java.io.File
import java.io.FileInputStream
import kotlin.math.roundToInt

/**
 * 自定义资源包的生命周期管理：扫描 filesDir/respacks（含“不完整也收录、缺啥自愈”），
 * 顺序列表（内置可穿插/置顶/排除）与当前选用。
 */
object ResPackStore {
    private const val PREFS = "frphi_respack"
    private const val KEY_ORDER = "order"
    /**
     * Holds only the selected pack's directory name; active() looks it up among all() on every
     * call, so a vanished directory reads as the builtin default.
     */
    private const val KEY_ACTIVE = "dir"    // 当前选用目录名
    /**
     * Separator for the stored order string: saveOrder joins keys with it and ordered splits on
     * it, dropping empty pieces.
     */
    private const val SEP = "\u0001"

    /** "内置默认"的哨兵键（交给 [active]==null 表达，仅在顺序列表里用它占位/置顶）。 */
    const val BUILTIN_KEY = "__builtin__"

    /** 资源包根目录：filesDir/respacks。 */
    fun root(filesDir: File): File = File(filesDir, "respacks")

    /** 所有自定义资源包（未定顺序）。容错：find 不认但带 info.yml 的目录也带出。 */
    fun all(filesDir: File): List<ResPack> = root(filesDir).listFiles()
        ?.filter { it.isDirectory }
        ?.mapNotNull { ResPack.find(it) ?: if (File(it, "info.yml").isFile) ResPack(it) else null }
        ?: emptyList()

    /**
     * 取带顺序的资源包列表：已存顺序保留（剔除已不存在的目录）；新包（未在顺序内）按修改时间
     * 追加到末尾；内置默认不在时自动插到最前（已存过的哨兵留在已存位置）。
     */
    fun ordered(context: Context, filesDir: File): List<Pair<String, ResPack?>> {
        val packs = all(filesDir)
        val byName = packs.associateBy { it.dir.name }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_ORDER, null)?.split(SEP)?.filter { it.isNotEmpty() } ?: emptyList()

        // 已存顺序：剔除已不存在的资源包目录（哨兵 BUILTIN_KEY 例外），保留次序；去掉重复的 key。
        val ord = ArrayList<String>()
        // Example: saved "b", "gone", "b" with packs a (older) and b on disk keeps only [b]; the
        // next steps give [__builtin__, b, a].
        for (k in saved) if ((k == BUILTIN_KEY || k in byName) && k !in ord) ord.add(k)
        // 内置默认（哨兵）不在则插到最前
        if (BUILTIN_KEY !in ord) ord.add(0, BUILTIN_KEY)
        // 新包追加到末尾（修改时间序）（哨兵占位不参与）
        packs.sortedBy { it.dir.lastModified() }.forEach { if (it.dir.name !in ord) ord.add(it.dir.name) }
        // The builtin key maps to null; every other key came from byName, so its lookup finds a
        // pack.
        return ord.map { key -> key to if (key == BUILTIN_KEY) null else byName[key] }
    }

    /** 保存完整顺序（含哨兵）。 */
    fun saveOrder(context: Context, keys: List<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ORDER, keys.joinToString(SEP)).apply()
    }

    /** 把指定键追加到顺序列表末尾（去已有后再追加；用于新建/复制后置于底部）。 */
    fun appendToEnd(context: Context, filesDir: File, key: String) {
        // Built from ordered() rather than the raw preference, so stale keys are pruned and
        // unsaved packs are included before the key moves.
        val cur = ordered(context, filesDir).map { it.first }.toMutableList()
        // Removing before adding moves an existing key to the end instead of duplicating it.
        cur.remove(key); cur.add(key)
        saveOrder(context, cur)
    }

    /**
     * 资源包 info.yml 自愈补全：info.yml 不存在则生成；
     * 已存在则只追加缺失固定项（同键保留用户原值，仅追加/修名）。
     * 返回是否有改动；写入失败则返回 false。
     */
    fun ensureInfo(dir: File, name: String): Boolean {
        val infoF = File(dir, "info.yml")
        val lines = try {
            if (infoF.isFile) infoF.readText().lines().toMutableList() else ArrayList<String>()
        } catch (_: Exception) { ArrayList<String>() }
        // Trailing blank lines are trimmed so appended keys follow the last content line rather
        // than a gap.
        while (lines.isNotEmpty() && lines.last().isBlank()) lines.removeAt(lines.lastIndex)
        var changed = false
        val keys = HashSet<String>()
        var idx = -1
        // Records every top-level key; if several name lines exist, idx ends on the last one.
        lines.forEachIndexed { i, l -> keyOf(l)?.let { keys.add(it); if (it == "name") idx = i } }
        if (idx >= 0) {
            // Only the name line is rewritten; other existing keys keep the user's values.
            if (lines[idx] != "name: $name") { lines[idx] = "name: $name"; changed = true }
        } else { lines.add(0, "name: $name"); keys.add("name"); changed = true }   // 无 name 行：补到首行
        fun add(k: String, v: String) {
            if (k in keys) return
            lines.add("$k: $v"); keys.add(k); changed = true
        }
        add("author", "FRPHI")       // 必需信息项
        add("hitFx", "[8, 7]")       // 必需信息项
        // holdAtlas/holdAtlasMH：基准 (50, 50) 对应图高 1100；holdAtlas 按 hold.png 算，
        // holdAtlasMH 按 hold_mh.png 算，基准高取 hold.png 的高（缺省 1100）
        add("holdAtlas", atlasOf(pngHeight(File(dir, "hold.png")), 1100, 50, 50))
        // hold_mh.png is scaled against hold.png's height: both 550 tall gives 550*50/550 = 50,
        // within 1..275, so [50, 50].
        add("holdAtlasMH", atlasOf(pngHeight(File(dir, "hold_mh.png")), pngHeight(File(dir, "hold.png")) ?: 1100, 50, 50))
        // The file is written only when something changed, so a complete info.yml is left
        // untouched and the call returns false.
        if (changed) try {
            infoF.writeText(lines.joinToString("\n") + "\n")   // 尾换行
        } catch (_: Exception) { return false }
        return changed
    }

    /** 从一行 YAML 取最外层键名（非注释、非缩进、非空）；否则 null。 */
    private fun keyOf(line: String): String? {
        // Indented lines count as nested keys and are rejected before trimming: "  foo: 1" gives
        // null, as does "#a: b", and ":x" does too because its colon is at index 0.
        if (line.isEmpty() || line.first() == ' ' || line.first() == '\t') return null
        val t = line.trimStart()
        if (t.isEmpty() || t.startsWith("#")) return null
        val icolon = t.indexOf(':'); if (icolon <= 0) return null
        return t.substring(0, icolon).trim()
    }

    /**
     * 读 PNG IHDR 高度（big-endian u32，偏移 20）。只校验偏移 12..15 的块类型为 "IHDR"，
     * 不足 24 字节或类型不符即 null。任何异常→null。
     */
    private fun pngHeight(f: File): Int? {
        return try {
            if (!f.isFile) return null
            FileInputStream(f).use { ins ->
                val h = ByteArray(24); var n = 0
                // Loops because one read may return fewer bytes than asked; end of stream stops it
                // early with n below 24.
                while (n < 24) { val r = ins.read(h, n, 24 - n); if (r <= 0) break; n += r }
                if (n < 24 || h[12] != 73.toByte() || h[13] != 72.toByte() || h[14] != 68.toByte() || h[15] != 82.toByte())
                    null
                else ((h[20].toInt() and 0xFF) shl 24) or ((h[21].toInt() and 0xFF) shl 16) or
                    ((h[22].toInt() and 0xFF) shl 8) or (h[23].toInt() and 0xFF)
            }
        } catch (_: Exception) { null }
    }

    /** 按图高算双槽位 atlas 列表（按 pngH/baseH 缩放基准值，clamp 1..h/2 防超出图高）。 */
    private fun atlasOf(pngH: Int?, baseH: Int, baseTail: Int, baseHead: Int): String {
        // A missing or very small image yields the base values unscaled.
        if (pngH == null || pngH < 2) return "[$baseTail, $baseHead]"
        val m = (pngH / 2).coerceAtLeast(1)
        // Example: pngH 550 with baseH 1100 gives 550*50/1100 = 25, inside 1..275, so [25, 25].
        // pngH 3 gives m = 1, and 0.14 rounds to 0 and is clamped up to 1.
        val t = (pngH.toFloat() * baseTail / baseH).roundToInt().coerceIn(1, m)
        val hd = (pngH.toFloat() * baseHead / baseH).roundToInt().coerceIn(1, m)
        return "[$t, $hd]"
    }

    /** 当前选用包（null=内置默认）。 */
    fun active(context: Context): ResPack? {
        val dirName = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACTIVE, null)
            ?: return null
        val filesDir = context.filesDir
        // 下一层的包按内层目录名存（同 ordered），故在 all() 里按名找，而非直接取 root/<名>
        val dir = all(filesDir).firstOrNull { it.dir.name == dirName }?.dir ?: return null
        // Same fallback as all(): a directory that find rejects is still accepted when it contains
        // an info.yml file.
        return ResPack.find(dir) ?: if (dir.isDirectory && File(dir, "info.yml").isFile) ResPack(dir) else null
    }

    /** 设当前选用（null=内置默认）。 */
    fun setActive(context: Context, pack: ResPack?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ACTIVE, pack?.dir?.name).apply()
    }

    /** 删除一个资源包（删目录 + 从顺序里移除）；正被选用则回落内置。 */
    fun remove(context: Context, pack: ResPack) {
        // Clears the selection before deleting, so active never refers to a removed directory.
        if (active(context)?.dir?.name == pack.dir.name) setActive(context, null)
        pack.dir.deleteRecursively()
        val filesDir = context.filesDir
        // Read after deletion, so the pack is normally already absent; removing the key again
        // keeps it out of the saved list either way.
        val cur = ordered(context, filesDir).map { it.first }.toMutableList()
        cur.remove(pack.dir.name)
        saveOrder(context, cur)
    }

    /** 目录名去重：base 已占用则加 _2_3… */
    private fun uniqueDir(root: File, base: String): File {
        var name = base.ifEmpty { "pack" }
        var i = 2
        // The suffix is always built from base: with x and x_2 present, the loop stops at x_3.
        while (File(root, name).exists()) name = "${base}_$i".also { i++ }
        return File(root, name)
    }

    /** 创建空资源包（仅 info.yml，名按“资源包N”递增），追加到列表末尾。 */
    fun createBlank(context: Context, filesDir: File): ResPack {
        val r = root(filesDir).apply { mkdirs() }
        val dir = uniqueDir(r, "blank_${System.currentTimeMillis()}").apply { mkdirs() }
        var n = 1
        // Finds the smallest N not used as a display name by any existing pack, rescanning all()
        // on each step.
        while (all(filesDir).any { it.name == "资源包$n" }) n++
        File(dir, "info.yml").writeText("name: 资源包$n\nauthor: FRPHI\n")
        return ResPack(dir).also { appendToEnd(context, filesDir, it.dir.name) }
    }

    /** 复制一个资源包（递归拷目录，目录名重复则加 _N），追加到列表末尾；失败回滚返回 null。 */
    fun copyPack(context: Context, filesDir: File, src: ResPack): ResPack? {
        val r = root(filesDir).apply { mkdirs() }
        val dir = uniqueDir(r, src.dir.name)
        // Any failure deletes the partly copied directory, so no half pack remains and the order
        // is unchanged.
        return try {
            src.dir.copyRecursively(dir)
            ResPack(dir).also { appendToEnd(context, filesDir, it.dir.name) }
        } catch (_: Exception) { dir.deleteRecursively(); null }
    }

    /**
     * 把内置默认整包落盘到 [target]（覆盖式：先清空再写入 note 图、hit_fx.png、音效与 info.yml）。
     * [name] 写 info.yml 的 name 键（默认"默认"）。返回 true=成功；失败时删除 [target]。
     */
    fun materializeBuiltin(context: Context, target: File, name: String = "默认"): Boolean {
        return try {
            // Clearing first makes this overwrite; a missing note asset throws out of the loop,
            // and the outer catch deletes target.
            target.deleteRecursively(); target.mkdirs()
            val am = context.assets
            ResPack.NOTE_FILES.forEach { f ->
                am.open("notes/$f").use { i -> File(target, f).outputStream().use { i.copyTo(it, 16 * 1024) } }
            }
            // hit_fx.png：assets 无或拷贝失败则跳过
            try { am.open("notes/hit_fx.png").use { i -> File(target, "hit_fx.png").outputStream().use { i.copyTo(it, 16 * 1024) } } } catch (_: Exception) { }
            // 4 音频：assets sounds/*.ogg 改名落盘（click 一份复用 click/drag，hold←drag）；缺失跳过
            val builtinSounds = listOf("sounds/click.ogg" to "click.ogg", "sounds/click.ogg" to "drag.ogg",
                "sounds/flick.ogg" to "flick.ogg", "sounds/drag.ogg" to "hold.ogg")
            // Each sound has its own try, so a missing asset skips only that file; click.ogg is
            // written under two names.
            builtinSounds.forEach { (asset, outName) ->
                try { am.open(asset).use { i -> File(target, outName).outputStream().use { o -> i.copyTo(o, 16 * 1024) } } } catch (_: Exception) { }
            }
            // info.yml 骨架
            File(target, "info.yml").writeText(
                "name: $name\nauthor: FRPHI\nhitFx: [8, 7]\nhitFxDuration: 0.46\nhitFxScale: 0.9\n")
            // Its return value is ignored; it appends holdAtlas and holdAtlasMH computed from the
            // copied hold images, if present.
            ensureInfo(target, name)   // 补齐 holdAtlas（按 hold.png 算，缺省 1100/50/50）
            true
        } catch (_: Exception) { target.deleteRecursively(); false }
    }

    /**
     * 复制内置默认为一个新的完整资源包（note + 音效 + info.yml），追加到列表末尾。
     * 命名：default_copy_<时间> / "默认 副本N"。失败返回 null。
     */
    fun copyBuiltin(context: Context, filesDir: File): ResPack? {
        val r = root(filesDir).apply { mkdirs() }
        var n = 1
        while (all(filesDir).any { it.name == "默认 副本$n" }) n++
        val dir = uniqueDir(r, "default_copy_${System.currentTimeMillis()}")
        // On failure materializeBuiltin has already deleted dir, so nothing is appended to the
        // order.
        if (!materializeBuiltin(context, dir, "默认 副本$n")) return null
        return ResPack(dir).also { appendToEnd(context, filesDir, it.dir.name) }
    }
}
