/*
 * Builds and shows a full-screen results overlay from a Summary and plays its intro animations.
 * show() sizes the overlay from the host, falling back to the display size, then places the cover,
 * the stats panel, the title row and two buttons by fractions of that width, adds the overlay to
 * the host, and only then starts the animations. The animations find the grade and best-score
 * labels by their child index in the panel, so the order of panel.addView calls must not change.
 * gradeOf picks the grade, actionButton builds the buttons, and roundRect builds the shapes
 * for buttons and the combo bar.
 */
package com.braverix

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Ending screen, animated on first show:
 *  - optional blurred backdrop with a dim layer
 *  - title + level row, top-left
 *  - cover on the right, grade + score + stats panel around the left third
 *  - PERFECT/GOOD/BAD/MISS breakdown + max-combo progress bar
 *  - retry (top-right) and proceed (bottom-right) buttons
 * Returned view is added to [host].
 */
object EndingOverlay {

    data class Summary(
        val title: String,
        val level: String,
        val score: Int,
        val hit: Int,
        val good: Int,
        val total: Int,
        val maxCombo: Int,
        val miss: Int,
        val best: Int,
        val isNewBest: Boolean,
        val coverUri: String? = null,
        val blurredBg: Bitmap? = null, // blurred background image
    ) {
        /**
         * hit is taken to include good hits, so perfect is the remainder, clamped at zero; hit 100
         * with good 20 gives perfect 80.
         */
        val perfect get() = (hit - good).coerceAtLeast(0)
        /**
         * A good hit counts 0.65 of a perfect one; hit 100, good 20, total 120 gives (80 + 13) /
         * 120 = 0.775, shown as 77.50%. Zero notes give 0 rather than dividing by zero.
         */
        val accuracy get() = if (total == 0) 0.0 else (perfect + good * 0.65) / total
        /**
         * A chart with zero notes never counts as a full combo.
         */
        val fullCombo get() = total > 0 && maxCombo >= total
    }

    fun show(
        activity: Activity, host: ViewGroup, s: Summary,
        onRetry: () -> Unit, onProceed: () -> Unit,
    ): View {
        // Converts dp to pixels, truncating toward zero, using this activity's screen density.
        fun Int.dp() = (this * activity.resources.displayMetrics.density).toInt()
        val dm = activity.resources.displayMetrics
        // A host that has not been laid out yet reports zero size, so the display size is used
        // instead.
        val sw = if (host.width > 0) host.width else dm.widthPixels
        val sh = if (host.height > 0) host.height else dm.heightPixels
        val root = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(-1, -1)
            setBackgroundColor(0xF2181C26.toInt())
            // A clickable root takes touches so they do not reach views under the overlay in the
            // host.
            isClickable = true
        }
        // blurred album backdrop + dim
        s.blurredBg?.let {
            root.addView(ImageView(activity).apply {
                layoutParams = FrameLayout.LayoutParams(-1, -1)
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(it)
            }, FrameLayout.LayoutParams(-1, -1))
            root.addView(View(activity).apply { setBackgroundColor(0x99000000.toInt()) },
                FrameLayout.LayoutParams(-1, -1))
        }

