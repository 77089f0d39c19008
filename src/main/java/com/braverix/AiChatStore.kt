/*
 * Keeps the AI drawer's chat history as one JSON array string in private SharedPreferences, the
 * twin of CoopChatStore: save rewrites the whole array, load parses it back into (mine, text)
 * pairs in stored order, trimmed to the newest MAX entries.
 */
package com.braverix

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 对话的本地存储（SharedPreferences 中的一份 JSON 数组）。
 */
internal object AiChatStore {
    private const val PREF = "frphi_ai_chat"
    private const val K_MSG = "msgs"                   // JSONArray，元素 {me,t}，最多保留 MAX 条
    const val MAX = 200

    /** 读回本地保存的对话（{me,line}）；记录损坏时返回已读出的部分。 */
    fun load(ctx: Context): MutableList<Pair<Boolean, String>> {
        val msgs = mutableListOf<Pair<Boolean, String>>()
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_MSG, null) ?: return msgs
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val line = o.optString("t", "")
                if (line.isNotEmpty()) msgs.add(o.optBoolean("me", false) to line)
            }
        } catch (_: Exception) { /* 损坏的本地对话记录当空处理 */ }
        return msgs
    }

    /** 覆写本地对话记录，只保留最后 MAX 条。 */
    fun save(ctx: Context, msgs: List<Pair<Boolean, String>>) {
        val arr = JSONArray()
        for ((me, line) in msgs.takeLast(MAX)) arr.put(JSONObject().put("me", me).put("t", line))
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(K_MSG, arr.toString()).apply()
    }

    /** 清空本地对话记录。 */
    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(K_MSG).apply()
    }
}
