/*
 * Sends a conversation to an OpenAI-compatible chat completions endpoint and returns the generated
 * text, passing partial results to a callback as they arrive. chat builds the JSON request once
 * and then tries each address from urlCandidates in turn through post. It moves on to the next
 * address only when the server answers HTTP 404 or 405. post reads either an SSE stream or a
 * single JSON reply, pulls the text out of each piece with readDelta and accumulates it. A shared
 * Cancel flag, marked volatile so another thread can set it, stops the read loop early.
 */
package com.braverix

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * 面向 OpenAI 兼容的 /chat/completions 接口（流式，SSE）的客户端。
 * 区别只在于用户在「接口地址 / API Key / 模型名」里填了不同的值。
 */
object AiClient {

    /**
     * An httpCode of 0 means the failure did not come from an HTTP status, such as an error object
     * inside a response body; chat rethrows these at once without trying other addresses.
     */
    class ApiError(message: String, val httpCode: Int = 0) : Exception(message)

    /**
     * post checks this flag only between lines it reads; a cancelled call returns the text
     * gathered so far instead of throwing, even when that text is empty.
     */
    class Cancel { @Volatile var cancelled = false }

    /**
     * 把用户填的「接口地址」规范成聊天接口地址。
     * 去空白 / 全角空格 / 换行，去末尾斜杠，缺协议且像域名时补 https://；
     * 已以 /chat/completions 结尾则原样返回，否则按路径情况补 /chat/completions 或 /v1/chat/completions。
     */
    fun normalizeUrl(raw: String): String {
        var u = raw.trim()
            .replace("\u3000", "") // 全角空格
            .replace("\n", "")
            .replace("\r", "")
            .replace(" ", "")
        // Trailing slashes must go before the suffix checks, otherwise "…/v1/" would have an empty
        // last segment and miss the v1 rule.
        while (u.endsWith("/")) u = u.dropLast(1)
        if (u.isEmpty()) return u

        // 缺协议时补 https://（用户只填了域名）
        if (!u.contains("://") && u.contains('.')) u = "https://$u"

        val low = u.lowercase()
        if (low.endsWith("/chat/completions")) return u
        // 已经是形如 /v1、/v1beta、/openai、/compatible-mode 这类版本/根路径：补 /chat/completions。
        // 注意要取「路径最后一段」（按最后一个 / 切），不能把 host 当成路径。
        val lastSeg = low.substringAfterLast('/')
        if (lastSeg == "v1" || lastSeg == "v1beta" || lastSeg == "openai" || lastSeg == "compatible-mode") {
            return "$u/chat/completions"
        }
        // Reached only for input with no protocol and no dot, such as "localhost:8080", which just
        // gets "/chat/completions" appended.
        if (!low.contains("://")) return "$u/chat/completions"
        // 若去掉协议后还带着路径，直接拼 /chat/completions；
        // 若就是裸域名（https://api.deepseek.com），补 /v1/chat/completions
        val afterProto = low.substringAfter("://")
        val hasPath = afterProto.any { it == '/' }
        return if (hasPath) "$u/chat/completions" else "$u/v1/chat/completions"
    }

    /** 给出最多 3 个候选接口地址（忽略大小写去重，只收 http 开头的），用于容错常见的地址写法。 */
    fun urlCandidates(raw: String): List<String> {
        var u = raw.trim().replace("\u3000", "").replace(" ", "")
        while (u.endsWith("/")) u = u.dropLast(1)
        val out = ArrayList<String>(MAX_TRY)
        fun add(s: String) {
            // The "http" prefix check also admits https and drops anything normalizeUrl could not
            // turn into a full address; entries that differ only in case are skipped.
            if (s.startsWith("http") && out.size < MAX_TRY && out.none { it.equals(s, true) }) out += s
        }
        add(normalizeUrl(raw)) // 规范化后的地址
        add(u)                // 剔除尾斜杠的原样地址
        if (u.contains("://")) {
            // 协议 + 域名，再补 /v1/chat/completions
            val host = u.substringBefore("://") + "://" + u.substringAfter("://").substringBefore('/')
            add("$host/v1/chat/completions")
        }
        return out
    }

    private const val MAX_TRY = 3

    /**
     * Prefers error.message, then a top-level message, and falls back to the first 240 characters
     * of the raw text when the body is not JSON or has neither field.
     */
    private fun errMessage(body: String?): String {
        if (body.isNullOrBlank()) return ""
        val s = body.trim()
        try {
            val j = JSONObject(s)
            val err = j.optJSONObject("error")
            if (err != null) { val m = err.optString("message", ""); if (m.isNotEmpty()) return m }
            val m = j.optString("message", ""); if (m.isNotEmpty()) return m
        } catch (_: Exception) {}
        return s.take(240)
    }

