/*
 * The AI drawer's network tools: "search" and "fetch" commands return bounded readable text, or
 * null on failure. Both block on the caller's worker thread.
 */
package com.braverix

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object AgentTools {
    /** 搜索页地址，%s 处填 URL 编码后的关键词；由应用从设置里写入。 */
    @Volatile var searchUrl = "https://html.duckduckgo.com/html/?q=%s"

    private const val MAX_CHARS = 4000

    /** {"cmd":"fetch","url":..} / {"cmd":"search","q":..}；失败或不认识的命令返回 null。 */
    fun run(cmd: JSONObject): String? = try {
        when (cmd.optString("cmd")) {
            "fetch" -> cmd.optString("url").takeIf { it.startsWith("http") }
                ?.let { u -> get(u)?.let { "【工具结果】网页 $u：\n$it" } }
            "search" -> cmd.optString("q").takeIf { it.isNotBlank() }
                ?.let { q -> get(searchUrl.replace("%s", URLEncoder.encode(q, "UTF-8")))?.let { "【工具结果】搜索「$q」：\n$it" } }
            else -> null
        }
    } catch (_: Exception) { null }

    /** GET 一页，去掉脚本/样式/标签，压缩空白，截到 MAX_CHARS；非 2xx 或空文本返回 null。 */
    private fun get(url: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000; conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            if (conn.responseCode !in 200..299) return null
            val html = conn.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
                val buf = CharArray(200_000); var n = 0
                while (n < buf.size) { val k = r.read(buf, n, buf.size - n); if (k < 0) break; n += k }
                String(buf, 0, n)
            }
            val text = html.replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ")
                .replace(Regex("(?s)<[^>]*>"), " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
                .replace(Regex("[ \\t\\x0B\\f\\r]+"), " ").replace(Regex("\\s*\\n\\s*"), "\n").trim()
            return text.take(MAX_CHARS).ifEmpty { null }
        } finally { conn.disconnect() }
    }
}
