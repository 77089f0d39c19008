/*
 * Simulates a tap, long press or horizontal swipe on a View by dispatching synthetic MotionEvents
 * at its centre. act selects the gesture: 1 is a long press, 2 to 5 are swipes, and anything else
 * is a tap. Swipes also play a short translationX bounce as feedback; it is tracked per view so
 * that a new swipe cancels the previous animation. rectOf returns a view's screen rectangle and is
 * shared by the navigation helpers for ordering views and outlining them.
 */
package com.braverix

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.util.WeakHashMap

/** タッチイベントを合成して、View へ送る(ダイアログ等からも呼べる共有実装)。 */
object KbGesture {

    fun send(v: View, act: Int) {
        // This falls back to the measured size so views that are not laid out yet can still be
        // targeted; with no size at all, nothing is sent.
        val w = if (v.width > 0) v.width else v.measuredWidth
        val h = if (v.height > 0) v.height else v.measuredHeight
        if (w <= 0 || h <= 0) return
        val cx = w / 2f; val cy = h / 2f
        val t0 = SystemClock.uptimeMillis()
        // For a long press, the gesture's down time is set 600 ms back so the sequence looks like
        // a finger held down that long.
        val tDown = if (act == KbAct.LONG) t0 - 600 else t0
        fun fire(action: Int, x: Float, y: Float, t: Long) {
            val e = MotionEvent.obtain(tDown, t, action, x, y, 0)
            v.dispatchTouchEvent(e); try { e.recycle() } catch (e: Exception) {}
        }
        // 押下(長押しは押下から600ms経った扱い)
        fire(MotionEvent.ACTION_DOWN, cx, cy, if (act == KbAct.LONG) t0 - 1 else t0)
        when (act) {
            KbAct.LONG -> { // 長押し
                val fired = v.performLongClick()
                // If the long click was handled or a click listener exists, the gesture ends with
                // CANCEL so the release is not also taken as a click; otherwise it ends with UP.
                if ((fired || v.hasOnClickListeners())) fire(MotionEvent.ACTION_CANCEL, cx, cy, t0)
                else fire(MotionEvent.ACTION_UP, cx, cy, t0)
            }
            KbAct.SWIPE_LEFT, KbAct.SWIPE_LEFT2, KbAct.SWIPE_RIGHT, KbAct.SWIPE_RIGHT2 -> { // スワイプ(2,3=左へ/4,5=右へ、3,5は長め)
                val sign = if (act == KbAct.SWIPE_RIGHT || act == KbAct.SWIPE_RIGHT2) 1f else -1f
                // For example, a 200 px wide view with act 3 ends 190 px left of its centre,
                // reached through two MOVE steps 16 ms apart before UP.
                val dist = w * (if (act == KbAct.SWIPE_LEFT2 || act == KbAct.SWIPE_RIGHT2) 0.95f else 0.8f)
                val ex = cx + dist * sign; val ey = cy
                fire(MotionEvent.ACTION_MOVE, cx + (ex - cx) * 0.5f, ey, t0 + 16)
                fire(MotionEvent.ACTION_MOVE, ex, ey, t0 + 32)
                fire(MotionEvent.ACTION_UP, ex, ey, t0 + 48)
                playSwipeAnim(v, ex - cx)
            }
            else -> { // タップ
                fire(MotionEvent.ACTION_UP, cx, cy, t0 + 16)
            }
        }
    }

    /**
     * Each entry is removed when its animation ends: the animator's listeners hold the view, so a
     * weak key alone would keep a detached view reachable.
     */
    private val anims = WeakHashMap<View, ValueAnimator>()
    private fun playSwipeAnim(v: View, dx: Float) {
        anims[v]?.cancel()
        // The animation goes out to dx and back to 0 over 200 ms; the end listener resets
        // translationX so a cancelled animation does not leave the view shifted.
        val anim = ValueAnimator.ofFloat(0f, dx, 0f); anim.duration = 200
        anim.addUpdateListener { v.translationX = it.animatedValue as Float; v.invalidate() }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(a: Animator) { v.translationX = 0f; anims.remove(v) }
        })
        anims[v] = anim; anim.start()
    }

    /** Viewの画面上の矩形 */
    fun rectOf(v: View): RectF {
        val loc = intArrayOf(0, 0); v.getLocationOnScreen(loc)
        val w = if (v.width > 0) v.width else v.measuredWidth
        val h = if (v.height > 0) v.height else v.measuredHeight
        return RectF(loc[0].toFloat(), loc[1].toFloat(), (loc[0] + w).toFloat(), (loc[1] + h).toFloat())
    }
}
