/*
 * Exercises the co-op room with RecordActivity on one side and a raw socket sending
 * newline-delimited JSON on the other. hostRoom fills the panel so the activity serves a room that
 * rawJoin connects to. rawHost runs a minimal host on a background thread, which joinRoom joins
 * through the panel. Coop state lives on an object, so tidy() leaves any room, closes every socket
 * in opened, and restores the beacon target. idleUntil interleaves looper steps with short real
 * sleeps so network threads and posted UI work can both progress.
 */
package com.braverix

import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.BufferedReader
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** 编辑器一端经 RecordActivity 的联机面板操作，另一端是按协议说话的裸 Socket；只走 127.0.0.1。 */
@RunWith(RobolectricTestRunner::class)
class RecordCoopTest {
    private val loop = InetAddress.getByName("127.0.0.1")
    /**
     * A copy-on-write list, because rawHost's thread adds sockets while the test thread may
     * iterate in tidy().
     */
    private val opened = java.util.concurrent.CopyOnWriteArrayList<java.io.Closeable>()

    @Before
    fun media() { ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) } }

    @After
    fun tidy() {
        Coop.leave(notify = false)
        opened.forEach { it.close() }
        // Puts the beacon target back to the broadcast address and QUICK_UDP_PORT so the next test
        // starts from the defaults.
        Coop.beaconAddress = "255.255.255.255"; Coop.beaconPort = Coop.QUICK_UDP_PORT
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start() = Robolectric.buildActivity(RecordActivity::class.java).setup().get()

    /** 推进主线程（含延时任务）直到 [ok]，最多约 5 秒。 */
    private fun idleUntil(ok: () -> Boolean) {
        // 100 rounds of 50 ms looper time add up to about 5 s of shadow time, with 20 ms real
        // sleeps between them.
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); if (ok()) return; Thread.sleep(20) }
        throw AssertionError("等待超时")
    }

    private fun addNote(act: RecordActivity, ms: Long) {
        // The edit goes through beginEdit and commitEdit, which is the path that sends the chart
        // to the room.
        val e = act.beginEdit(); val n = RecordedNote(1, ms, ms, 0f)
        act.recordView.notes.add(n); e.noteAdded(n); act.commitEdit(e)
    }

    private fun chartOf(vararg ms: Long) = PezExporter.buildChartJson(ChartMeta("Room", "", "", "", 120.0, 1.0, 60, 0, 4, 8, Uri.EMPTY, Uri.EMPTY),
        listOf(Line(0)), ms.map { RecordedNote(1, it, it, 0f) }, "", "")
    private fun startsOf(chart: String) = PezImporter.importText(chart, "").notes.map { it.startMs }

    private fun Socket.say(o: JSONObject) = getOutputStream().write((o.toString() + "\n").toByteArray())
    private fun readUntil(rd: BufferedReader, t: String): JSONObject {
        // Skips messages of other types. The 3 s socket timeout makes readLine throw if the wanted
        // type never arrives.
        while (true) { val j = JSONObject(rd.readLine()); if (j.optString("t") == t) return j }
    }
    private fun texts(v: View): List<String> = if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())
    private fun clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * single() throws unless exactly one view shows that text.
     */
    private fun viewWithText(act: RecordActivity, t: String) = ArrayList<View>().also { act.root.findViewsWithText(it, t, View.FIND_VIEWS_WITH_TEXT) }.single()

    /** 面板开房（广播指向本机的 [udpPort]），返回房间端口。 */
    private fun hostRoom(act: RecordActivity, udpPort: Int = DatagramSocket(0).use { it.localPort }): Int {
        val port = ServerSocket(0).use { it.localPort }
        act.findViewById<View>(R.id.btnPlayer).performClick()
        val c = act.coop
        // Sets password "pw", the room port, and a beacon aimed at this machine on udpPort.
        c.editPw.setText("pw"); c.editPort.setText("$port"); c.editBeacon.setText("127.0.0.1"); c.editBeaconPort.setText("$udpPort")
        c.btnHost.performClick()
        return port
    }
    private fun rawJoin(port: Int): Pair<Socket, BufferedReader> {
        // The socket is recorded in opened so tidy() closes it.
        val s = Socket(loop, port).apply { soTimeout = 3000 }; opened.add(s)
        s.say(JSONObject().put("t", "join").put("pw", "pw").put("name", "peer"))
        return s to s.getInputStream().bufferedReader()
    }

    /** 裸房主：密码 pw 对则回 joinok（谱面、信息）并发一首音乐，连接放进 [peers]；错则回 joinerr。 */
    private val peers = LinkedBlockingQueue<Pair<Socket, BufferedReader>>()
    /**
     * Backlog 4, bound to loopback only.
     */
    private fun rawHost(chart: String): ServerSocket = ServerSocket(0, 4, loop).also { ss ->
        opened.add(ss)
        Thread {
            while (true) {
                // accept() throws once tidy() closes the server socket, which ends the thread.
                val s = try { ss.accept() } catch (_: Exception) { break }
                opened.add(s); s.soTimeout = 3000
                val rd = s.getInputStream().bufferedReader()
                // A wrong password gets joinerr, and that connection is never put into peers.
                if (JSONObject(rd.readLine()).getString("pw") != "pw") { s.say(JSONObject().put("t", "joinerr").put("msg", "密码错误")); continue }
                // joinok carries id 1, ph −1, the chart, meta as a JSON string, and an empty
                // player list.
                s.say(JSONObject().put("t", "joinok").put("id", 1).put("ph", -1).put("chart", chart)
                    .put("meta", TabData().apply { name = "Room"; bpm = "150" }.toJson().toString()).put("players", org.json.JSONArray()))
                // Sends one music file, "music_song.ogg": a single chunk of 16 zero bytes in
                // Base64, then fileend and mediaend.
                s.say(JSONObject().put("t", "file").put("k", "music").put("name", "music_song.ogg"))
                s.say(JSONObject().put("t", "chunk").put("d", Base64.encodeToString(ByteArray(16), Base64.NO_WRAP)))
                s.say(JSONObject().put("t", "fileend")); s.say(JSONObject().put("t", "mediaend"))
                peers.add(s to rd)
            }
        }.apply { isDaemon = true }.start()
    }
    private fun joinRoom(act: RecordActivity, port: Int): Pair<Socket, BufferedReader> {
        act.findViewById<View>(R.id.btnPlayer).performClick()
        act.coop.run { editAddr.setText("127.0.0.1"); editPort.setText("$port"); editPw.setText("pw"); btnJoin.performClick() }
        // Waits until the activity has both taken the client role and received the music.
        idleUntil { act.tab.roomRole == "client" && act.tab.music != null }
        // Hands over the host-side connection; !! fails if none arrived within 3 s.
        return peers.poll(3, TimeUnit.SECONDS)!!
    }

    @Test
    fun hostingSharesTheChartAndItsInfoAndListsTheJoiner() {
        val act = start()
        act.findViewById<EditText>(R.id.editName).setText("Duet")
        addNote(act, 500)
        val udp = DatagramSocket(0, loop).apply { soTimeout = 3000 }; opened.add(udp)
        val port = hostRoom(act, udp.localPort)
        // The beacon is read straight from the UDP socket that hostRoom aimed it at.
        val pkt = DatagramPacket(ByteArray(512), 512).also { udp.receive(it) }
        val beacon = JSONObject(String(pkt.data, 0, pkt.length))
        assertEquals(listOf(port, ""), listOf(beacon.getInt("port"), beacon.getString("pw")))  // 广播不泄露密码
        val (_, rd) = rawJoin(port)
        val ok = readUntil(rd, "joinok")
        assertEquals("Duet", JSONObject(ok.getString("meta")).getString("name"))
        assertEquals(listOf(500L), startsOf(ok.getString("chart")))
        // Two rows are expected: the host and the joiner.
        idleUntil { act.coop.list.childCount == 2 }
        assertTrue(texts(act.coop.list)[0].contains("房主"))
        assertEquals("host", act.tab.roomRole)
        assertEquals("127.0.0.1", start().coop.editBeacon.text.toString())  // 广播设置留在 prefs
    }

    @Test
    fun joinerFindsTheRoomIsRefusedAWrongPasswordAndTakesTheRoomChart() {
        val act = start()
        val ss = rawHost(chartOf(700))
        val udpPort = DatagramSocket(0).use { it.localPort }
        val beacon = Thread {
            DatagramSocket().use { ds ->
                val b = JSONObject().put("t", "qroom").put("port", ss.localPort).put("pw", "").put("name", "peer").toString().toByteArray()
                // Sends a qroom beacon every 100 ms, up to 50 times; an interrupt ends it early.
                repeat(50) { ds.send(DatagramPacket(b, b.size, loop, udpPort)); try { Thread.sleep(100) } catch (_: InterruptedException) { return@use } }
            }
        }.apply { isDaemon = true; start() }
        act.findViewById<View>(R.id.btnPlayer).performClick()
        val c = act.coop
        c.editBeacon.setText("127.0.0.1"); c.editBeaconPort.setText("$udpPort"); c.btnFind.performClick()
        // Find fills the address from the beacon's sender and the port from its payload.
        idleUntil { c.editAddr.text.toString() == "127.0.0.1" }
        beacon.interrupt()
        assertEquals("${ss.localPort}", c.editPort.text.toString())
        c.editPw.setText("nope"); c.btnJoin.performClick()
        // The host's joinerr message is shown as the panel status.
        idleUntil { c.status.text == "密码错误" }
        c.editPw.setText("pw"); c.btnJoin.performClick()
        idleUntil { act.tab.roomRole == "client" && act.tab.music != null }
        // Joining replaces the tab's name and BPM, its notes and its music with the room's.
        assertEquals(listOf("Room", "150"), listOf(act.tab.name, act.tab.bpm))
        assertEquals(listOf(700L), act.recordView.notes.map { it.startMs })
        assertTrue(File(Uri.parse(act.tab.music).path!!).isFile)
    }

    @Test
    fun editsAreSentAndTheOthersChartReplacesTheRoomChart() {
        val act = start()
        val (s, rd) = joinRoom(act, rawHost(chartOf(700)).localPort)
        addNote(act, 1200)
        // The local edit reaches the host as a chart message holding both notes.
        assertEquals(listOf(700L, 1200L), startsOf(readUntil(rd, "chart").getString("d")))
        val room = act.tab.id
        // Switches to a new tab so the next check shows that an incoming chart goes back to the
        // room's tab.
        act.newTab()
        s.say(JSONObject().put("t", "chart").put("d", chartOf(700, 1200, 1800)))
        idleUntil { act.recordView.notes.size == 3 }
        assertEquals(room, act.tab.id)
    }

    @Test
    fun allFramedPlayersConfirmingStartsPlaybackAndPauseStopsIt() {
        val act = start()
        val (s, rd) = rawJoin(hostRoom(act))
        val id = readUntil(rd, "joinok").getInt("id")
        idleUntil { act.coop.list.childCount == 2 }
        ((act.coop.list.getChildAt(0) as LinearLayout).getChildAt(1)).performClick()  // 房主 蓝
        ((act.coop.list.getChildAt(1) as LinearLayout).getChildAt(2)).performClick()  // 房员 绿
        // The panel dialog is kept so the wait below can tell when a new dialog replaces it.
        val panel = ShadowAlertDialog.getLatestAlertDialog()
        // The peer's ask with a 0.2 s delay opens a confirmation dialog on the host.
        s.say(JSONObject().put("t", "ask").put("delay", 0.2))
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== panel }
        clickOk()
        // The host's own confirmation alone does not start playback.
        assertTrue(Coop.me()!!.confirmed && !act.playing)
        s.say(JSONObject().put("t", "confirm").put("i", id))
        // Once the peer confirms with its id, the host sends start with the same delay.
        assertEquals(0.2, readUntil(rd, "start").getDouble("delay"), 1e-9)
        idleUntil { act.playing }
        assertTrue(Coop.players.none { it.confirmed })  // 下一轮重新确认
        s.say(JSONObject().put("t", "pause"))
        // A pause from the peer stops playback.
        idleUntil { !act.playing }
    }

    @Test
    fun chatLinesShowOnBothSidesSurviveReopeningAndClear() {
        val act = start()
        val (s, rd) = rawJoin(hostRoom(act))
        readUntil(rd, "joinok")
        act.coop.btnChat.performClick()
        s.say(JSONObject().put("t", "chat").put("n", "peer").put("d", "hello"))
        // An incoming chat line shows as "name：text".
        idleUntil { "peer：hello" in texts(act.root) }
        val send = viewWithText(act, "发送")
        ((send.parent as LinearLayout).getChildAt(0) as EditText).setText("hi there")
        send.performClick()
        assertEquals("hi there", readUntil(rd, "chat").getString("d"))
        // Closing and reopening the chat must reload both lines from storage.
        act.coop.chat.close(); act.coop.chat.show()
        assertTrue(texts(act.root).containsAll(listOf("peer：hello", "我：hi there")))
        viewWithText(act, "清空").performClick()
        clickOk()
        // Confirming the clear empties both the stored chat and the shown lines.
        assertTrue(CoopChatStore.load(act).isEmpty())
        assertFalse("peer：hello" in texts(act.root))
    }

    @Test
    fun theHostsCloseEndsTheRoomAndCleansItsMedia() {
        val act = start()
        val (s, _) = joinRoom(act, rawHost(chartOf(700)).localPort)
        val roomMedia = File(act.filesDir, "roommedia")
        // Received room media is stored under roommedia while in the room.
        assertTrue(roomMedia.isDirectory)
        // A bye from the host ends the room, and its message appears as a toast.
        s.say(JSONObject().put("t", "bye").put("msg", "房主关闭了房间"))
        idleUntil { !Coop.isInRoom() }
        assertEquals("房主关闭了房间", ShadowToast.getTextOfLatestToast())
        // Leaving removes the room media directory and clears the tab's room role.
        assertFalse(roomMedia.exists())
        assertNull(act.tab.roomRole)
        assertTrue(File(Uri.parse(act.tab.music).path!!).isFile)  // 谱面的音乐已存进它自己的媒体目录
    }
}