        // ---- layout geometry (proportional to width) ----
        // cover is centered at 5/6 of the width; panel is centered at 1/3 (~0.34w wide);
        // title stays in the left ~half so it never collides with the cover.
        // Title: white full = song title, smaller grey level after it.
        val titleRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        titleRow.addView(TextView(activity).apply {
            text = s.title; setTextColor(0xFFFFFFFF.toInt()); textSize = 19f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD); includeFontPadding = false
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        if (s.level.isNotEmpty()) titleRow.addView(TextView(activity).apply {
            text = s.level; setTextColor(0xAAFFFFFF.toInt()); textSize = 14f
            includeFontPadding = false; setPadding(10.dp(), 0, 0, 0)
        })

        // Example at 1920x1080 and density 2: coverCx is 1600, room is min(1600-960-16,
        // 1920-1600-24) = 296, maxH is 777.6 and coverW starts at 437.4.
        val coverCx = sw * 5f / 6f
        // bound cover by whichever neighbor is closest: screen center or right edge
        val room = minOf(coverCx - sw / 2f - 8.dp(), sw - coverCx - 12.dp()).coerceAtLeast(40.dp().toFloat())
        val maxH = sh * 0.72f
        var coverW = maxH * 9f / 16f
        // Twice the room is the widest cover that stays inside that neighbor; here min(437.4, 592)
        // keeps 437.4.
        val fitted = kotlin.math.min(coverW, room * 2f)
        if (!(fitted * 16f / 9f > maxH)) coverW = fitted
        val cw = coverW.toInt().coerceAtLeast(1)
        // Height keeps the 9:16 ratio from the final width; 437.4 gives cw 437 and ch 778.
        val ch = Math.round(coverW * 16f / 9f).coerceAtLeast(1)
        val cover = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFFC8CDD6.toInt())
            // A null or empty URI, or a load that throws, leaves the grey placeholder background
            // showing.
            s.coverUri?.takeIf { it.isNotEmpty() }
                ?.let { try { ImgFit.loadTrimmed(activity, Uri.parse(it), 1080, 1920) } catch (e: Exception) { null } }
                ?.let { setBackgroundColor(Color.TRANSPARENT); setImageBitmap(it) }
        }
        root.addView(cover, FrameLayout.LayoutParams(cw, ch).apply {
            // The margin centers the cover on coverCx, here 1600 - 218.5 = 1381, and is never
            // negative.
            gravity = Gravity.START or Gravity.CENTER_VERTICAL; leftMargin = (coverCx - cw / 2f).toInt().coerceAtLeast(0)
        })

        // Grade (big glyph, colored by band) + stats
        val panelW = (sw * 0.34f).toInt()
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        }
        // Index 0 of the panel must be this grade label, because the pop-in animation looks it up
        // by position.
        val (gradeGlyph, gradeGlow) = gradeOf(s)
        panel.addView(TextView(activity).apply {
            text = gradeGlyph; setTextColor(gradeGlow); textSize = 78f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.CENTER; includeFontPadding = false
            layoutParams = LinearLayout.LayoutParams(-2, 92.dp())
        })
        // score, counted up by the animation below
        val scoreView = TextView(activity).apply {
            text = "0000000"; setTextColor(0xFFFFFFFF.toInt()); textSize = 34f
            typeface = Typeface.MONOSPACE; letterSpacing = 0.08f
            gravity = Gravity.CENTER; includeFontPadding = false
        }
        panel.addView(scoreView)
        panel.addView(TextView(activity).apply {
            // Index 2 of the panel is this label, which the fade-in animation looks up by
            // position. For a new best it shows the gain over the old best, otherwise the best
            // itself, zero-padded to seven digits to match the score.
            text = if (s.isNewBest) "新纪录  +${(s.score - s.best).toString().padStart(7, '0')}" else "最高  ${s.best.toString().padStart(7, '0')}"
            setTextColor(if (s.isNewBest) 0xFFFFD54F.toInt() else 0xAAFFFFFF.toInt())
            textSize = 13f; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = 4.dp() }
        })
        panel.addView(TextView(activity).apply {
            text = "准度 ${"%.2f".format(s.accuracy * 100)}%    |    命中 ${s.hit} / ${s.total}"
            setTextColor(0xAAFFFFFF.toInt()); textSize = 13f; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = 14.dp() }
        })
        // PERFECT / GOOD / BAD / MISS breakdown
        val rows = listOf("PERFECT" to s.perfect, "GOOD" to s.good, "BAD" to 0, "MISS" to s.miss)
        // Each row adds itself to the panel while it is built, and the list keeps the rows so the
        // staggered slide-in can reach them.
        val rowViews = rows.map { (label, count) ->
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                // Rows and the combo bar share the same width, 82% of the panel, so their edges
                // line up; at 1920 wide that is 534 px.
                layoutParams = LinearLayout.LayoutParams((panelW * 0.82f).toInt(), -2).apply { topMargin = 6.dp() }
                addView(TextView(activity).apply {
                    text = label; setTextColor(0xAAFFFFFF.toInt()); textSize = 13f
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                })
                addView(TextView(activity).apply {
                    text = count.toString(); setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.END
                })
                panel.addView(this)
            }
        }
        // max combo + a progress bar (width ∝ combo/total)
        panel.addView(TextView(activity).apply {
            text = "最高连击  ${s.maxCombo} / ${s.total}"
            setTextColor(0xAAFFFFFF.toInt()); textSize = 13f
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = 14.dp() }
        })
        val barMax = (panelW * 0.82f).toInt()
        val comboBar = FrameLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(barMax, 8.dp()).apply { topMargin = 6.dp() }
            background = roundRect(0x55FFFFFF, 4.dp())
        }
        val comboFill = View(activity).apply {
            // The fill starts at zero width, and the combo animation below widens it.
            layoutParams = FrameLayout.LayoutParams(0, -1)
            background = roundRect(0xFFFFFFFF.toInt(), 4.dp())
        }
        comboBar.addView(comboFill)
        panel.addView(comboBar)

        root.addView(panel, FrameLayout.LayoutParams(panelW, -2).apply {
            // The panel is centered at one third of the width, here 640 - 326 = 314, with at least
            // 8dp from the left edge.
            gravity = Gravity.START or Gravity.CENTER_VERTICAL; leftMargin = (sw / 3f - panelW / 2f).toInt().coerceAtLeast(8.dp())
        })

        // title row (top-left; kept clear of the cover) and buttons
        root.addView(titleRow, FrameLayout.LayoutParams((sw * 0.52f).toInt(), -2).apply {
            gravity = Gravity.START or Gravity.TOP; leftMargin = 20.dp(); topMargin = 22.dp()
        })
        // Retry uses the default dismissOnClick, so the overlay removes itself before onRetry
        // runs.
        root.addView(actionButton(activity, 0xFFFFFFFF.toInt(), { it.dp() }, host, root, "重来", onClick = onRetry).apply {
            layoutParams = FrameLayout.LayoutParams(84.dp(), 40.dp()).apply { gravity = Gravity.END or Gravity.TOP; rightMargin = 20.dp(); topMargin = 18.dp() }
        })
        // Proceed passes false, so the overlay stays in the host and onProceed must remove it if
        // it should go.
        root.addView(actionButton(activity, 0xFFFFFFFF.toInt(), { it.dp() }, host, root, "继续", false, onProceed).apply {
            layoutParams = FrameLayout.LayoutParams(84.dp(), 40.dp()).apply { gravity = Gravity.END or Gravity.BOTTOM; rightMargin = 20.dp(); bottomMargin = 22.dp() }
        })

        // The overlay is attached before the animators start so that its views are already in the
        // host when they begin.
        host.addView(root)

        // ---- intro animation ----
        panel.alpha = 0f; panel.translationX = -28.dp().toFloat()
        panel.animate().alpha(1f).translationX(0f).setDuration(340).setInterpolator(DecelerateInterpolator(1.4f)).start()
        // grade pops in with an overshoot
        panel.getChildAt(0).let { g ->
            g.scaleX = 0.35f; g.scaleY = 0.35f; g.alpha = 0f
            g.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(190)
                .setDuration(520).setInterpolator(OvershootInterpolator(1.6f)).start()
        }
        // cover fades in
        cover.alpha = 0f
        cover.animate().alpha(1f).setStartDelay(120).setDuration(420).start()
        // score counts up
        ValueAnimator.ofInt(0, s.score).apply {
            duration = 1050; startDelay = 250; interpolator = DecelerateInterpolator(1.2f)
            addUpdateListener { scoreView.text = (it.animatedValue as Int).toString().padStart(7, '0') }
            // Writing the final score on end means the label always settles on the exact score,
            // even if the animator is cancelled.
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    scoreView.text = s.score.toString().padStart(7, '0')
                }
            })
        }.start()
        // best / new-best label fades in
        panel.getChildAt(2).let { it.alpha = 0f; it.animate().alpha(1f).setStartDelay(880).setDuration(300).start() }
        // count rows slide in
        rowViews.forEachIndexed { i, v ->
            v.alpha = 0f; v.translationX = -20.dp().toFloat()
            // Rows start 90 ms apart, from 430 ms: PERFECT, GOOD, BAD, then MISS at 700 ms.
            v.animate().alpha(1f).translationX(0f).setStartDelay(430L + i * 90).setDuration(320).setInterpolator(DecelerateInterpolator()).start()
        }
        // combo bar fills to max-combo fraction
        ValueAnimator.ofInt(0, if (s.total == 0) 0 else (barMax * (s.maxCombo.toFloat() / s.total)).toInt()).apply {
            duration = 850; startDelay = 700; interpolator = DecelerateInterpolator(1.3f)
            // Setting layoutParams again on each frame makes the fill relayout at its new width.
            addUpdateListener { comboFill.layoutParams = comboFill.layoutParams.apply { width = it.animatedValue as Int } }
        }.start()
        return root
    }

    /**
     * The size set here is replaced by the layout params that show() gives each button.
     */
    private fun actionButton(
        activity: Activity, color: Int, dp: (Int) -> Int,
        host: ViewGroup, root: FrameLayout, text: String,
        dismissOnClick: Boolean = true, onClick: () -> Unit,
    ) = TextView(activity).apply {
        this.text = text; setTextColor(color); textSize = 15f; gravity = Gravity.CENTER
        background = roundRect(0x22FFFFFF, dp(10), 0x66FFFFFF)
        isClickable = true
        layoutParams = FrameLayout.LayoutParams(dp(84), dp(40))
        // click = close the overlay (when dismissOnClick), then run the action
        setOnClickListener { if (dismissOnClick) host.removeView(root); onClick() }
    }

    /** Grade glyph and color from the score band. */
    private fun gradeOf(s: Summary): Pair<String, Int> = when {
        // Bands are checked from the top down, so a score of 1,000,000 or more is φ whatever the
        // combo was.
        s.score >= 1_000_000 -> "φ" to 0xFFFFD54F.toInt()   // max score: gold φ
        s.score < 700_000 -> "F" to 0xFF9AA0A6.toInt()
        s.score < 820_000 -> "C" to 0xFFFF8A65.toInt()
        s.score < 880_000 -> "B" to 0xFF81C784.toInt()
        s.score < 920_000 -> "A" to 0xFF64B5F6.toInt()
        s.score < 960_000 -> "S-" to 0xFFBA68C8.toInt()
        // Only scores from 960,000 up to 999,999 reach this case; 965,000 with a full combo gets
        // V, and without one gets S.
        s.fullCombo -> "V" to 0xFF4DD0E1.toInt()            // ≥960 & full combo: V
        else -> "S" to 0xFFBA68C8.toInt()                   // ≥960 no FC: S
    }

    /**
     * A stroke of 0 means no border; any other value draws a 1 px border in that color.
     */
    private fun roundRect(fill: Int, radius: Int, stroke: Int = 0) =
        GradientDrawable().apply {
            cornerRadius = radius.toFloat(); setColor(fill)
            if (stroke != 0) setStroke(1, stroke)
        }
}
