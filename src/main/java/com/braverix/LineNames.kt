/*
 * Builds default names for judgment, image and text lines, each kind numbered separately. next
 * scans lines of the same kind and reads a number from current-format or legacy auto names. It
 * returns that kind's prefix plus one more than the largest number found.
 */
package com.braverix

/**
 * 判定线 / 图片线 / 文字线 的默认命名。
 *
 * 三种线各自维护独立的自增计数：判定线用「判定线 N」，图片线用「图片线 N」，文字线用「文字线 N」。
 * N 不跟着“总线条数”走，所以加进来的图片 / 文字不会打乱原有判定线的编号。
 */
object LineNames {

    fun prefixOf(kind: LineKind): String = when (kind) {
        LineKind.Image -> "图片线 "
        LineKind.Text -> "文字线 "
        else -> "判定线 "
    }

    /** 该名称是否是当前已知格式的“自动名”。 */
    fun isAutoName(kind: LineKind, name: String): Boolean {
        val p = prefixOf(kind)
        val rest = name.removePrefix(p)
        return name.startsWith(p) && rest.isNotEmpty() && rest.all { it.isDigit() }
    }

    /** 旧版所有线统一用 "line<id>" 自动命名：空名，或 "line" 前缀 + 纯数字，就当作自动名。 */
    fun isLegacyAutoName(name: String): Boolean =
        name.isEmpty() || (name.startsWith("line") && name.drop(4).all { it.isDigit() })

    /** 同类型计数 + 1：扫描同类型线条里已用的最大自动名序号，返回 "前缀+(max+1)"。 */
    fun next(lines: List<Line>, kind: LineKind): String {
        val p = prefixOf(kind)
        var maxN = 0
        for (l in lines) {
            if (l.kind != kind) continue
            val n = when {
                // A digit run too long for Int gives null here and is ignored.
                isAutoName(kind, l.name) -> l.name.removePrefix(p).toIntOrNull()
                isLegacyAutoName(l.name) -> l.id + 1 // 旧版无种类，按同类型计数迁移
                else -> null
            }
            if (n != null && n > maxN) maxN = n
        }
        // Example: image lines named 图片线 3 and 图片线 7 give 图片线 8, and with none the result ends in
        // 1.
        return p + (maxN + 1)
    }
}
