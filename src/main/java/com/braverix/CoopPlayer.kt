/*
 * Player record read from and written to JSON. from reads the keys toJson writes, with confirmed
 * stored under "ok", and uses 0, "?" and false when keys are absent.
 */
package com.braverix

import org.json.JSONObject

/** 联机参赛者：id、name、ip，另有颜色与确认标记。 */
class CoopPlayer(val id: Int, val name: String, val ip: String) {
    var color = 0
    var confirmed = false
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("ip", ip); put("color", color); put("ok", confirmed)
    }
    companion object { fun from(o: JSONObject) = CoopPlayer(o.optInt("id", 0), o.optString("name", "?"), o.optString("ip", "?")).also { it.color = o.optInt("color", 0); it.confirmed = o.optBoolean("ok", false) } }
}
