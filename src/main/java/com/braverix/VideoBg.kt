/*
 * Holds the settings of an optional video background on a chart, plus a local file path resolved
 * at runtime. It converts the scale mode between its integer constant, a display label and a
 * stored string key. copy duplicates every field, localPath included.
 */
package com.braverix

/** 挂在 Chart 上的可选视频背景。
 *  fileName 是包内相对路径；localPath 是运行期解出的本地文件路径。 */
class VideoBg(
    var fileName: String = "",
    var startMs: Long = 0,
    var scaleMode: Int = SCALE_CROP,
    var alpha: Float = 1f,
    var dim: Float = 0f,
) {
    /** 运行期解出的本地文件路径。 */
    var localPath: String = ""

    fun copy() = VideoBg(fileName, startMs, scaleMode, alpha, dim).also { it.localPath = localPath }

    companion object {
        const val SCALE_CROP = 0
        const val SCALE_INSIDE = 1
        const val SCALE_FIT = 2

        fun scaleName(mode: Int): String = when (mode) {
            SCALE_INSIDE -> "完整"
            SCALE_FIT -> "拉伸"
            else -> "裁剪"
        }

        /**
         * scaleKey and scaleFromKey map back and forth to each other, and both fall back to crop,
         * so an unknown mode or key becomes SCALE_CROP.
         */
        fun scaleKey(mode: Int): String = when (mode) {
            SCALE_INSIDE -> "inside"
            SCALE_FIT -> "fit"
            else -> "cropCenter"
        }

        fun scaleFromKey(key: String): Int = when (key) {
            "inside" -> SCALE_INSIDE
            "fit" -> SCALE_FIT
            else -> SCALE_CROP
        }
    }
}
