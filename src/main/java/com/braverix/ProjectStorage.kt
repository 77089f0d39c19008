/*
 * Builds every project path from one root set by init, and moves data off an older root. init must
 * run first, since both roots are lateinit and any other member reads them. The path builders feed
 * migrateLegacy, which copies the four subfolders with copyDir. remapLegacyUri then lets stored
 * file URIs that still point at the old root resolve under the new one.
 */
package com.braverix

import java.io.File

/**
 * Хранилище файлов проекта: черновики, импорт, медиа и «мусорка» медиа под общим корнем [root].
 * [legacyDir] — прежний корень; [migrateLegacy] переносит его содержимое в [root],
 * а [remapLegacyUri] переводит старые `file://`-URI на новый корень.
 */
object ProjectStorage {

    /**
     * Read through root, so any access before init throws UninitializedPropertyAccessException.
     */
    private lateinit var rootDir: File

    /** Текущий корень хранилища проекта. */
    val root: File
        get() = rootDir

    /** Прежний корень хранилища. */
    private lateinit var legacyDir: File

    /**
     * Calling this again swaps both roots, and every later path is built from the new values.
     */
    fun init(root: File, legacy: File) {
        rootDir = root
        legacyDir = legacy
    }

    // --- Подпапки ---------------------------------------------------------

    fun mediaRoot(): File = File(root, "project_media")
    /**
     * These helpers only compose File objects and never create folders, e.g. mediaDir("p1") gives
     * root/project_media/p1.
     */
    fun mediaDir(id: String): File = File(mediaRoot(), id)

    fun mediaTrashRoot(): File = File(root, "project_media_trash")
    fun mediaTrashDir(id: String): File = File(mediaTrashRoot(), id)

    fun draftsDir(): File = File(root, "drafts")
    /**
     * Appends the extension, e.g. draftFile("p1") gives root/drafts/p1.json.
     */
    fun draftFile(id: String): File = File(draftsDir(), "$id.json")

    fun importedRoot(): File = File(root, "imported")
    fun importedDir(id: String): File = File(importedRoot(), id)

    /**
     * Переписывает `file://<legacyDir>/...` URI из папок project_media/ и imported/
     * на тот же относительный путь под [root], если такой файл там есть.
     * Иначе возвращает URI как есть.
     */
    fun remapLegacyUri(uri: String?): String? {
        if (uri == null) return null
        val legacyPrefix = "file://${legacyDir.absolutePath}/"
        if (!uri.startsWith(legacyPrefix)) return uri
        val rel = uri.removePrefix(legacyPrefix)
        // Only these two subtrees are rewritten; a legacy URI into drafts or elsewhere comes back
        // unchanged.
        val isUgc = rel.startsWith("project_media/") || rel.startsWith("imported/")
        if (!isUgc) return uri
        val candidate = File(root, rel)
        return if (candidate.isFile) "file://${root.absolutePath}/$rel" else uri
    }

    /**
     * Копирует папки проекта из [legacyDir] в [root] и удаляет источник после удачного копирования.
     * Файлы, уже лежащие в [root], не перезаписываются.
     */
    fun migrateLegacy() {
        // Same root means nothing to move; going on would delete the only copy after copying onto
        // itself.
        if (root.absolutePath == legacyDir.absolutePath) return
        for (sub in listOf("drafts", "imported", "project_media", "project_media_trash")) {
            val srcDir = File(legacyDir, sub)
            if (!srcDir.exists()) continue
            val dstDir = File(root, sub)
            // A failed copy keeps the legacy folder; the files copied before it stay in root.
            if (!copyDir(srcDir, dstDir)) continue
            try { srcDir.deleteRecursively() } catch (_: Exception) { }
        }
    }

    private fun copyDir(src: File, dst: File): Boolean {
        // A null listing counts as success.
        val kids = src.listFiles() ?: return true
        if (!dst.exists() && !dst.mkdirs()) return false
        for (c in kids) {
            val target = File(dst, c.name)
            if (c.isDirectory) {
                if (!copyDir(c, target)) return false
            } else if (!target.exists()) {
                // An existing target is left as is and still counts as success; a copy that fails
                // partway removes its partial target, so a later run copies the file again.
                try { c.copyTo(target) }
                 catch (_: Exception) { target.delete(); return false }
            }
        }
        return true
    }
}
