/*
 * Folds a range of old chat turns into one stored long-term memory by asking the model to merge
 * the current memory with each chunk in turn. The memory and the compressed count are saved only
 * after every chunk succeeds. A compare-and-set flag lets only one run proceed at a time. A memory
 * generation captured at the start makes the run give up if it changes during the loop or before
 * saving.
 */
package com.braverix

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 把旧对话并进一份【长期记忆】。
 *
 * - 分块:每段最多 CHUNK 条、约 6000 字,逐段与已有记忆合并,全部成功后才落盘。
 * - CAS 单飞:同一时刻只有一条压缩流水线;记忆代号(genId)变了就放弃本次结果。
 */
object AiHistoryCompressor {
    const val KEEP_RECENT = 10
    private const val CHUNK = 12
    private val busy = AtomicBoolean(false)

    /** 某条请求是否因为"上下文/输入过长"失败。 */
    fun isContextOverflow(e: Throwable): Boolean {
        if (e is AiClient.ApiError && e.httpCode == 413) return true
        val m = (e.message ?: "").lowercase()
        return m.contains("context length") || m.contains("context_length") ||
            m.contains("maximum context") || m.contains("context window") ||
            m.contains("too many tokens") || m.contains("maximum number of tokens") ||
            m.contains("prompt is too long") || m.contains("input is too long") ||
            m.contains("reduce the length") || m.contains("request too large") ||
            m.contains("exceeds the maximum") || m.contains("token limit") ||
            m.contains("上下文长度") || m.contains("超过最大") || m.contains("token 上限")
    }

    /**
     * 把 [history] 中 [[from], [to]) 的旧消息折进记忆。
     * 阻塞执行。成功 true(记忆和进度已落盘),失败/取消/单飞占用 false。
     */
    fun compress(
        ctx: Context, ep: AiEndpoint, history: List<Pair<Boolean, String>>,
        from: Int, to: Int, cancel: AiClient.Cancel = AiClient.Cancel(),
    ): Boolean {
        val a = from.coerceIn(0, history.size)
        val b = to.coerceIn(a, history.size)
        if (b <= a || !ep.usable) return false
        // Claims the single-flight slot; the finally block releases it for every return or
        // exception inside the try, including the early returns in the loop.
        if (!busy.compareAndSet(false, true)) return false
        val genId = AiMemory.generation()
        try {
            var memory = AiMemory.load(ctx)
            var i = a
            while (i < b) {
                if (cancel.cancelled || genId != AiMemory.generation()) return false
                // 取一段:不超过 CHUNK 条,也不超过 ~6000 字(至少一条)
                var end = i
                var chars = 0
                // The first message is always taken, then more are added while the chunk has fewer
                // than 12 messages and fewer than 6000 accumulated chars. For example, with
                // lengths 5000, 2000 and 100, the chunk takes the first two (7000 chars) and
                // stops.
                while (end < b && end - i < CHUNK && (end == i || chars < 6000)) {
                    chars += history[end].second.length
                    end++
                }
                val chunk = history.subList(i, end)
                val messages = listOf(
                    "system" to "你是 FRPHI 的记忆整理器。把【已有记忆】和【对话片段】合并成一份长期记忆：" +
                        "保留用户偏好、项目/谱面设定、已经做过的决定、尚未完成的事；删掉寒暄和重复内容。" +
                        "用 Markdown 小标题和短条目，不超过 1200 字。只输出记忆正文，不要解释。",
                    "user" to "【已有记忆】\n${memory.ifBlank { "（空）" }}\n\n" +
                        "【对话片段】\n${format(chunk)}\n\n请输出合并后的长期记忆。",
                )
                val merged = AiClient.chat(ep, messages, cancel, maxTokens = 1300, temperature = 0.3)
                    .trim()
                if (merged.isBlank()) return false   // 空结果不落盘,免得把旧记忆冲没
                memory = merged
                i = end
            }
            if (genId != AiMemory.generation()) return false
            if (!AiMemory.save(ctx, memory)) return false
            // Stores b as the number of messages now folded in, which is an absolute index into
            // history rather than an increment.
            AiMemory.setCompressedCount(ctx, b)
            return true
        } catch (_: Exception) {
            return false    // 网络/限流/超时:进度没推进
        } finally {
            busy.set(false)
        }
    }

    /**
     * Skips empty or whitespace-only messages and writes each remaining one on its own line,
     * prefixed by speaker.
     */
    private fun format(msgs: List<Pair<Boolean, String>>): String =
        buildString {
            for ((isUser, txt) in msgs) {
                val t = txt.trim()
                if (t.isEmpty()) continue
                append(if (isUser) "用户：" else "AI：").append(t).append('\n')
            }
        }
}
