/*
 * Ranks lines of the built-in knowledge text against a query by literal token overlap and returns
 * the best matches as a bullet list. The lines are built lazily once. search tokenizes the query,
 * counts how many tokens each line contains while ignoring case, and sorts the lines by that
 * count.
 */
package com.braverix

/**
 * 本地知识检索:从 AiPrompts.knowledgeText() 的知识库里按关键词命中数打分,
 * 返回最相关的几条。
 *
 * 条目去掉首尾的【】,短于 4 字的丢弃。
 *
 * 分词靠字面重叠即可:中文按 2 字滑窗切片,英文/数字按词切。命中条数上限 maxLines,
 * 无命中返回 null。
 */
object AiKnowledge {
    private val lines: List<String> by lazy {
        AiPrompts.knowledgeText().split('\n')
            .map { it.trim().removePrefix("【").removeSuffix("】") }
            .filter { it.length >= 4 }
    }

    /** 按命中关键词数降序取前 [maxLines] 条,每条以 "· " 开头;无命中返回 null。 */
    fun search(query: String, maxLines: Int = 10): String? {
        val q = query.trim()
        if (q.isEmpty()) return null
        val toks = tokensOf(q)
        if (toks.isEmpty()) return null
        val scored = lines.mapNotNull { ln ->
            val hit = toks.count { ln.contains(it, ignoreCase = true) }
            if (hit > 0) ln to hit else null
        }
        if (scored.isEmpty()) return null
        // sortedByDescending is stable, so lines with equal hit counts keep their order from the
        // knowledge text.
        return scored.sortedByDescending { it.second }
            .take(maxLines)
            .joinToString("\n") { "· ${it.first}" }
    }

    private fun tokensOf(q: String): List<String> {
        val out = LinkedHashSet<String>()
        // 汉字:2~4 字整段直接收;更长的按 2 字滑窗切片,再加前 4 字
        Regex("[\\u4e00-\\u9fa5]+").findAll(q).forEach { seg ->
            val s = seg.value
            if (s.length <= 4) {
                if (s.length >= 2) out.add(s)
            } else {
                // For example, a 5-character run yields four 2-character slices plus its first
                // four characters, while a 1-character run yields nothing.
                for (i in 0..(s.length - 2)) out.add(s.substring(i, i + 2))
                out.add(s.take(4))
            }
        }
        // 英文/数字
        Regex("[A-Za-z0-9_]{2,}").findAll(q).forEach { out.add(it.value) }
        // 常见虚词过滤
        val stop = setOf("什么", "怎么", "如何", "可以", "能不能", "为什么", "一下", "这个", "那个")
        return out.filterNot { it in stop }
    }
}
