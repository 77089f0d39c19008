package com.braverix

/** 输出延迟 / 输入延迟 的纯函数。 */
object AudioLatency {

    /** 输出延迟：单次写入时长 = framesPerBuffer * 1000 / sampleRate。 */
    fun outputLatencyMs(framesPerBuffer: Int, sampleRateHz: Int): Long =
        if (framesPerBuffer > 0 && sampleRateHz > 0) framesPerBuffer * 1000L / sampleRateHz else 0L

    /** 输入延迟 = (now - 事件发生时刻)，限制在 0~200ms。 */
    fun inputLagMs(nowUptimeMs: Long, eventUptimeMs: Long): Long =
        (nowUptimeMs - eventUptimeMs).coerceIn(0L, 200L)

    /** 事件发生时刻的播放头 = 当前播放头 - 输入延迟。 */
    fun playheadAtEventMs(playheadNowMs: Long, inputLagMs: Long): Long = playheadNowMs - inputLagMs
}
