/*
 * In-memory operation log that drops the oldest line once there are more than MAX entries;
 * CrashLog reads dump() when the process crashes.
 */
package com.braverix

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * 操作日志环形缓冲（纯内存，最多 MAX 条；崩溃时随堆栈一起写盘）。
 */
object DebugLog {
    private const val MAX = 400
    private val buf = ArrayDeque<String>()
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /**
     * Synchronization also guards timeFmt, since SimpleDateFormat is not thread-safe.
     */
    @Synchronized
    fun add(tag: String, msg: String) {
        buf.addLast("${timeFmt.format(Date())} [$tag] $msg")
        while (buf.size > MAX) buf.removeFirst()
    }

    @Synchronized
    fun dump(): String = buf.joinToString("\n")

    @Synchronized
    fun clear() = buf.clear()

    /**
     * Locale.US keeps a dot as the decimal mark, so 1.23456 gives 1.235.
     */
    fun f3(v: Float): String = String.format(Locale.US, "%.3f", v)

    fun f3(v: Double): String = String.format(Locale.US, "%.3f", v)
}
