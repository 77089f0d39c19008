/*
 * Extends ScrollView so that a released drag or a fling ends on a multiple of stride. Both paths
 * meet in snapToNearest, which rounds scrollY and passes the result to smoothSnapTo. smoothSnapTo
 * records snapTarget, starts the smooth scroll and reports the target through onSnapped at once.
 * snapTarget is cleared when the scroll lands on it, on the next finger-down, or when no movement
 * is needed, so settledScrollY reads the pending destination.
 */
package com.braverix

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * A ScrollView that snaps to the nearest [stride]-pixel boundary after a user
 * scroll ends. Publishes the destination through [onSnapped] as soon as the
 * gesture ends so callers can stay in sync without waiting for the animation
 * to finish.
 *
 * A fling does not scroll with momentum; it is replaced by a snap.
 */
class SnapScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ScrollView(context, attrs) {

    /**
     * Zero or negative makes snapToNearest do nothing; smoothSnapTo still works.
     */
    var stride: Int = 0
    /**
     * Fired with the snap destination as soon as it is chosen, BEFORE the smooth
     * scroll actually moves scrollY.
     */
    var onSnapped: ((Int) -> Unit)? = null

    /** The exact stride-aligned scroll Y the next smooth-scroll will land on. */
    var snapTarget: Int = -1
        private set

    private var handledByFling = false

    /** Current y when no snap is in flight, else the target Y the smooth-scroll will land on. */
    val settledScrollY: Int
        get() = if (snapTarget >= 0) snapTarget else scrollY

    /** Drop the pending-snap target. */
    fun clearSnapTarget() { snapTarget = -1 }

    override fun fling(velocityY: Int) {
        // Tells the release handling in onTouchEvent that this gesture has already snapped, so it
        // is not snapped twice.
        handledByFling = true
        // The fling's momentum is dropped; snap straight to the nearest stride instead.
        snapToNearest()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Clear the pending-snap target as soon as the animation lands on it.
        if (snapTarget >= 0 && t == snapTarget) snapTarget = -1
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // A fresh finger-down supersedes any in-flight snap.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) snapTarget = -1
        val consumed = super.onTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (handledByFling) {
                handledByFling = false
            } else {
                // Posted so the snap reads scrollY after the superclass has finished handling the
                // release.
                post { snapToNearest() }
            }
        }
        return consumed
    }

    /** Round the current scroll position to the nearest stride multiple, smoothing there. */
    fun snapToNearest() {
        if (stride <= 0) return
        // With stride 100, scrollY 149 snaps to 100 and 150 snaps to 200, since Math.round rounds
        // halves up.
        smoothSnapTo(Math.round(scrollY.toFloat() / stride) * stride)
    }

    fun smoothSnapTo(targetY: Int) {
        val child = getChildAt(0) ?: return
        // The furthest reachable scroll is child height minus view height, never below 0, so a
        // target past the content end lands on the last reachable position.
        val maxY = (child.height - height).coerceAtLeast(0)
        val clamped = targetY.coerceIn(0, maxY)
        if (clamped == scrollY) {
            // No animation runs, so onScrollChanged won't clear the target; clear it here.
            snapTarget = -1
            onSnapped?.invoke(clamped)
            return
        }
        snapTarget = clamped
        smoothScrollTo(0, clamped)
        onSnapped?.invoke(clamped)
    }
}
