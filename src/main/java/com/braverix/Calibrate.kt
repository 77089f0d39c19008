/*
 * Snaps a start time to its adjacent bar line when it sits one cell away; otherwise returns −1.
 */
package com.braverix

// 校准目标:起点若落在小节线后一格或前一格,返回该小节线对应的时刻;否则返回 -1
object Calibrate {
    fun target(startMs: Long, cellMs: Double, hLines: Int): Long {
        if (hLines < 2 || !cellMs.isFinite() || cellMs <= 0.0) return -1
        val cell = Math.round(startMs / cellMs)
        val frac = (((cell % hLines) + hLines) % hLines).toInt()
        // For example, startMs 510, cellMs 100, hLines 4: cell 5, frac 1, returns 400.
        val next = when (frac) { 1 -> cell - 1; hLines - 1 -> cell + 1; else -> return -1 }
        val t = Math.round(next * cellMs)
        return if (t < 0 || t == startMs) -1 else t
    }
}
