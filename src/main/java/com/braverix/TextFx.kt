/*
 * Works out how much of a timed text shows at time now, returning a character count and writing an
 * alpha value into out[0]. When the enter and exit windows overlap, the enter animation wins.
 */
package com.braverix

/** 文字入场/离场动画计算（纯函数）。 */
internal object TextFx {
  const val NONE = 0
  const val FADE = 1
  const val TYPE = 2
  private const val MIN_FX = NONE
  private const val MAX_FX = TYPE

  /** 把动画类型限制在 NONE..TYPE 范围内。 */
  fun clampFx(v: Int): Int = v.coerceIn(MIN_FX, MAX_FX)

  /**
   * 计算事件在 now 时刻的可见状态。
   * - enterFx/exitFx: 0=none,1=fade,2=type
   * - out[0]: alpha（fade 模式用，0..1）
   * @return 应显示的前 N 个字符数
   */
  fun state(enterFx: Int, exitFx: Int, enterMs: Long, exitMs: Long,
            now: Long, start: Long, end: Long,
            textLen: Int, out: FloatArray): Int {
    out[0] = 1f
    if (textLen <= 0) return 0
    if (now < start || now > end) {
      out[0] = 0f
      return 0
    }
    // The span is at least 1 ms, so an event with start == end still bounds the clamps below.
    val span = (end - start).coerceAtLeast(1)
    // 仅对启用动画的方向限制时长
    val inMs = if (enterFx == NONE) 0L else enterMs.coerceIn(0, span)
    val outMs = if (exitFx == NONE) 0L else exitMs.coerceIn(0, span)

    // For example, start 1000, enterMs 500, TYPE and textLen 10 at now 1250 give p = 0.5, so 5
    // characters show.
    if (inMs > 0 && now < start + inMs) {
      val p = (now - start).toFloat() / inMs.toFloat()
      when (enterFx) {
        TYPE -> return (textLen * p).toInt().coerceIn(0, textLen)
        FADE -> {
          out[0] = p.coerceIn(0f, 1f)
          return textLen
        }
      }
    } else if (outMs > 0 && now > end - outMs) {
      // p falls from 1 to 0 as now nears end, so the exit reverses the entrance.
      val p = (end - now).toFloat() / outMs.toFloat()
      when (exitFx) {
        TYPE -> return (textLen * p).toInt().coerceIn(0, textLen)
        FADE -> {
          out[0] = p.coerceIn(0f, 1f)
          return textLen
        }
      }
    }
    return textLen
  }
}
