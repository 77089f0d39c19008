package com.braverix

import org.json.JSONArray

/**
 * Reads the shader references of a PEZ `effects.json` list: an array of
 * objects, each with a `shader` path.
 */
object PezEffects {

    /** Distinct shader paths (starting with "/") referenced by an effects.json
     *  string, in document order. Safe on malformed/empty input. */
    fun shaderPaths(effectsJson: String): List<String> {
        if (effectsJson.isBlank()) return emptyList()
        val arr = runCatching { JSONArray(effectsJson) }.getOrNull() ?: return emptyList()
        val out = LinkedHashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val s = o.optString("shader", "")
            if (s != null && s.startsWith("/") && s.length > 1) out.add(s)
        }
        return out.toList()
    }

    /** Map a shader reference to a cleaned entry path: backslashes become
     *  slashes, and empty, "." and ".." segments are dropped. */
    fun safeEntry(shaderPath: String): String {
        val p = shaderPath.replace('\\', '/')
        // Drop empty, "." and ".." segments.
        val segs = p.split('/').filter { it.isNotEmpty() && it != "." && it != ".." }
        return segs.joinToString("/")
    }

    /** A flat name for a shader: its safe entry with '/' replaced by '_'. */
    fun assetName(shaderPath: String): String =
        safeEntry(shaderPath).replace('/', '_')
}
