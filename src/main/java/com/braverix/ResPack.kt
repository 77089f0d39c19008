/*
 * Loads a resource pack from a folder. The constructor parses the flat scalars of info.yml once
 * into a map, and the public properties read the hit-effect grid, duration and scale from that map
 * with fixed defaults. isValid only checks that the required files exist. find uses isValid to
 * search a folder and its sub-folders depth-first. sfx looks up files at call time, so it reflects
 * the folder's current contents.
 */
package com.braverix

import java.io.File

/**
 * A resource pack folder: `info.yml` + `hit_fx.png` + the two note sprite sets +
 * optional SFX files.
 *
 * Scanning accepts a folder that IS a pack, OR one whose sub-folder is a pack.
 */
class ResPack(val dir: File) {

    // a tiny `key: value` reader — the info.yml fields we use are all flat scalars
    private val meta: Map<String, String> = File(dir, "info.yml").takeIf { it.isFile }?.let { f ->
        runCatching {
            // Blank lines, lines starting with #, and indented (nested) lines are skipped. A file
            // that can't be read yields an empty map, and toMap keeps the last value for a
            // duplicate key.
            f.readText().lineSequence()
                .filter { it.isNotBlank() && !it.startsWith("#") && it.first() !in " \t" }
                .mapNotNull { line ->
                    val i = line.indexOf(':')
                    // The key is the text before the first colon, so a line with no colon or a
                    // leading colon is dropped; `name: 'My Pack'` gives name to My Pack.
                    if (i <= 0) null else line.substring(0, i).trim() to line.substring(i + 1).trim().trim('"', '\'')
                }.toMap()
        }.getOrDefault(emptyMap())
    } ?: emptyMap()

    val name: String = meta["name"].takeUnless { it.isNullOrEmpty() } ?: dir.name
    val author: String = meta["author"] ?: ""
    /** hit_fx.png grid as columns and rows, e.g. [8, 7]. */
    private val hitFx = meta["hitFx"]?.let { intsOf(it) }.orEmpty()
    /**
     * A hitFx of "[8, 7]" parses to [8, 7]; a missing value or a short list falls back per index
     * to 8 columns and 7 rows.
     */
    val hitFxCols: Int = hitFx.getOrElse(0) { 8 }
    val hitFxRows: Int = hitFx.getOrElse(1) { 7 }
    /**
     * The value is in seconds: 0.5, which is also the default, becomes 500 ms.
     */
    val hitFxDurationMs: Long = ((meta["hitFxDuration"]?.toFloatOrNull() ?: 0.5f) * 1000).toLong()
    val hitFxScale: Float = meta["hitFxScale"]?.toFloatOrNull() ?: 1f

    /** A sound file by base name (no extension) — `file.ogg`/`.wav`/`.mp3` — or null when absent. */
    fun sfx(n: String): File? =
        listOf(".ogg", ".wav", ".mp3").map { File(dir, n + it) }.firstOrNull { it.isFile }

    companion object {
        /** Note sprites a pack must have to be importable. */
        val NOTE_FILES = listOf(
            "click.png", "hold.png", "flick.png", "drag.png",
            "click_mh.png", "hold_mh.png", "flick_mh.png", "drag_mh.png"
        )

        /** Whether this folder is a pack: info.yml + hit_fx.png + the note sprites. */
        fun isValid(dir: File): Boolean {
            if (!File(dir, "info.yml").isFile || !File(dir, "hit_fx.png").isFile) return false
            for (n in NOTE_FILES) if (!File(dir, n).isFile) return false
            return true
        }

        /** Find a pack at [dir] or up to [depth] levels down; null if none. */
        fun find(dir: File, depth: Int = 1): ResPack? {
            if (isValid(dir)) return ResPack(dir)
            if (depth <= 0) return null
            // Each sub-folder is searched fully before the next, and the first valid one in
            // listFiles order wins; an unlistable folder yields null.
            return dir.listFiles()?.filter { it.isDirectory }?.firstNotNullOfOrNull { find(it, depth - 1) }
        }

        private fun intsOf(s: String): List<Int> = Regex("-?\\d+").findAll(s).map { it.value.toInt() }.toList()
    }
}
