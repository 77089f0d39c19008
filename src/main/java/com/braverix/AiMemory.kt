/*
 * Keeps one plain-text memory file in the app's files directory, plus a compressed counter in
 * private preferences. load and save swallow every exception and fall back to an empty string or
 * false. clear bumps an in-memory generation before deleting the file and wiping the preferences,
 * so a caller holding an earlier generation() value can tell that a clear happened since.
 */
package com.braverix

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * AI 长期要点记忆：单文件 filesDir/memory.md，纯文本、原子写。
 * 失败一律静默返回空/旧值，绝不影响主流程。
 */
object AiMemory {

    private const val FILE_NAME = "memory.md"
    private const val PREF = "frphi_ai_memory"
    private const val K_COMPRESSED = "compressed"

    /** 加载要点，无则空串。 */
    fun load(ctx: Context): String = try {
        val f = File(ctx.filesDir, FILE_NAME)
        if (f.exists()) f.readText().trim() else ""
    } catch (e: Exception) { "" }

    /** 原子写入要点（先写临时文件再 rename），失败静默，返回是否写成。 */
    fun save(ctx: Context, text: String): Boolean {
        try {
            val dst = File(ctx.filesDir, FILE_NAME)
            val tmp = File(ctx.filesDir, "$FILE_NAME.tmp")
            tmp.writeText(text.trim())
            // If renameTo fails, the text is written straight to the target instead.
            if (!tmp.renameTo(dst)) dst.writeText(text.trim())
        } catch (e: Exception) { return false /* 静默：记忆非关键路径 */ }
        return true
    }

    fun compressedCount(ctx: Context): Int {
        // The counter only counts while memory text exists: blank or missing memory reads as 0
        // whatever is stored, and negative stored values clamp to 0.
        if (load(ctx).isBlank()) return 0
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getInt(K_COMPRESSED, 0).coerceAtLeast(0)
    }

    fun setCompressedCount(ctx: Context, count: Int) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putInt(K_COMPRESSED, count.coerceAtLeast(0)).apply()
    }

    /** 清除要点。 */
    fun clear(ctx: Context) {
        // Bumped first, so the generation changes even when the delete fails.
        generation.incrementAndGet()
        try { File(ctx.filesDir, FILE_NAME).delete() } catch (e: Exception) {}
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** 每次 clear 递增。 */
    private val generation = AtomicInteger(0)
    fun generation(): Int = generation.get()

}
