/*
 * Fills each textured line's texturePath with the absolute path of its texture file, taken from
 * the first directory that holds a non-empty copy. Lines with no texture name, or whose current
 * path still points to a non-empty file, are skipped.
 */
package com.braverix

import java.io.File

/**
 * 从工程内容目录解析图片轨 / 文字轨的纹理文件。可重复调用：
 * 已解析好且文件仍在的会跳过。
 */
object LineTextureResolver {
    fun resolve(lines: List<Line>, dirs: List<File>) {
        if (dirs.isEmpty()) return
        lines.forEach { l ->
            if (l.texture.isEmpty()) return@forEach
            val cur = l.texturePath
            if (cur.isNotEmpty() && File(cur).let { it.exists() && it.length() > 0L }) return@forEach
            // 按 dirs 顺序只取第一个命中的非空文件
            for (d in dirs) {
                val f = File(d, l.texture)
                if (f.exists() && f.length() > 0L) {
                    l.texturePath = f.absolutePath
                    break
                }
            }
        }
    }
}
