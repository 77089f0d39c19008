/*
 * An immutable timed text event with a start and end time, start and end strings, and styling
 * values.
 */
package com.braverix

data class TextEvent(val startMs: Long, val endMs: Long, val start: String, val end: String,
  val easingType: Int = 0, val font: String = "", val linkGroup: Int = 0)
