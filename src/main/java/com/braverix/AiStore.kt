/*
 * Persists the AI endpoint list as a JSON array string in the PREF preferences, together with the
 * index of the active entry. load parses that array and falls back to the two built-in defaults
 * when data is missing, blank, unparseable or empty. It also puts an official entry first if none
 * survived. save and activeIndex both clamp the index into the list's range, and load never
 * returns an empty list, so active() finds an entry whenever the preferences are readable.
 */
package com.braverix

import android.content.Context
import org.json.JSONArray
import kotlin.math.max

/** AiEndpoint 仓库：持久化列表 + 增删改 + 当前激活项。 */
object AiStore {

    const val PREF = "frphi_ai"
    private const val K_LIST = "list"
    private const val K_ACTIVE = "active"

    const val OFFICIAL_URL = "https://api.deepseek.com/v1/chat/completions"
    const val OFFICIAL_MODEL = "deepseek-chat"

    /** 默认：DeepSeek 官方 + 自定义1。 */
    fun defaults(): MutableList<AiEndpoint> = mutableListOf(
        AiEndpoint(
            name = "DeepSeek 官方",
            apiUrl = OFFICIAL_URL,
            apiKey = "",
            model = OFFICIAL_MODEL,
            official = true
        ),
        AiEndpoint(name = "自定义1", apiUrl = "", apiKey = "", model = "", official = false)
    )

    fun load(ctx: Context): MutableList<AiEndpoint> {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_LIST, null)
        if (raw.isNullOrBlank()) return defaults()
        val list: MutableList<AiEndpoint> = try {
            val arr = JSONArray(raw)
            val parsed = ArrayList<AiEndpoint>()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped; if every entry is skipped, the
                // empty check below returns the defaults.
                val obj = arr.optJSONObject(i) ?: continue // 跳过非对象项
                parsed.add(AiEndpoint.fromJson(obj))
            }
            parsed
        } catch (e: Exception) { ArrayList() }
        if (list.isEmpty()) return defaults()
        // Inserts a fresh copy of the official default at position 0, keeping the other entries in
        // their stored order.
        if (list.none { it.official }) list.add(0, defaults()[0])
        return list
    }

    fun save(ctx: Context, list: List<AiEndpoint>, active: Int) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        // max(0, size - 1) keeps the clamp range valid for an empty list, where any index is
        // stored as 0.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(K_LIST, arr.toString())
            .putInt(K_ACTIVE, active.coerceIn(0, max(0, list.size - 1)))
            .apply()
    }

    fun activeIndex(ctx: Context, list: List<AiEndpoint>): Int =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(K_ACTIVE, 0)
            .coerceIn(0, max(0, list.size - 1))

    fun active(ctx: Context): AiEndpoint? {
        val list = load(ctx); return list.getOrNull(activeIndex(ctx, list))
    }

    /**
     * Rewrites the whole list along with the index, so the caller must pass the complete current
     * list.
     */
    fun setActive(ctx: Context, list: List<AiEndpoint>, index: Int) {
        save(ctx, list, index)
    }

    /** 生成下一个空闲自定义名（自定义N）。 */
    fun nextCustomName(list: List<AiEndpoint>): String {
        var maxN = 0
        list.forEach {
            // Only non-official names are scanned, and whitespace is allowed after the prefix. For
            // example, names 自定义1 and 自定义 3 give maxN 3 and return 自定义4. Gaps are never reused,
            // and digits too long for an Int count as 0.
            if (!it.official) Regex("自定义\\s*(\\d+)").find(it.name)?.let { m ->
                maxN = max(maxN, m.groupValues[1].toIntOrNull() ?: 0)
            }
        }
        return "自定义${maxN + 1}"
    }

}
