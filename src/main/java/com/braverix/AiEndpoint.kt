/*
 * Holds one AI endpoint's settings and persona, and round-trips them through a JSONObject keyed
 * name, url, key, model, official and persona, where fromJson supplies a default for any missing
 * key.
 */
package com.braverix

import org.json.JSONObject

/** 一个 AI 端点配置：地址、密钥、模型和人设。 */
data class AiEndpoint(
    var name: String,
    var apiUrl: String,
    var apiKey: String,
    var model: String,
    val official: Boolean = false,
    var persona: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name); put("url", apiUrl); put("key", apiKey); put("model", model)
        put("official", official); put("persona", persona)
    }

    /**
     * True only when the normalized URL starts with http and both key and model are non-blank;
     * compress returns false for any endpoint where this fails.
     */
    val usable: Boolean
        get() = AiClient.normalizeUrl(apiUrl).startsWith("http") && apiKey.isNotBlank() && model.isNotBlank()

    companion object {
        fun fromJson(o: JSONObject): AiEndpoint = AiEndpoint(
            name = o.optString("name", "自定义"),
            apiUrl = o.optString("url", ""),
            apiKey = o.optString("key", ""),
            model = o.optString("model", ""),
            official = o.optBoolean("official", false),
            persona = o.optString("persona", ""),
        )
    }
}
