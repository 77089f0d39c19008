/*
 * AnimatorListenerAdapter that clears drag state on a RecordView when an animation ends. row
 * picks which state is cleared, and hold skips clearing.
 */
package com.braverix

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

// По окончании анимации (если не удерживается) сбрасывает состояние перетаскивания строки или клипа клавиатуры.
class KeyboardPanelSwipeAnimListener(
    private val hold: Boolean,
    private val row: Boolean,
    private val view: RecordView
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (!hold) {
            if (row) { view.rowDragActive = false; view.rowDragRow = -1; view.rowDragDx = 0f; view.rowDragTarget = 0
            } else { view.kbClipAnimTop = -1f; view.kbClipAnimDx = 0f }
        }
        // Runs even when hold is true, so the final frame is always redrawn.
        view.invalidate()
    }
}
