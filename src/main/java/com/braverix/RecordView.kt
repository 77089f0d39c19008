/*
 * The editor canvas: draws the chart at the playhead and takes the editing gestures.
 */
package com.braverix

import android.content.Context
import android.util.AttributeSet
import android.view.View

class RecordView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** 剪贴板的一项：音符与是否剪切。 */
    class ClipEntry(val notes: List<RecordedNote>, val cut: Boolean)

    // 键盘面板行的横滑状态
    var rowDragActive = false
    var rowDragRow = -1
    var rowDragDx = 0f
    var rowDragTarget = 0
    var kbClipAnimTop = -1f
    var kbClipAnimDx = 0f

    /** 噪声图层的绘制顺序（layerId）。 */
    val noiseLayerOrder: MutableList<String> = mutableListOf()
}
