/*
 * Keeps chat history as one JSON array string in private SharedPreferences. save rewrites the
 * whole array, and load parses it back into (me, name, line) triples in stored order, so saving
 * after a load keeps that order and trims to the newest MAX entries.
 */
package com.braverix

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 联机聊天的本地存储（SharedPreferences 中的一份 JSON 数组）。
 */
internal object CoopChatStore {
    private const val PREF = "frphi_coop_chat"
    private const val K_MSG = "msgs"                   // JSONArray，元素 {me,n,t}，最多保留 MAX 条
    const val MAX = 60

    /** 读回本地保存的聊天记录（{me,name,line}）；记录损坏时返回已读出的部分。 */
    fun load(ctx: Context): MutableList<Triple<Boolean, String, String>> {
        val msgs = mutableListOf<Triple<Boolean, String, String>>()
        // No stored value yields an empty list rather than null.
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_MSG, null) ?: return msgs
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val line = o.optString("t", "")
                // Entries with empty text are dropped, and a missing name falls back to 玩家.
                if (line.isNotEmpty()) msgs.add(Triple(o.optBoolean("me", false), o.optString("n", "玩家"), line))
            }
        } catch (_: Exception) { /* 损坏的本地聊天记录当空处理 */ }
        return msgs
    }

    /** 覆写本地聊天记录，只保留最后 MAX 条。 */
    fun save(ctx: Context, msgs: List<Triple<Boolean, String, String>>) {
        val arr = JSONArray()
        // takeLast keeps the newest entries, so 75 messages store only messages 16 to 75.
        for ((me, name, line) in msgs.takeLast(MAX)) {
            arr.put(JSONObject().put("me", me).put("n", name).put("t", line))
        }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(K_MSG, arr.toString()).apply()
    }

    /** 清空本地聊天记录。 */
    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(K_MSG).apply()
    }
}
