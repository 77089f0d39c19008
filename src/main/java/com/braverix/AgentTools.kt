/*
 * The AI drawer's network tools: "search" and "fetch" commands return bounded readable text, or
 * null on failure. Filled in with the AI assistant issue.
 */
package com.braverix

import org.json.JSONObject

object AgentTools {
    fun run(cmd: JSONObject): String? = null
}
