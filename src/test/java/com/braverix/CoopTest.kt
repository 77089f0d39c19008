package com.braverix

import android.os.Looper
import java.io.BufferedReader
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** 本机 Coop 当一端，另一端用裸 Socket 按同一协议（每行一条 JSON）对话；只走 127.0.0.1。 */
@RunWith(RobolectricTestRunner::class)
class CoopTest {
    private val loop = InetAddress.getByName("127.0.0.1")
    /**
     * Every raw client socket is recorded here so tidy can close it after the test.
     */
    private val opened = ArrayList<Socket>()

    @Before
    fun ctx() { Coop.appContext = RuntimeEnvironment.getApplication() }

    @After
    fun tidy() {
        Coop.leave(notify = false)
        Coop.onPlayers = null
        opened.forEach { it.close() }
        // The beacon target goes back to the broadcast address and the quick UDP port, undoing the
        // loopback setting used in the discovery test.
        Coop.beaconAddress = "255.255.255.255"; Coop.beaconPort = Coop.QUICK_UDP_PORT
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Binds to port 0 to learn a port the OS just handed out, then releases it so Coop can bind
     * it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** 裸客户端：连上房主并发 join，返回 (socket, reader, 第一条回复)。 */
    private fun rawJoin(port: Int, pw: String): Triple<Socket, BufferedReader, JSONObject> {
        // The 3 s read timeout keeps a missing reply from hanging the test; readLine throws
        // instead.
        val s = Socket(loop, port).apply { soTimeout = 3000 }; opened.add(s)
        s.getOutputStream().write((JSONObject().put("t", "join").put("pw", pw).put("name", "peer").toString() + "\n").toByteArray())
        val rd = s.getInputStream().bufferedReader()
        return Triple(s, rd, JSONObject(rd.readLine()))
    }

    /** 读到类型为 [t] 的消息为止；连接先断则返回 null。 */
    private fun readUntil(rd: BufferedReader, t: String): JSONObject? {
        // Messages of other types, such as player-list updates, are skipped; end of stream returns
        // null.
        while (true) { val j = JSONObject(rd.readLine() ?: return null); if (j.optString("t") == t) return j }
    }

    @Test
    fun joinokCarriesPseudoHostAndTheCurrentChart() {
        val port = freePort()
        assertNull(Coop.host("pw", port, "CHART0"))
        val (a, ra, okA) = rawJoin(port, "pw")
        assertEquals("joinok", okA.getString("t"))
        // No client has sent a chart yet, so the pseudo-host id is -1.
        assertEquals(-1, okA.getInt("ph"))
        assertEquals("CHART0", okA.getString("chart"))
        var refreshed = 0
        Coop.onPlayers = { refreshed++ }
        // 首个发谱者成为伪房主（房主自己的列表随即刷新）；后来者的 joinok 须带上它和新谱面
        a.getOutputStream().write("{\"t\":\"chart\",\"d\":\"CHART1\"}\n".toByteArray())
        // The broadcast ph message names the sender's own id as the new pseudo host.
        assertEquals(okA.getInt("id"), readUntil(ra, "ph")!!.getInt("i"))
        val end = System.currentTimeMillis() + 3000
        // The sleep-and-idle loop runs the main looper until the players callback has fired once,
        // giving up after 3 s.
        while (refreshed == 0 && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(1, refreshed)
        val okB = rawJoin(port, "pw").third
        // A joiner arriving later sees the first client's id as pseudo host and the chart that
        // client sent.
        assertEquals(okA.getInt("id"), okB.getInt("ph"))
        assertEquals("CHART1", okB.getString("chart"))
    }

    @Test
    fun wrongPasswordIsRefused() {
        val port = freePort()
        assertNull(Coop.host("pw", port, "C"))
        val (s, rd, reply) = rawJoin(port, "nope")
        assertEquals("joinerr", reply.getString("t"))
        assertEquals("密码错误", reply.getString("msg"))
        // 未加入的连接发来的谱面不算数；同一连接随后用对的密码加入，拿到的仍是原谱面
        s.getOutputStream().write("{\"t\":\"chart\",\"d\":\"EVIL\"}\n{\"t\":\"join\",\"pw\":\"pw\"}\n".toByteArray())
        val ok = readUntil(rd, "joinok")!!
        assertEquals("C", ok.getString("chart"))
        assertEquals(-1, ok.getInt("ph"))
        s.close()  // 等房主收尾这条连接，免得它的离房刷新落进下一个测试
        val end = System.currentTimeMillis() + 3000
        // The host counts as one player itself, so the loop waits until only the host is left.
        while (Coop.players.size > 1 && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun hostClosingTheRoomSendsByeBeforeClosing() {
        val port = freePort()
        assertNull(Coop.host("pw", port, "C"))
        val (_, rd, ok) = rawJoin(port, "pw")
        assertEquals("joinok", ok.getString("t"))
        // Id 0 is the host's own, so kicking it closes the room.
        Coop.kick(0)  // 测试线程即主线程：bye 经发送池排队
        assertFalse(Coop.isInRoom())
        assertNotNull("bye 未在断开前发出", readUntil(rd, "bye"))
    }

    @Test
    fun kickReachesTheKickedPlayerAmongSameIpPlayers() {
        val port = freePort()
        assertNull(Coop.host("pw", port, "C"))
        rawJoin(port, "pw")
        val (_, rd, ok) = rawJoin(port, "pw")  // 同为 127.0.0.1
        Coop.kick(ok.getInt("id"))
        assertEquals("你已被踢出房间", readUntil(rd, "bye")!!.getString("msg"))
        // The remaining ids are the host (0) and the first joiner (1), so only the second
        // connection from the same address was removed.
        assertEquals(listOf(0, 1), Coop.players.map { it.id })
    }

    @Test
    fun joinerReadsPseudoHostAndItsCloseRequestLeaves() {
        // A one-slot server socket on loopback stands in for the host. Its thread records the join
        // line, replies with joinok, then records the next line, using {} if the read fails or the
        // stream ends.
        val ss = ServerSocket(0, 1, loop)
        val got = LinkedBlockingQueue<String>()
        Thread {
            ss.accept().use { s ->
                s.soTimeout = 3000
                val rd = s.getInputStream().bufferedReader()
                got.add(rd.readLine())
                s.getOutputStream().write("{\"t\":\"joinok\",\"id\":2,\"ph\":1,\"chart\":\"HC\",\"players\":[]}\n".toByteArray())
                got.add(try { rd.readLine() } catch (_: Exception) { null } ?: "{}")
            }
            ss.close()
        }.apply { isDaemon = true }.start()
        assertNull(Coop.join("127.0.0.1", ss.localPort, "pw"))
        assertEquals("pw", JSONObject(got.poll(3, TimeUnit.SECONDS)).getString("pw"))
        // Pseudo-host id 1 and chart HC come straight from the joinok written above.
        assertEquals(1, Coop.pseudoHostId)
        assertEquals("HC", Coop.currentChart)
        Coop.kick(0)
        assertFalse(Coop.isInRoom())
        // As a joiner, kick(0) leaves the room and sends a kickmc message to the host first.
        assertEquals("kickmc", JSONObject(got.poll(3, TimeUnit.SECONDS)).optString("t"))
    }

    @Test
    fun quickDiscoverFindsABeaconPointedAtLoopbackAndItsTokenJoins() {
        val port = freePort()
        Coop.beaconAddress = "127.0.0.1"
        // A UDP port that was free a moment ago carries the beacon over loopback instead of
        // broadcast.
        Coop.beaconPort = DatagramSocket(0).use { it.localPort }
        assertNull(Coop.host("pw", port, "C"))
        Coop.quickBeaconStart(port, "tok")
        val room = Coop.quickDiscover(3000)!!
        assertEquals("127.0.0.1", room.ip)
        assertEquals(port, room.port)
        // The password carried by the discovered room is accepted by the host, although the room
        // was hosted with pw and the beacon was given tok.
        assertEquals("joinok", rawJoin(room.port, room.pw).third.getString("t"))
    }
}
