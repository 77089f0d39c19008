/*
 * Stacks a main page and a play page in a FrameLayout and slides both vertically by a single
 * progress value from 0 to 1. The child views are looked up in onFinishInflate. Every progress
 * change, inflation and size change funnels into applyProgress, which does nothing until those
 * views exist and the height is positive. Drag gestures set progress directly and cancel any
 * running animation. animateTo runs an eased settle animation and tells the settled callback
 * whether it landed on the play page.
 */
package com.braverix

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs

/** 竖向幕切换容器：主页与播放页叠放，按进度做垂直平移。
 *  progress：0=主页占满屏幕（播放页在屏幕上方之外），1=播放页占满屏幕（主页被推到屏幕下方之外）。 */
class VerticalSlideLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** 0f=主页 … 1f=播放页。写入时钳到 0..1 并立即刷新布局。 */
    var progress: Float = 0f
        set(p) {
            field = p.coerceIn(0f, 1f)
            applyProgress()
        }
    /**
     * Uses the same 0.999 threshold that animateTo passes to the settled callback.
     */
    val atPlayPage: Boolean get() = progress >= 0.999f

    /** 动画落定后回调，参数是最终是否已落到 playPage（即 >=0.999）。拖动过程不触发。 */
    private var onSettled: ((Boolean) -> Unit)? = null

    private var mainPage: View? = null
    private var playPage: View? = null
    private var divider: View? = null
    private var playContent: View? = null

    private var animator: ValueAnimator? = null

    fun setOnSettled(cb: (Boolean) -> Unit) {
        onSettled = cb
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mainPage = findViewById(R.id.mainPage)
        playPage = findViewById(R.id.playPage)
        divider = findViewById(R.id.slideDivider)
        playContent = findViewById(R.id.playContent)
        applyProgress()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyProgress()
    }

    /** 拖拽手势每帧调用：直接跟手设值，不经动画器。 */
    fun dragTo(p: Float) {
        // Cancelling first stops a running settle animation from overwriting the finger position
        // on its next frame.
        animator?.cancel()
        animator = null
        progress = p
    }

    /** 松手后的落定动画：时长按行程自适应，减速曲线。完成回调 onSettled。 */
    fun animateTo(target: Float) {
        val from = progress
        val to = target.coerceIn(0f, 1f)
        val dist = abs(to - from)
        // Tiny distances skip the animator but still set the target and report settling.
        if (dist < 0.0005f) {
            progress = to
            onSettled?.invoke(to >= 0.999f)
            return
        }
        animator?.cancel()
        // 时长随行程缩放，钳在 170–430ms。
        val dur = (170 + 260 * dist).toLong().coerceIn(170, 430)
        animator = ValueAnimator.ofFloat(from, to).apply {
            duration = dur
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener { progress = it.animatedValue as Float }
            addListener(object : AnimatorListenerAdapter() {
                // 被拖动或新动画取消时也会走 onAnimationEnd，那时不算落定。
                private var cancelled = false
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
                override fun onAnimationEnd(animation: Animator) {
                    if (!cancelled) onSettled?.invoke(to >= 0.999f)
                }
            })
            start()
        }
    }

    private fun applyProgress() {
        val main = mainPage ?: return
        val play = playPage ?: return
        val div = divider ?: return
        val h = height.toFloat()
        if (h <= 0f) return
        // With h = 1000 and progress 0.25, the main page sits at +250 and the play page at -750,
        // so the play page's bottom edge meets the main page's top edge.
        val offset = h * progress
        main.translationY = offset
        play.translationY = -h + offset
        // 分隔线贴在主页顶边之上。
        div.translationY = offset - div.height
        // Alpha ramps eight times faster than progress at both ends: 0.05 gives 0.4, 0.5 is capped
        // at 1, and 0.95 gives 0.4 again.
        val dividerAlpha = (progress * 8f).coerceAtMost(1f).coerceAtMost(8f * (1f - progress))
        // 仅过渡期（约 0.2%..99.8%）显示分隔线。
        val showDivider = progress > 0.002f && progress < 0.998f
        div.visibility = if (showDivider) View.VISIBLE else View.GONE
        // The divider never drops below 0.15 while it is shown, so it stays visible near the ends
        // of the transition.
        if (showDivider) div.alpha = dividerAlpha.coerceAtLeast(0.15f)
        // 播放页内容过渡期轻推：进入时由下方 22dp 滑入对位。
        playContent?.apply {
            // Content fades from 0.25 to 1 while its offset shrinks from 22dp to 0 as progress
            // goes from 0 to 1.
            alpha = 0.25f + progress * 0.75f
            translationY = (1f - progress) * dpF(22f)
        }
    }

    private fun dpF(v: Float) = v * resources.displayMetrics.density
}
