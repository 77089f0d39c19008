/*
 * Drives RecordActivity in a landscape Robolectric run to check the play page: opening it from the
 * start button, what it draws, how scoring and results appear, and how resource packs are listed.
 * Each activity test gets an activity from start(), loads a chart through chart(), then advances
 * the main looper with idle() before reading state or pixels. pixels() renders a view into a
 * bitmap and counts matching pixels, so the drawing checks run under the NATIVE graphics mode. Two
 * tests call PezEffectRenderer and NoiseBudget directly, without an activity.
 */
package com.braverix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class PlayPageTest {

    @Before
    fun media() {
        // Every media source reports a 60 000 ms duration with no preparation delay, so playback
        // can advance during idleFor without real audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    /**
     * setup() takes the activity through create, start, resume and becoming visible, so its views
     * are laid out before a test touches them.
     */
    private fun start(): RecordActivity = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
    /**
     * Runs queued and delayed main-looper tasks due within ms and moves the shadow clock forward
     * by that amount.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Collects text depth-first from every TextView, which includes buttons and edit fields.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * The view must already have a nonzero width and height, because createBitmap rejects a zero
     * size.
     */
    private fun pixels(v: View, test: (Int) -> Boolean): Int {
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        var n = 0
        for (y in 0 until bmp.height) for (x in 0 until bmp.width) if (test(bmp.getPixel(x, y))) n++
        return n
    }
    /**
     * Matches pixels whose blue is at least 41 above red and whose red is at least 21 above green.
     * For example, (150, 100, 200) passes: 200 > 190 and 150 > 120.
     */
    private val purple = { c: Int -> Color.blue(c) > Color.red(c) + 40 && Color.red(c) > Color.green(c) + 20 }
    /**
     * Adds the notes plus one noise area from x −600 to −300 and y −400 to 0, active from 0 to 10
     * 000. It then calls chartEdited() so the activity takes up the changed chart.
     */
    private fun RecordActivity.chart(vararg notes: RecordedNote) {
        recordView.notes.addAll(notes)
        recordView.noises.add(NoiseArea(left = -600f, bottom = -400f, right = -300f, top = 0f,
            intervals = listOf(NoiseArea.Interval(0.0, 10_000.0))))
        chartEdited()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun draggingDownOpensThePlayPageAndPlaysTheChart() {
        val act = start()
        act.chart(RecordedNote(1, 1200L, 1200L, 0f))
        val btn = act.findViewById<View>(R.id.btnPlayStart)
        // Presses the start button at y 10, then moves and releases at y 250, which is a 240 px
        // downward drag.
        for ((a, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_UP to 250f))
            btn.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 5f, y, 0))
        // 800 ms lets the page finish sliding into place before the checks.
        idle(800)
        assertTrue(act.playPage.stage.atPlayPage && act.playing)
        val v = act.playPage.view
        // 内置包的 click.png 是整圆，比方块音符大得多
        assertTrue(pixels(v) { it == 0xFF4FC3F7.toInt() } > 150)
        // A large purple area must also appear on the page.
        assertTrue(pixels(v, purple) > 1000)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aGrayscaleEffectDrawsGreyWhileActive() {
        val act = start()
        act.chart(RecordedNote(1, 9000L, 9000L, 0f))
        // The effect is set after chart(), so it applies to the chart that the play page opens.
        act.recordView.extraEffects = """[{"start":0,"end":4,"shader":"grayscale"}]"""
        act.findViewById<View>(R.id.btnPlayStart).performClick()
        idle(600)
        val v = act.playPage.view
        // The clock must sit inside the effect window before the frame is sampled.
        assertTrue(v.nowMs in 1..1900)
        // No pixel may have unequal channels, so the whole frame is grey.
        assertEquals(0, pixels(v) { Color.red(it) != Color.green(it) || Color.green(it) != Color.blue(it) })
        // After another 2000 ms the effect is over and colour returns.
        idle(2000)
        assertTrue(pixels(v, purple) > 1000)
    }

    @Test
    fun grabbingTheStageMidSlideDoesNotStartThePlayTest() {
        val act = start()
        act.chart(RecordedNote(1, 1200L, 1200L, 0f))
        val btn = act.findViewById<View>(R.id.btnPlayStart)
        // 落定动画还在跑时就又按住拖动
        btn.performClick()
        for ((a, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 100f))
            btn.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 5f, y, 0))
        // The click starts the settle animation, and a 90 px drag during it must not start a play
        // test.
        assertFalse(act.playing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aGlitchEffectKeepsTheBottomRows() {
        val fx = PezEffectRenderer()
        fx.update("""[{"start":0,"end":4,"shader":"glitch"}]""", emptyList(), 120.0)
        // begin() returns a 200×200 canvas for the frame, which is filled white here. end() then
        // draws it into out, using 100 for the buffer height.
        fx.begin(200, 200).drawColor(Color.WHITE)
        val out = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        fx.end(Canvas(out), 100)
        // 缓冲高 100，30 条带各 3 行：末条带须延到底
        assertEquals(Color.WHITE, out.getPixel(100, 198))
    }

    @Test
    fun noiseBlocksPastTheCoverageCapAreCut() {
        // 1000×500 屏、覆盖率 0.2 → 面积上限 100000；第二块让总面积到 110000
        val rects = listOf(floatArrayOf(0f, 0f, 300f, 300f), floatArrayOf(0f, 0f, 200f, 100f))
        // limit returns how many leading rects are kept: 300×300 = 90 000 fits, and adding 200×100
        // would exceed the cap, so the result is 1.
        assertEquals(1, NoiseBudget.limit(rects, 1000f, 500f, 10, 0.2f))
    }

    @Test
    fun tappingEveryNoteIsAFullComboAndMissingAllScoresZero() {
        val act = start()
        act.chart(RecordedNote(1, 1000L, 1000L, 0f), RecordedNote(1, 1600L, 1600L, 0f))
        act.findViewById<View>(R.id.btnPlayStart).performClick()
        val v = act.playPage.view
        val at = FloatArray(3)
        for (t in listOf(1000L, 1600L)) {
            // Steps the clock 8 ms at a time until it reaches the note time, then taps at the
            // line's position.
            while (v.nowMs < t) idle(8)
            v.linePose(v.lines[0], v.nowMs, at)
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0))
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0], at[1], 0))
        }
        // 3000 ms lets the chart end and the result panel appear.
        idle(3000)
        val page = act.findViewById<ViewGroup>(R.id.playPage)
        assertTrue(texts(page).containsAll(listOf("φ", "1000000", "最高连击  2 / 2")))
        page.findViewWithText("重来").performClick()
        // No taps happen on the retry, so both notes are missed, yet the best score of 1000000 is
        // kept.
        idle(5000)
        assertTrue(texts(page).containsAll(listOf("0000000", "最高  1000000", "最高连击  0 / 2")))
    }

    @Test
    fun aCreatedPackMadeActiveIsListedActiveAfterReopening() {
        // Reads the rows of the pack list; ○ marks inactive packs and ● marks the active one.
        fun rows(a: RecordActivity) = texts(a.findViewById<LinearLayout>(R.id.playList))
        val act = start()
        act.findViewById<View>(R.id.playList).findViewWithText("+ 新建资源包").performClick()
        act.findViewById<View>(R.id.playList).findViewWithText("○ 资源包1").performClick()
        // A fresh activity must read back the new pack and its active state.
        assertEquals(listOf("○ 默认", "● 资源包1", "+ 新建资源包"), rows(start()))
    }

    /**
     * findViewsWithText matches text containing s, ignoring case. first() throws if nothing
     * matched.
     */
    private fun View.findViewWithText(s: String): View {
        val out = ArrayList<View>()
        findViewsWithText(out, s, View.FIND_VIEWS_WITH_TEXT)
        return out.first()
    }
}
