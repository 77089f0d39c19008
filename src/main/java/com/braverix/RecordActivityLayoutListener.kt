/*
 * Bridges View.OnLayoutChangeListener to RecordActivity.handleLayoutChange. The listener holds the
 * group, activity, layout and numeric values given at construction, and on each layout change
 * passes them along with the listener's own view and the old and new bounds.
 */
package com.braverix

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class RecordActivityLayoutListener(private val group: ViewGroup, private val minDp: Int, private val activity: RecordActivity, private val density: Float, private val maxDp: Int, private val canvasMinDp: Int, private val widthFraction: Float, private val layout: LinearLayout) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int): Unit =
            RecordActivity.handleLayoutChange(group, minDp, activity, density, maxDp, canvasMinDp, widthFraction,
            layout, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
}