    /**
     * @param ep 已校验 usable 的接口配置
     * @param messages OpenAI 格式的 [role, content] 列表
     * @param onDelta 流式回调，参数是「目前为止的完整文本」
     * @return 完整文本
     */
    fun chat(
        ep: AiEndpoint,
        messages: List<Pair<String, String>>,
        cancel: Cancel,
        maxTokens: Int = 4096,
        temperature: Double = 0.7,
        onDelta: (String) -> Unit = {},
    ): String {
        if (!ep.usable) throw ApiError("接口未配置完整（地址 / API Key / 模型）")

        val bodyJson = JSONObject().apply {
            put("model", ep.model)
            put("stream", true)
            put("temperature", temperature)
            put("max_tokens", maxTokens)
            put("messages", JSONArray().apply {
                for ((role, content) in messages) put(JSONObject().put("role", role).put("content", content))
            })
        }.toString()

        // When no candidate starts with http, the raw address is tried by itself.
        val candidates = urlCandidates(ep.apiUrl).ifEmpty { listOf(ep.apiUrl) }
        var last: ApiError? = null
        for (u in candidates) {
            try {
                return post(u, ep.apiKey, bodyJson, cancel, onDelta)
            } catch (e: ApiError) {
                last = e
                // 404/405 才可能是地址少了版本段，多试一种写法；401/400 等真错误立即报
                if (e.httpCode == 404 || e.httpCode == 405) continue
                if (e.httpCode == 0) throw e // 非 HTTP 错误：不再多试
                throw ApiError("HTTP ${e.httpCode} ${errMessage(e.message)}", e.httpCode)
            }
        }
        // Reached only after every candidate returned 404 or 405, so last holds the final
        // attempt's error.
        val err = last ?: ApiError("接口无响应")
        val code = err.httpCode
        throw ApiError("HTTP $code 找不到接口（已试 ${candidates.size} 种地址写法：${candidates.joinToString(" / ")}）。" +
            "通常是「接口地址」少了或多了路径，或者这个网关没有「${ep.model}」这个模型名。" +
            "标准形式一般是 https://api.deepseek.com/v1/chat/completions。" +
            "上游原话：${errMessage(err.message)}", code)
    }

    private fun post(
        url: String, apiKey: String, body: String,
        cancel: Cancel, onDelta: (String) -> Unit,
    ): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 20_000
        // This timeout applies to each blocking read, so a long stream keeps going as long as
        // chunks keep arriving.
        conn.readTimeout = 180_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "text/event-stream")
        conn.setRequestProperty("Authorization", "Bearer $apiKey")
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the status line.
            val code = conn.responseCode
            if (code !in 200..299) {
                val err = try {
                    conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                } catch (_: Exception) {
                    null
                }
                // The error body is cut to 300 characters here; chat later extracts its message
                // with errMessage.
                throw ApiError(err?.trim()?.take(300) ?: "", code)
            }

            val ctype = conn.contentType ?: ""
            val sb = StringBuilder()

            // The Content-Type header, not the request's stream flag, decides whether the body is
            // parsed as SSE or as one JSON object.
            if (ctype.contains("event-stream", true)) {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    var line = reader.readLine()
                    while (line != null && !cancel.cancelled) {
                        val t = line.trim()
                        if (t.startsWith("data:")) {
                            // substring(5) removes the "data:" prefix; the "[DONE]" sentinel and
                            // empty payloads are skipped.
                            val payload = t.substring(5).trim()
                            if (payload.isNotEmpty() && payload != "[DONE]") {
                                val delta = readDelta(payload)
                                if (delta.isNotEmpty()) {
                                    sb.append(delta)
                                    // The callback always receives the whole text so far, not just
                                    // the new piece.
                                    onDelta(sb.toString())
                                }
                            }
                        }
                        line = reader.readLine()
                    }
                }
            } else {
                val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val delta = readDelta(text)
                if (delta.isNotEmpty()) { sb.append(delta); onDelta(sb.toString()) }
            }
            // An empty result counts as a failure only when the call was not cancelled.
            if (sb.isEmpty() && !cancel.cancelled) throw ApiError("接口没有返回内容")
            return sb.toString()
        } finally {
            try { conn.disconnect() } catch (_: Exception) {}
        }
    }

    // 从 SSE 的 data JSON 里取增量内容；同时兼容一次性 JSON 回包。兼容 choices[0].delta.content、非流式 choices[0].message.content 与 choices[0].text。
    private fun readDelta(json: String): String {
        val j = try { JSONObject(json) } catch (_: Exception) { return "" }
        // An error object inside a payload throws with httpCode 0, so chat does not try further
        // addresses.
        j.optJSONObject("error")?.let { err ->
            throw ApiError(err.optString("message", "接口返回错误"))
        }
        val choices = j.optJSONArray("choices") ?: return ""
        val c0 = choices.optJSONObject(0) ?: return ""
        val delta = c0.optJSONObject("delta")
        if (delta != null) {
            val content = delta.optString("content")
            // org.json's optString turns a JSON null into the text "null", which is treated as no
            // content; a missing key yields "", which is returned as is.
            if (content != "null") return content
        }
        val msg = c0.optJSONObject("message")
        if (msg != null) {
            val content = msg.optString("content")
            if (content != "null") return content
        }
        return c0.optString("text").takeIf { it != "null" } ?: ""
    }
}
