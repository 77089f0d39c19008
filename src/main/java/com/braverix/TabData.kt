/*
 * Holds one chart's metadata in mutable fields and converts it to and from an org.json object.
 * toJson writes every field, but leaves out null optional fields and an empty bpmSegments.
 * fromJson builds a fresh instance and reads each key, falling back to the same defaults the
 * fields start with. Numeric settings such as bpm, speed and line counts are stored and written as
 * strings, and nothing here parses them.
 */
package com.braverix

import java.util.UUID

import org.json.JSONObject

class TabData {
  /**
   * Starts as a random UUID string; fromJson keeps this fresh value when the stored id is missing
   * or blank.
   */
  var id: String = UUID.randomUUID().toString()

  var name: String = ""
  var composer: String = ""
  var charter: String = ""
  var level: String = ""
  var bpm: String = "120"
  var speed: String = "1.0"

  var linePos: String = "60"
  var delay: String = "0"
  var bpmOffset: String = "0"  // 偏移量
  var bpmSegments: String = ""  // BPM 分段
  var hLines: String = "4"
  var vLines: String = "8"

  var music: String? = null
  var image: String? = null
  var musicLabel: String? = null
  var imageLabel: String? = null

  var lastMod: Long = 0L
  /**
   * Set to the construction time, but fromJson overwrites it with 0 when the key is absent, so a
   * loaded record never takes on its load time.
   */
  var createdMs: Long = System.currentTimeMillis()

  // 联机房间元数据（非空时才写入 JSON）
  var roomRole: String? = null
  var roomSource: String? = null

  fun toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("name", name)
    put("composer", composer)
    put("charter", charter)
    put("level", level)
    put("bpm", bpm)
    put("speed", speed)
    put("linePos", linePos)
    put("delay", delay)
    put("hLines", hLines)
    put("vLines", vLines)
    put("bpmOffset", bpmOffset)
    // An empty bpmSegments is omitted, and fromJson reads a missing key back as "", so a round
    // trip leaves the value unchanged.
    if (bpmSegments.isNotEmpty()) put("bpmSegments", bpmSegments)
    music?.let { put("music", it) }
    image?.let { put("image", it) }
    musicLabel?.let { put("musicLabel", it) }
    imageLabel?.let { put("imageLabel", it) }
    put("lastMod", lastMod)
    put("createdMs", createdMs)
    roomRole?.let { put("roomRole", it) }
    roomSource?.let { put("roomSource", it) }
  }

  companion object {
    fun fromJson(o: JSONObject): TabData {
      val td = TabData()
      td.id = o.optString("id", "").ifBlank { td.id }
      td.name = o.optString("name", "")
      td.composer = o.optString("composer", "")
      td.charter = o.optString("charter", "")
      td.level = o.optString("level", "")
      td.bpm = o.optString("bpm", "120")
      td.speed = o.optString("speed", "1.0")
      td.linePos = o.optString("linePos", "60")
      td.delay = o.optString("delay", "0")
      td.bpmOffset = o.optString("bpmOffset", "0")
      td.bpmSegments = o.optString("bpmSegments", "")
      td.hLines = o.optString("hLines", "4")
      td.vLines = o.optString("vLines", "8")
      // The has() check keeps the field null when the key is absent, which matches toJson skipping
      // null fields.
      if (o.has("music")) td.music = o.optString("music")
      if (o.has("image")) td.image = o.optString("image")
      if (o.has("musicLabel")) td.musicLabel = o.optString("musicLabel")
      if (o.has("imageLabel")) td.imageLabel = o.optString("imageLabel")
      td.lastMod = o.optLong("lastMod", 0L)
      td.createdMs = o.optLong("createdMs", 0L)
      if (o.has("roomRole")) td.roomRole = o.optString("roomRole")
      if (o.has("roomSource")) td.roomSource = o.optString("roomSource")
      return td
    }
  }
}
