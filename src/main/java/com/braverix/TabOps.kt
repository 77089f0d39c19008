/*
 * Pure helpers for the chart list: they recompute the selected index after a deletion and check
 * that an id has 8 to 64 letters, digits, underscores or hyphens.
 */
package com.braverix

/** 谱面列表纯逻辑。 */
internal object TabOps {

  /** 删除 index 处谱面后，维护 selectedIndex。size 为删除前数量。 */
  fun afterDelete(size: Int, index: Int, current: Int): Int {
    require(size >= 1) { "size 必须 >= 1" }
    if (size == 1) return 0
    require(index in 0 until size) { "index 越界：$index / $size" }
    require(current in 0 until size) { "current 越界：$current / $size" }
    return when {
      // If the selected chart is deleted, its neighbour takes its place; deleting the last one
      // steps back, so size 5, index 4 gives 3.
      index == current -> index.coerceAtMost(size - 2)
      index < current -> current - 1
      else -> current
    }
  }

  fun isSafeId(id: String): Boolean = id.matches(Regex("[A-Za-z0-9_-]{8,64}"))
}
