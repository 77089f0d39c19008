/*
 * Tests the AI drawer of RecordActivity against a local stub server running as a separate Java
 * process. It also covers local BPM answers, a failing service, and endpoint settings. startStub
 * launches the stub on a free port and returns its base URL, and use() saves an endpoint for that
 * URL as the active one. clickMusic registers generated PCM with the MediaExtractor shadow and
 * stores a tab that uses it, so it must run before start(). say() types into the drawer and
 * presses send, and waitFor idles until a condition holds and the turn is over.
 */
package com.braverix

import android.app.AlertDialog
import android.content.DialogInterface
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.math.exp
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RecordAiTest {
    private var stub: Process? = null

    @Before
    fun media() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    @After
    fun stopStub() { stub?.destroy() }

    /** README 里的那条命令：java stubs/AiStub.java 端口 目录 [字数上限]；打印首行时已在监听。 */
    private fun startStub(vararg limit: String): String {
        // Binding port 0 yields a free port number. The socket is closed at once so the stub can
        // bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // Runs the stub with the same java.home as the tests, from the working directory. Any
        // limit argument is passed through, and stderr is merged so that the first line read is
        // whatever the stub prints first.
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/AiStub.java", "$port", "stubs", *limit)
            .redirectErrorStream(true).start()
        stub = p
        // readLine blocks until the stub prints its first line.
        assertTrue(p.inputStream.bufferedReader().readLine().startsWith("AiStub"))
        return "http://127.0.0.1:$port/v1"
    }

    private fun start(): RecordActivity = Robolectric.buildActivity(RecordActivity::class.java).setup().get()

    private fun use(act: RecordActivity, url: String) =
        AiStore.load(act).let { it.add(AiEndpoint("stub", url, "k", "m")); AiStore.save(act, it, it.lastIndex) }

    /** 10 秒 120 BPM 的点击（8 kHz PCM），登记给 MediaExtractor，作为下次启动时谱面的音乐。 */
    private fun clickMusic() {
        val ctx = RuntimeEnvironment.getApplication()
        val pcm = ShortArray(80_000)
        // 80 000 samples is 10 s at 8 kHz. Each of the 20 clicks starts 2000 samples into its
        // 4000-sample (0.5 s) slot, and is 240 samples of a sine with an 80-sample period that
        // decays over time.
        for (b in 0 until 20) for (i in 0 until 240) pcm[b * 4000 + 2000 + i] = (20000 * exp(-i / 60.0) * sin(2 * Math.PI * i / 80)).toInt().toShort()
        // Bytes are little-endian. For example, byte 3 is sample 1 shifted right by 8, which is
        // its high byte.
        val bytes = ByteArray(pcm.size * 2) { (pcm[it / 2].toInt() shr (it % 2 * 8)).toByte() }
        val uri = Uri.parse("file:///music/click120.raw")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri), MediaFormat.createAudioFormat("audio/raw", 8000, 1), bytes)
        val tabs = JSONArray().put(TabData().apply { music = uri.toString() }.toJson())
        // The stored tab list holds a single tab with this music, which the next activity start
        // loads.
        ctx.getSharedPreferences(RecordActivity.PREF, 0).edit().putString("tabs", tabs.toString()).commit()
    }

    /**
     * Flattens the view tree with each parent before its children.
     */
    private fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    /**
     * Treats root's last child as the drawer. texts() leaves out EditTexts, so typed input is not
     * counted as chat.
     */
    private fun RecordActivity.panel() = views(root.getChildAt(root.childCount - 1))
    private fun RecordActivity.texts() = panel().filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }

    private fun RecordActivity.say(text: String) {
        panel().filterIsInstance<EditText>().single().setText(text)
        panel().filterIsInstance<TextView>().first { it.text == "发送" }.performClick()
    }

    /** 空转主线程直到条件成立且进度条已收起（本轮结束）；最多 20 秒。 */
    private fun RecordActivity.waitFor(what: () -> Boolean) {
        // The deadline is real time, because replies come from another process. Each round
        // advances the looper 300 ms and then sleeps 20 ms so background work can progress.
        val end = System.currentTimeMillis() + 20_000
        while (!what() || panel().any { it is ProgressBar }) {
            assertTrue("timed out; chat: ${texts()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            Thread.sleep(20)
        }
    }

    /** 点对话框按钮：监听器经主线程消息才运行。 */
    private fun AlertDialog.tap(which: Int) { getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Returns the text of the last stored chat entry, or "" when there is none.
     */
    private fun lastSaid(act: RecordActivity) = AiChatStore.load(act).lastOrNull()?.second.orEmpty()

    @Test
    fun aiButtonOpensTheDrawerWhoseStubRepliesEditTheChart() {
        clickMusic()
        val act = start()
        use(act, startStub())
        act.findViewById<View>(R.id.btnAi).performClick()
        assertTrue(act.aiDrawer!!.isOpen())

        val before = listOf(RecordedNote(1, 500, 500, 0.1f), RecordedNote(1, 1000, 1000, 0.2f), RecordedNote(2, 1500, 2000, 0f))
        act.recordView.notes.addAll(before)
        // A meta command must rename the chart and set 150 BPM while leaving the notes untouched.
        act.say("""{"cmd":"meta","name":"Stub","bpm":150}""")
        act.waitFor { act.tab.name == "Stub" }
        assertEquals(150.0, act.meta().bpm, 0.0)
        assertEquals(before, act.recordView.notes)
        act.say("""{"cmd":"undo"}""")
        // Undo must bring the BPM back to 120 and still leave the notes unchanged.
        act.waitFor { act.meta().bpm == 120.0 }
        assertEquals(before, act.recordView.notes)

        // 替身回的音符经草稿文本到达；读不出时谱面不动并说明
        act.say("""{"note":2,"t":1200,"end":1800,"x":0.3}""")
        act.waitFor { ShadowToast.getTextOfLatestToast() == "AI 的谱面改动读不出，谱面未改" }
        assertEquals(before, act.recordView.notes)

        // 检测结果作为【工具结果】发回替身，替身的回答引用了它
        act.say("""{"cmd":"bpm"}""")
        // The stub's reply must mention both the stub and the detection result.
        act.waitFor { lastSaid(act).contains("本地替身") && lastSaid(act).contains("BPM Detect 结果：BPM 120") }

        // A full back press must close the drawer instead of finishing the activity.
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(act.aiDrawer!!.isOpen())
        assertFalse(act.isFinishing)
    }

    @Test
    fun aHistoryTooLongForTheServiceIsFoldedIntoMemoryAndTheTurnRetried() {
        val act = start()
        use(act, startStub("20000"))
        // Stores 44 alternating entries of over 1000 characters each. With the stub's 20 000
        // limit, the turn must fold 35 entries into memory and still get a reply.
        AiChatStore.save(act, List(44) { (it % 2 == 0) to "第 $it 条：" + "长".repeat(1000) })
        act.findViewById<View>(R.id.btnAi).performClick()
        act.say("你好")
        act.waitFor { lastSaid(act).contains("（本地替身）") }
        assertTrue(AiMemory.load(act).contains("（本地替身）"))
        assertEquals(35, AiMemory.compressedCount(act))
    }

    @Test
    fun anEndpointAddedInTheDialogBecomesActive() {
        clickMusic() // 有音乐时启动不必合成占位旋律
        val act = start()
        val url = "http://127.0.0.1:8765/v1"
        // A long click opens the endpoint list, and its neutral button opens the form for a new
        // endpoint.
        assertTrue(act.findViewById<View>(R.id.btnAi).performLongClick())
        ShadowAlertDialog.getLatestAlertDialog().tap(DialogInterface.BUTTON_NEUTRAL)
        val form = ShadowAlertDialog.getLatestAlertDialog()
        val fields = views(form.window!!.decorView).filterIsInstance<EditText>()
        assertEquals("自定义2", fields[0].text.toString())
        fields[1].setText(url); fields[2].setText("k"); fields[3].setText("m")
        // The positive button saves the form and makes the new endpoint active.
        form.tap(DialogInterface.BUTTON_POSITIVE)
        assertEquals(AiEndpoint("自定义2", url, "k", "m"), AiStore.active(act))
        // 搜索页地址存进设置，下次启动读回
        act.findViewById<View>(R.id.btnAi).performLongClick()
        // The positive button of the list dialog opens the search-page setting.
        ShadowAlertDialog.getLatestAlertDialog().tap(DialogInterface.BUTTON_POSITIVE)
        val page = ShadowAlertDialog.getLatestAlertDialog()
        views(page.window!!.decorView).filterIsInstance<EditText>().single().setText("http://127.0.0.1:1/search?q=%s")
        page.tap(DialogInterface.BUTTON_POSITIVE)
        // Clearing the field first proves that the next start read the address back from settings.
        AgentTools.searchUrl = ""
        start()
        assertEquals("http://127.0.0.1:1/search?q=%s", AgentTools.searchUrl)
    }

    @Test
    fun withoutAServiceBpmIsAnsweredLocallyAndADeadServiceShowsTheError() {
        clickMusic()
        val act = start()
        act.findViewById<View>(R.id.btnAi).performClick()
        act.say("这首歌 BPM 多少")
        // No endpoint is configured, so the BPM question is answered by local detection.
        act.waitFor { act.texts().any { it.startsWith("AI：检测完成：BPM 120") } }

        // The port comes from a socket that is already closed, so the request must fail and show
        // the error line.
        use(act, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/v1")
        act.say("你好")
        act.waitFor { act.texts().any { it.startsWith("AI：出错了：") } }

        act.panel().filterIsInstance<TextView>().first { it.text == "清空" }.performClick()
        ShadowAlertDialog.getLatestAlertDialog().tap(DialogInterface.BUTTON_POSITIVE)
        assertEquals(emptyList<Pair<Boolean, String>>(), AiChatStore.load(act))
        // After confirming the clear, the stored chat is empty and only the panel's fixed labels
        // remain.
        assertEquals(listOf("撤回", "清空", "AI 助手", "发送"), act.texts())
    }
}
