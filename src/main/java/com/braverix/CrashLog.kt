/*
 * Installs a process-wide uncaught-exception handler that writes a report to filesDir and then
 * passes the crash on. The report holds the thread, exception, stack trace and DebugLog.dump().
 * take later reads and deletes that file, so each report is returned once.
 */
package com.braverix

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 崩溃记录：进程一崩就把异常栈连同最近的操作日志写盘，之后由 [take] 取出。
 */
object CrashLog {
    private const val FILE = "frphi_crash.txt"

    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Checking the current default's type stops a second install from wrapping this object's
        // own handler.
        if (prev is Handler) return                      // install 幂等，不重复叠加
        Thread.setDefaultUncaughtExceptionHandler(Handler(app, prev))
    }

    /** 取出并删除上一次的崩溃记录（无记录或读取失败时返回空串）。 */
    fun take(ctx: Context): String {
        try {
            val f = File(ctx.filesDir, FILE)
            if (!f.exists()) return ""
            val r = f.readText(Charsets.UTF_8)
            // Deleting after reading makes a second take return an empty string.
            f.delete()
            return r
        } catch (_: Exception) {
            return ""
        }
    }

    private class Handler(private val ctx: Context, private val prev: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            // Any failure while writing is swallowed, so the previous handler below still runs.
            runCatching {
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                val text = buildString {
                    append("==== 上次崩溃 ====\n时间: ").append(ts).append("\n线程: ").append(t.name)
                    append("\n异常: ").append(e.javaClass.name).append(": ").append(e.message).append("\n\n")
                    append(Log.getStackTraceString(e))
                    append("\n\n==== 崩溃前最近操作日志 ====\n").append(DebugLog.dump()).append('\n')
                }
                // MODE_PRIVATE overwrites the file, so only the latest crash is kept.
                ctx.openFileOutput(FILE, Context.MODE_PRIVATE).use { it.write(text.toByteArray(Charsets.UTF_8)) }
            }
            prev?.uncaughtException(t, e)                // 交还之前的处理器
        }
    }
}
