/*
 * Runs a local-network multiplayer room over TCP as one shared object that is host, client or
 * idle; host() and join() set the role, and leave() resets it. The host accepts sockets on a
 * daemon thread and runs serveClient on a thread per connection. That code admits clients by
 * password or token, keeps the players list and frame colours, and rebroadcasts newline-separated
 * JSON. A client writes to its single host socket and applies the host's messages in readLoop. All
 * writes go through send(), which moves main-thread writes onto a one-thread pool and reuses one
 * writer per socket. Callbacks are posted to the main looper, a UDP beacon lets clients find quick
 * rooms, and media files are streamed after join as base64 chunks.
 */
package com.braverix

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.collections.ArrayDeque

import org.json.JSONArray
import org.json.JSONObject

/**
 * 多设备联机引擎
 *
 * TCP 传输，JSON 以换行分隔（NDJSON）。
 *
 * 协定：每条消息是一行 JSON。
 *  - T 字段为消息类型：
 *    - join  (client->server)  { pw, name }
 *    - joinok(server->client)  { id, ph, chart, meta, players[] }
 *    - joinerr(server->client) { msg }
 *    - players(server<->client){ p:[{id,name,ip,color}] }   color: 0无 1蓝 2绿
 *    - frame (client->server)  { i, c:0/1/2 }               踩帧
 *    - confirm (client->server){ i }                        确认
 *    - start (server<->client) { delay }                    所有人一起开始开谱面
 *    - stop  (server<->client) {}
 *    - kick  (client->server)  { i }
 *    - ping  (server->client)
 */
object Coop {

    /**
     * Role values. host(), join() and leave() are the only writers of role, isInRoom() tests
     * against ROLE_NONE, and the send-style methods choose between broadcasting to client sockets
     * (host) and writing to the one host socket (client).
     */
    const val ROLE_NONE = 0
    const val ROLE_HOST = 1
    const val ROLE_CLIENT = 2

    /**
     * Colour values carried in a frame message's c field and in each player's color. applyFrame
     * lets at most one player be blue at a time but any number be green.
     */
    const val COLOR_NONE = 0
    const val COLOR_BLUE = 1
    const val COLOR_GREEN = 2

    /**
     * Used as the TCP port when a beacon packet has no port field; host() binds whatever port it
     * is given.
     */
    const val DEFAULT_PORT = 25566
    const val QUICK_UDP_PORT = 25567  // 快速房广播端口
    // 快速房广播的目标地址与 UDP 端口（可改，如 127.0.0.1 供同机两端相遇）
    var beaconAddress = "255.255.255.255"
    /**
     * The host sends beacon packets to this port and quickDiscover binds to it, so both ends must
     * use the same value.
     */
    var beaconPort = QUICK_UDP_PORT

    // 当前角色
    var role = ROLE_NONE
        /**
         * Background loops poll this to stop: the beacon loop and the heartbeat loop end once it
         * is no longer ROLE_HOST.
         */
        private set

    // 伪房主：首个向房主发送谱面的客户端；-1=无
    // 仅 id == pseudoHostId 的玩家能发起"关闭房间"（closeroom / kickmc）
    var pseudoHost = false
    /**
     * On the host it is set by the first joined client that sends a chart. On a client it comes
     * from joinok's ph field or a ph message. leave() resets it to -1.
     */
    var pseudoHostId = -1

    // 房间连接信息
    var hostIp = ""
    /**
     * Filled in by host() or join(); serveClient compares each join's pw against password.
     */
    var port = DEFAULT_PORT
    var password = ""
    var quickToken = ""  // 快速房访问令牌；空=该房间非快速房
        /**
         * Set only by quickBeaconStart and cleared by leave(); while it is non-empty, serveClient
         * accepts it as a join password as well as password.
         */
        private set
    var metaJson = ""  // 本房间的谱面包配置（JSON）。空=无 meta
    /**
     * Fallback for start and ask messages that carry no delay field; askStart and startGame
     * overwrite it with the delay they send.
     */
    var gameDelaySec: Double = 1.0  // 开始延迟（秒）

    // 房间 tab 的 id（空=无房间 tab）
    var roomTabId = ""
    // 中转开房的源 tab id；普通开房留空
    var roomSourceTabId = ""

    // 本机身份
    var myId: Int = 0
        /**
         * Always 0 on the host; a client takes it from joinok's id, defaulting to 1 if the field
         * is missing.
         */
        private set

    // 本机是否已同意本次开始
    @Volatile var myAccepted = false

    // 房间内玩家列表
    val players = CopyOnWriteArrayList<CoopPlayer>()
    // 当前房间谱面文本
    private var chartText: String = ""

    // 房主要发送的媒体 URI
    private var hostMusicUri = ""
    private var hostImageUri = ""
    /**
     * Read-only view of the chart last set by host(), join(), sendChart or an incoming chart
     * message.
     */
    val currentChart: String get() = chartText
    /**
     * Reset by host(), join() and leave() so that writeNow logs only the first successful write of
     * each session.
     */
    @Volatile private var firstWriteLogged = false

    // 接收到的房间媒体本地路径
    var mediaMusicPath: String? = null
        /**
         * Set by readLoop when a music file finishes, cleared only by purgeRoomMedia; leave()
         * keeps it.
         */
        private set
    var mediaImagePath: String? = null
        private set

    // 回调
    var onStatus: ((String) -> Unit)? = null
    /**
     * These callbacks run on the main thread through post(), apart from askStart's direct
     * onAskStart call and closeAndNotify's onClosed call, which run on the caller's thread.
     */
    var onPlayers: (() -> Unit)? = null
    var onChart: ((String) -> Unit)? = null
    var onStart: ((Double) -> Unit)? = null
    var onStop: (() -> Unit)? = null
    // 收到开始请求（ask）。回调参数 = 请求的 delay
    var onAskStart: ((Double) -> Unit)? = null
    // 待定的开始 delay；<0 表示无待定
    @Volatile var pendingStartDelay: Double = -1.0
    // 某人发"暂停游戏"
    var onPauseGame: (() -> Unit)? = null
    // 收到继续（resume）
    var onResumeGame: (() -> Unit)? = null
    // 收到聊天：(发送者昵称, 文本)
    @Volatile var onChatMessage: ((String, String) -> Unit)? = null
    /**
     * Receives the reason text when the room ends, whether through bye, closeroom, leaving by
     * self-kick, a lost connection or a host-side close.
     */
    var onClosed: ((String) -> Unit)? = null
    // 媒体就绪：(kind, 本地绝对路径) kind = "music"/"image"。
    var onMedia: ((String, String) -> Unit)? = null

    /**
     * Source of the WifiManager for the multicast lock, the content resolver for host media and
     * filesDir for received media; acquireMcast and sendOneFile do nothing while it is null.
     */
    var appContext: Context? = null

    /**
     * Bound to the main looper so post() can move callbacks off network threads.
     */
    private val main = Handler(Looper.getMainLooper())

    // ---------- 房主状态 ----------
    private var server: ServerSocket? = null
    /**
     * Holds only sockets that passed join. broadcast and broadcastExcept iterate it, and its size
     * is checked against MAX_CLIENTS.
     */
    private val clients = CopyOnWriteArrayList<Socket>()
    /**
     * Lets applyKick reach a player's socket to send bye.
     */
    private val conns = ConcurrentHashMap<Int, Socket>()  // 玩家 id → 其连接
    // 每条客户端连接一个长存 writer（懒建，synchronized 防竞态）+ 单线程发送池。
    private val writers = ConcurrentHashMap<Socket, OutputStreamWriter>()
    // 单线程发送池：主线程上的发送投到这里排队，避免阻塞主线程。
    private val sendPool: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "coop-send").apply { isDaemon = true } }
    // 本地房间日志（最多 400 行）
    private val logLines = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the logLines lock.
     */
    private val logFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /**
     * Appends one timestamped line from any thread and drops the oldest lines so at most 400
     * remain.
     */
    fun log(msg: String) {
        synchronized(logLines) {
            logLines.addLast(logFmt.format(Date()) + "  " + msg)
            while (logLines.size > 400) logLines.removeFirst()
        }
    }
    fun logText(): String = synchronized(logLines) {
        if (logLines.isEmpty()) "（还没有日志）" else logLines.joinToString("\n")
    }

    fun localIp(): String {
        var fallback = ""
        try {
            val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                .sortedWith(CoopLocalIpComparator())
            for (ni in ifaces) {
                if (!ni.isUp || ni.isLoopback) continue
                for (a in Collections.list(ni.inetAddresses)) {
                    if (a is Inet4Address && !a.isLoopbackAddress) {
                        val addr = a.hostAddress ?: continue
                        if (fallback.isEmpty()) fallback = addr
                        val n = ni.name ?: ""
                        if (n.startsWith("wlan") || n.startsWith("ap") || n.startsWith("eth")) return addr
                    }
                }
            }
        } catch (_: Exception) {}
        return fallback.ifEmpty { "127.0.0.1" }
    }

    /** 本机所有 IPv4（诊断用）：形如 "wlan0=192.168.1.5", "rmnet_data3=10.0.0.1"。建房日志列出便于排查"广播/IP 错网卡" */
    fun ipCandidates(): List<String> {
        val out = ArrayList<String>()
        try {
            // Unlike localIp, interfaces are listed in plain enumeration order with no sorting.
            for (ni in NetworkInterface.getNetworkInterfaces()) {
                if (!ni.isUp || ni.isLoopback) continue
                for (a in ni.inetAddresses) {
                    if (a is Inet4Address && !a.isLoopbackAddress) {
                        val addr = a.hostAddress ?: continue
                        out.add("${ni.name ?: "?"}=$addr")
                    }
                }
            }
        } catch (_: Exception) {}
        // If enumeration throws part-way, whatever was collected so far is returned, possibly an
        // empty list.
        return out
    }

    // ---------- 快速房：局域网 UDP 广播发现（房主周期广播，客户端监听自动找） ----------
    private var beacon: DatagramSocket? = null

    /**
     * Held while beaconing or discovering. acquireMcast returns early when this is set, so the
     * single release in releaseMcast always matches one acquire.
     */
    private var mcast: WifiManager.MulticastLock? = null

    private fun acquireMcast() {
        if (mcast != null) return
        try {
            val wm = appContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wm != null) {
                // With reference counting off, one release() frees the lock no matter how often
                // acquire ran.
                mcast = wm.createMulticastLock("frphi-coop").apply { setReferenceCounted(false); acquire() }
            }
        } catch (_: Exception) {}
    }

    private fun releaseMcast() {
        try { mcast?.release() } catch (_: Exception) {}; mcast = null
    }

    /** 房主端：周期性广播本房间房号（约 0.5 秒一次）。 */
    fun quickBeaconStart(p: Int, token: String) {
        // The token is stored before any old beacon stops, and quickBeaconStop does not clear it,
        // so serveClient accepts the new token at once.
        quickToken = token
        quickBeaconStop()
        val ds = try { DatagramSocket() } catch (_: Exception) { return }
        // Sending to a broadcast address such as the default beaconAddress requires SO_BROADCAST.
        ds.broadcast = true
        acquireMcast()
        beacon = ds
        // Built once per beacon: t=qroom, the TCP port, the token as pw and this device's name,
        // the fields quickDiscover reads back.
        val msg = JSONObject().put("t", "qroom").put("port", p).put("pw", token)
            .put("name", deviceName()).toString().toByteArray(Charsets.UTF_8)
        Thread {
            // Ends when quickBeaconStop closes the socket or the role leaves ROLE_HOST.
            // beaconAddress is resolved on every send, so a change takes effect on the next
            // packet.
            while (!ds.isClosed && role == ROLE_HOST) {
                try { ds.send(DatagramPacket(msg, msg.size, InetAddress.getByName(beaconAddress), beaconPort)) } catch (_: Exception) {}
                try { Thread.sleep(500) } catch (_: Exception) { break }
            }
        }.apply { isDaemon = true; start() }
    }

    /** 房主端：停止广播。 */
    fun quickBeaconStop() {
        try { beacon?.close() } catch (_: Exception) {}
        beacon = null
        releaseMcast()
    }

    /** 客户端：监听广播，timeoutMs 内若收到 qroom 则返回（找不到返回 null）。 */
    fun quickDiscover(timeoutMs: Int): QuickRoom? {
        acquireMcast()
        val ds = try {
            // The socket is created unbound so SO_REUSEADDR can be set before bind. The 300 ms
            // receive timeout lets the loop keep rechecking the deadline.
            DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(beaconPort)); soTimeout = 300 }
        } catch (_: Exception) { releaseMcast(); return null }
        // The socket is closed and the multicast lock released on every return path, including
        // failures.
        try {
            val buf = ByteArray(512)
            // Example: timeoutMs 3000 with nothing arriving gives about ten 300 ms receive
            // attempts, and the call can run up to one timeout past the deadline.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                val pkt = DatagramPacket(buf, buf.size)
                // Receive timeouts and errors simply retry; non-JSON packets and packets whose t
                // is not qroom are skipped.
                try { ds.receive(pkt) } catch (_: Exception) { continue }
                val j = try { JSONObject(String(pkt.data, 0, pkt.length, Charsets.UTF_8)) } catch (_: Exception) { continue }
                if (j.optString("t") == "qroom") {
                    // The room IP comes from the packet's sender address, not from the payload.
                    val ip = pkt.address?.hostAddress?.removePrefix("/") ?: continue
                    // A missing port falls back to DEFAULT_PORT; a missing pw or name becomes an
                    // empty string.
                    return QuickRoom(ip, j.optInt("port", DEFAULT_PORT), j.optString("pw"), j.optString("name"))
                }
            }
            return null
        } catch (_: Exception) { return null } finally { try { ds.close() } catch (_: Exception) {} ; releaseMcast() }
    }

    /**
     * Result of quickDiscover: host IP, TCP port, the beacon token to pass as join's pw, and the
     * host's device name.
     */
    class QuickRoom(val ip: String, val port: Int, val pw: String, val name: String)

    // ---------- 本机身份：设备名 ----------
    fun deviceName(): String {
        val m = Build.MODEL ?: "Android"
        val mf = Build.MANUFACTURER ?: ""
        /**
         * Avoids repeating the maker: MODEL "Acme X1" with MANUFACTURER "acme" stays "Acme X1",
         * while MODEL "X1" becomes "acme X1". A null MANUFACTURER makes mf empty, which every
         * model starts with, so the model is returned alone.
         */
        return if (m.startsWith(mf, true)) m else (Build.MANUFACTURER + " " + m).trim()
    }

    // ---------- 房主开房 ----------
    // 返回 null 表示开房成功；否则返回人类可读错误
    fun host(pw: String, p: Int, chart: String, meta: String = "",
             musicUri: String = "", imageUri: String = ""): String? {
        // Any current room is torn down first without an onClosed notice, so calling host while in
        // a room replaces it.
        if (isInRoom()) leave(notify = false)
        val ss = try {
            ServerSocket().apply {
                reuseAddress = true
                // reuseAddress is set before bind so a port still held by a recently closed socket
                // can be rebound. The backlog allows 8 pending connections.
                bind(InetSocketAddress(p), 8)
            }
        } catch (e: Exception) {
            log("开房失败：绑定端口 $p 出错 ${e.javaClass.simpleName} ${e.message}")
            // Every bind failure is reported as the port being taken; the real exception only goes
            // to the log.
            return "此通道已被占用"
        }
        log("开房成功：端口 $p，本机 IP ${localIp()}，密码 ${pwMask(pw)}")
        log("本机网卡：" + ipCandidates().joinToString("，"))
        // Room state is only written after a successful bind, so a failed host() leaves the role
        // idle, with any old room already gone.
        role = ROLE_HOST
        password = pw
        port = p
        hostIp = localIp()
        myId = 0
        chartText = chart
        metaJson = meta
        hostMusicUri = musicUri; hostImageUri = imageUri
        firstWriteLogged = false
        server = ss
        players.clear()
        // The host is always player 0, named after this device.
        players.add(CoopPlayer(0, deviceName(), hostIp))

        // Ends when leave() closes the server socket. Each accepted socket gets its own non-daemon
        // thread running serveClient.
        Thread {
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (_: Exception) { break }
                Thread { serveClient(s) }.start()
            }
        }.apply { isDaemon = true }.start()

        // 心跳：房主每 10s 广播一次 ping
        Thread {
            // Checked only after each 10 s sleep, so the thread outlives leave() by up to one
            // interval.
            while (role == ROLE_HOST && server != null) {
                try { Thread.sleep(10000) } catch (_: Exception) { break }
                if (role == ROLE_HOST) broadcast(JSONObject().put("t", "ping"))
            }
        }.apply { isDaemon = true }.start()
        return null
    }

    // 处理一条客户端连接（房主端）
    private fun serveClient(s: Socket) {
        // Host-side loop for one connection. It reads one JSON object per line, admits the
        // connection through join and then dispatches on t, mostly by rebroadcasting and posting a
        // callback. The finally block drops the socket, its writer and its player.
        log("收到连接：${s.inetAddress?.hostAddress}")
        var me: CoopPlayer? = null
        try {
            val rd = s.getInputStream().bufferedReader(Charsets.UTF_8)
            var badJoin = 0  // 本连接错密次数
            while (true) {
                val line = rd.readLine() ?: break
                // Lines that are not valid JSON are skipped and do not close the connection.
                val msg = try { JSONObject(line) } catch (_: Exception) { continue }
                // 未成功加入（密码未过）的连接只许 join / bye
                if (me == null && msg.optString("t") != "join" && msg.optString("t") != "bye") { log("忽略未加入连接的消息：${msg.optString("t")}"); continue }
                when (msg.optString("t")) {
                    "join" -> {
                        // Counts joined sockets only, so the host is not included. Example: with 8
                        // clients joined, the next join gets joinerr and its connection is closed
                        // when the loop breaks.
                        if (clients.size >= MAX_CLIENTS) {
                            log("拒绝加入：房间已满（${MAX_CLIENTS} 台）")
                            send(s, JSONObject().put("t", "joinerr").put("msg", "房间已满")); break
                        }
                        val pw = msg.optString("pw")
                        val okQ = quickToken.isNotEmpty() && pw == quickToken  // 快速房口令也可进
                        if (pw != password && !okQ) {
                            badJoin++
                            log("拒绝加入：密码不对（第 $badJoin 次，来自 ${s.inetAddress?.hostAddress}）")
                            send(s, JSONObject().put("t", "joinerr").put("msg", "密码错误"))
                            // Example: with MAX_BAD_PW 3, the first two wrong passwords on one
                            // connection each get joinerr and a 300 ms wait before another try;
                            // the third drops the connection.
                            if (badJoin >= MAX_BAD_PW) break
                            try { Thread.sleep(300) } catch (_: Exception) {}
                            continue
                        }
                        val ip = s.inetAddress?.hostAddress?.removePrefix("/") ?: "?"
                        // 取号与入列同在一把锁里：同时加入的两台不会拿到同一 id
                        val p = synchronized(players) {
                            // The new id is one above the current maximum, e.g. players 0, 1 and 3
                            // give 4; if the highest-id player has left, its id can be handed out
                            // again.
                            val newId = (players.maxOfOrNull { it.id } ?: 0) + 1
                            val nm = msg.optString("name", "设备$newId")
                            CoopPlayer(newId, nm, ip).also { players.add(it) }
                        }
                        val newId = p.id
                        me = p
                        // The socket joins clients only now, so no broadcast made before this
                        // point reaches it.
                        clients.add(s); conns[newId] = s
                        log("客户端加入成功：${p.name} @ $ip（id=$newId）")
                        // joinok is written before the players broadcast on this same thread, so
                        // the joiner's handshake readLine sees joinok first.
                        send(s, JSONObject().put("t", "joinok").put("id", newId).put("ph", pseudoHostId).put("chart", chartText).put("meta", metaJson).put("players", playersJson()))
                        broadcast(JSONObject().put("t", "players").put("p", playersJson()))
                        post { onStatus?.invoke("有设备加入：${p.name}") }
                        // Media streams on its own thread so this loop keeps reading the client
                        // while files go out.
                        Thread { sendMedia(s) }.apply { isDaemon = true }.start()
                    }
                    "frame" -> applyFrame(msg.optInt("i", -1), msg.optInt("c", COLOR_NONE))
                    "confirm" -> applyConfirm(msg.optInt("i", -1))
                    "start" -> {
                        // A start from any client is rebroadcast to every client, sender included,
                        // and also started on the host.
                        val d = msg.optDouble("delay", gameDelaySec)
                        broadcast(JSONObject().put("t", "start").put("delay", d))
                        post { onStart?.invoke(d) }
                    }
                    "stop" -> { broadcast(JSONObject().put("t", "stop")); post { onStop?.invoke() } }
                    "kick" -> {
                        val id = msg.optInt("i", -1)
                        if (me == null) { log("忽略未加入连接的踢人请求"); continue }
                        // 踢 0 等同关房，同样仅伪房主可发起
                        if (id == 0 && me.id != pseudoHostId) { log("忽略非伪房主的关房请求：id=${me.id}"); continue }
                        applyKick(id)
                    }
                    "closeroom", "kickmc" -> {
                        // 仅伪房主可发起关房。非伪房主的请求丢弃。
                        if (me == null || me.id != pseudoHostId) { log("忽略非伪房主的关房请求：id=${me?.id}"); continue }
                        log("伪房主要求结束房间：${msg.optString("t")}")
                        broadcast(JSONObject().put("t", "bye").put("msg", "伪房主关闭了房间"))
                        // leave() closes every connection, this one included, and break ends the
                        // loop; the finally block then finds the role idle and skips the players
                        // rebroadcast.
                        leave(notify = false)
                        post { onClosed?.invoke("伪房主关闭了房间") }
                        break
                    }
                    // 客户端发来谱面：更新后转发给其它客户端；首个发谱者成为伪房主
                    "chart" -> {
                        val d = msg.optString("d", "")
                        // Oversized charts are dropped without touching chartText and without any
                        // reply.
                        if (d.length > MAX_CHART_CHARS) { log("对端发来的谱面过大（${d.length} 字），已忽略"); continue }
                        chartText = d
                        log("收到谱面 ${d.length} 字（来自客户端）")
                        if (me != null) {
                            // Only the first client chart sets pseudoHostId, since it is only
                            // assigned while still negative; the ph broadcast tells all clients.
                            if (pseudoHostId < 0) { pseudoHostId = me.id; broadcast(JSONObject().put("t", "ph").put("i", me.id)); post { onPlayers?.invoke() } }
                        }
                        post { onChart?.invoke(chartText) }
                        // Relayed to every other client but not echoed back to the sender.
                        broadcastExcept(s, JSONObject().put("t", "chart").put("d", chartText))
                    }
                    // 客户端点开始 → 把 ask 转发给其它端
                    "ask" -> {
                        val d = msg.optDouble("delay", gameDelaySec)
                        broadcastExcept(s, JSONObject().put("t", "ask").put("delay", d))
                        // Begins a new confirmation round on the host with the requested delay,
                        // clearing all confirmed flags.
                        newRound(d); post { onAskStart?.invoke(d) }
                    }
                    // 客户端发暂停 → 全端同停
                    "pause" -> {
                        broadcast(JSONObject().put("t", "pause"))
                        post { onPauseGame?.invoke() }
                    }
                    "resume" -> {
                        broadcast(JSONObject().put("t", "resume"))
                        post { onResumeGame?.invoke() }
                    }
                    // 客户端发来聊天 → 本机显示并转发给其它客户端
                    "chat" -> {
                        val nm = msg.optString("n", "设备")
                        val d = msg.optString("d", "")
                        // Chat longer than 512 characters is dropped silently, here and in
                        // readLoop alike.
                        if (d.length <= 512) {
                            post { onChatMessage?.invoke(nm, d) }
                            if (role == ROLE_HOST) broadcastExcept(s, JSONObject().put("t", "chat").put("d", d).put("n", nm))
                        }
                    }
                    "bye" -> break
                }
            }
        } catch (e: Throwable) {
            log("客户端连接异常：${e.javaClass.simpleName} ${e.message}")
        } finally {
            log("连接断开：${s.inetAddress?.hostAddress}")
            // remove(id, s) only deletes the entry while it still maps to this socket.
            clients.remove(s); me?.let { conns.remove(it.id, s) }
            writers.remove(s)
            try { s.close() } catch (_: Exception) {}
            val left = me
            // Skipped once leave() has made the role idle, so a closed room sends no list update.
            if (left != null && role == ROLE_HOST) {
                players.removeAll { it.id == left.id }
                broadcast(JSONObject().put("t", "players").put("p", playersJson()))
                post { onPlayers?.invoke() }
            }
        }
    }

    // 房主侧：应用一次踩帧并广播
    private fun applyFrame(id: Int, c: Int) {
        // Unknown ids are ignored. Choosing a player's current colour clears it. Example: player 2
        // blue, player 3 picks blue → 2 becomes none and 3 blue; 3 picks blue again → 3 becomes
        // none.
        val p = players.firstOrNull { it.id == id } ?: return
        if (c == COLOR_BLUE) players.forEach { if (it !== p && it.color == COLOR_BLUE) it.color = COLOR_NONE }
        p.color = if (p.color == c) COLOR_NONE else c
        broadcast(JSONObject().put("t", "players").put("p", playersJson()))
        post { onPlayers?.invoke() }
    }

    // 房主侧：把某人“已确认”记入并广播
    private fun applyConfirm(id: Int) {
        // Unknown ids are ignored. Confirmations of uncoloured players are recorded but do not
        // count towards starting.
        val p = players.firstOrNull { it.id == id } ?: return
        p.confirmed = true
        // 踩帧者全部确认 → 按待定 delay 开始，并清空本轮确认
        val framed = players.filter { it.color != COLOR_NONE }
        // Starts only with a pending delay, at least one coloured player and all coloured players
        // confirmed. Example: 1 blue, 2 green, pending 1.5: confirming 1 does nothing, confirming
        // 2 starts with 1.5. newRound(-1.0) runs first, so a later confirm cannot start again.
        if (pendingStartDelay >= 0 && framed.isNotEmpty() && framed.all { it.confirmed }) { val d = pendingStartDelay; newRound(-1.0); startGame(d) }
        // Broadcast after any start, so clients see the cleared confirmations.
        broadcast(JSONObject().put("t", "players").put("p", playersJson()))
        post { onPlayers?.invoke() }
    }

    // 房主操作：应用一次踢人
    private fun applyKick(id: Int) {
        // Kicking id 0 ends the whole room: every client gets bye and the host leaves.
        if (id == 0) {
            // 踢 0（房主）= 关闭房间
            log("房主被踢 / 房主关闭房间")
            broadcast(JSONObject().put("t", "bye").put("msg", "房主关闭了房间"))
            leave(notify = false)
            post { onClosed?.invoke("房间已关闭") }
            return
        }
        // Unknown ids are ignored.
        val p = players.firstOrNull { it.id == id } ?: return
        players.removeAll { it.id == id }
        broadcast(JSONObject().put("t", "players").put("p", playersJson()))
        // The kicked socket is still in clients, so it also gets the new list before its bye. When
        // it disconnects, its serveClient finally removes the socket.
        conns[p.id]
            ?.let { send(it, JSONObject().put("t", "bye").put("msg", "你已被踢出房间")) }
        post { onPlayers?.invoke() }
    }

    // ---------- 房员加入 ----------
    // ip 可为 IP 或域名，由系统解析
    fun join(ip: String, p: Int, pw: String): String? {
        // Leaves any current room silently first. Connect waits up to 4 s and the handshake read
        // up to 6 s. Errors come back as readable text, and null means joined.
        if (isInRoom()) leave(notify = false)
        log("正在连接 $ip:$p …")
        val s = try {
            Socket().apply { connect(InetSocketAddress(ip, p), 4000); soTimeout = 6000 }
        } catch (e: UnknownHostException) {
            log("连接失败：域名解析失败 $ip")
            return "域名解析失败：$ip\n（内网穿透的域名要先在电脑端启动，或改用它的节点 IP 直连）"
        } catch (e: SocketTimeoutException) {
            log("连接失败：连接超时 $ip:$p")
            return "连接超时 $ip:$p\n（对方是否已开房？是否同网络/穿透是否在运行）"
        } catch (e: Exception) {
            log("连接失败：${e.javaClass.simpleName} ${e.message}")
            return "连不上 $ip:$p（${e.javaClass.simpleName}）"
        }
        log("TCP 已连上 $ip:$p，正在握手")
        try {
            val out = OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8)
            writers[s] = out  // 把握手 writer 存活下来，供后续所有消息发送复用
            out.write(JSONObject().put("t", "join").put("pw", pw).put("name", deviceName()).toString() + "\n")
            out.flush()
            val rd = s.getInputStream().bufferedReader(Charsets.UTF_8)
            // The first reply line decides the outcome. joinerr returns its msg; any other JSON
            // counts as acceptance; non-JSON throws into the catch below.
            val reply = rd.readLine() ?: throw IllegalStateException(
                "连接已建立但对方没回 FRPHI 协议\n（检查穿透本地端口是否=开房端口 25566，且对方点了开房间）")
            val j = JSONObject(reply)
            log("收到握手回复：${j.optString("t")}")
            if (j.optString("t") == "joinerr") {
                try { s.close() } catch (_: Exception) {}
                writers.remove(s)
                return j.optString("msg", "加入失败")
            }
            // Room state is only committed after a non-error reply, so a refused join leaves the
            // role idle.
            role = ROLE_CLIENT
            password = pw
            hostIp = ip
            port = p
            myId = j.optInt("id", 1)
            pseudoHostId = j.optInt("ph", -1)
            chartText = j.optString("chart", "")
            metaJson = j.optString("meta", "")
            firstWriteLogged = false
            // Lets send(JSONObject) reach the host through this socket, using the writer stored
            // during the handshake.
            socket = s
            players.clear()
            val arr = j.optJSONArray("players") ?: JSONArray()
            for (i in 0 until arr.length()) players.add(CoopPlayer.from(arr.getJSONObject(i)))
            s.soTimeout = 0                // 建连后不再超时断连
            // The handshake's reader is passed on so any lines it already buffered are not lost.
            Thread { readLoop(s, rd) }.apply { isDaemon = true }.start()
            log("加入成功：id=$myId，玩家 ${players.size} 人")
            return null
        } catch (e: Exception) {
            log("握手失败：${e.javaClass.simpleName} ${e.message}")
            try { s.close() } catch (_: Exception) {}
            return "加入失败：${e.message ?: "未知错误"}"
        }
    }

    /**
     * The client's connection to the host; null on the host and when idle.
     */
    private var socket: Socket? = null

    /**
     * Client-side dispatcher for host messages. It runs until end of stream, an exception, bye or
     * closeroom.
     */
    private fun readLoop(s: Socket, rd: BufferedReader) {
        try { while (true) {
            val line = rd.readLine() ?: break
            val msg = try { JSONObject(line) } catch (_: Exception) { log("收到无法解析的消息（${line.length} 字），已跳过"); continue }
            val t = msg.optString("t")
            // chunk is not logged because one arrives for every 48 KB slice of media.
            if (t != "chunk") log("收到消息：$t")
            when (t) {
                "players" -> {
                    // The host's list replaces the local one entirely.
                    players.clear()
                    val arr = msg.optJSONArray("p") ?: JSONArray()
                    for (i in 0 until arr.length()) players.add(CoopPlayer.from(arr.getJSONObject(i)))
                    post { onPlayers?.invoke() }
                }
                "chart" -> {
                    val d = msg.optString("d", "")
                    if (d.length > MAX_CHART_CHARS) { log("服务端发来的谱面过大（${d.length} 字），已忽略"); continue }
                    chartText = d
                    log("收到谱面 ${d.length} 字")
                    post { onChart?.invoke(chartText) }
                }
                "start" -> { val d = msg.optDouble("delay", gameDelaySec); post { onStart?.invoke(d) } }
                "pause" -> post { onPauseGame?.invoke() }
                "ask" -> { val d = msg.optDouble("delay", gameDelaySec); post { onAskStart?.invoke(d) } }
                "resume" -> post { onResumeGame?.invoke() }
                "chat" -> { val nm = msg.optString("n", "设备"); val d = msg.optString("d", ""); if (d.length <= 512) post { onChatMessage?.invoke(nm, d) } }
                "stop" -> post { onStop?.invoke() }
                "file" -> { curKind = msg.optString("k", "music"); curName = msg.optString("name", "media"); curBuf = ByteArrayOutputStream(); post { mediaPending = true } }
                "chunk" -> { try { val part = Base64.decode(msg.optString("d"), Base64.NO_WRAP); val b = curBuf; if (b != null && b.size() + part.size <= MAX_MEDIA_BYTES) b.write(part) else { curBuf = null; log("媒体文件超过 64MB，已丢弃") } } catch (_: Exception) {} }
                "fileend" -> { val b = curBuf; val k = curKind; val name = curName; curBuf = null
                    // A chunk that would push the buffer past MAX_MEDIA_BYTES nulls it, so the
                    // whole file is dropped and nothing is written. Otherwise the buffer is saved
                    // under a sanitized name. Kind image sets the image path and any other kind
                    // sets the music path.
                    if (b != null) { val f = File(mediaDir(), sanitizeName(name, k)); try { f.parentFile?.mkdirs(); f.writeBytes(b.toByteArray()); if (k == "image") mediaImagePath = f.absolutePath else mediaMusicPath = f.absolutePath; log("收到媒体 $k：$name（${f.length() / 1024} KB）"); post { onMedia?.invoke(k, f.absolutePath) } } catch (_: Exception) {} } }
                "mediaend" -> post { mediaPending = false }
                "closeroom" -> { post { closeAndNotify("伪房主关闭了房间") }; break }
                "ph" -> { pseudoHostId = msg.optInt("i", -1); post { onPlayers?.invoke() } }
                "confirm" -> applyConfirm(msg.optInt("i", -1))
                "frame" -> applyFrame(msg.optInt("i", -1), msg.optInt("c", COLOR_NONE))
                "bye" -> {
                    // After bye, the finally block may post a second closeAndNotify. It returns
                    // early because the first one already made the role idle.
                    val why = msg.optString("msg", "房间已关闭")
                    log("服务端要求退出：$why")
                    post { closeAndNotify(why) }; break
                }
            }
        } }
        catch (e: Throwable) { log("读取异常：${e.javaClass.simpleName} ${e.message}") }
      finally {
        // Runs however the loop ended, including after bye, and relies on closeAndNotify ignoring
        // an idle role.
        if (role == ROLE_CLIENT) post { closeAndNotify("与服务器的连接已断开") }
      }
    }

    /**
     * Received media goes under roommedia in the app's files directory; purgeRoomMedia deletes
     * that folder.
     */
    private fun mediaDir(): File = File(appContext?.filesDir, "roommedia")

    /**
     * Logs only the length, e.g. "abc" becomes "3 位".
     */
    private fun pwMask(pw: String): String = if (pw.isEmpty()) "（空）" else "${pw.length} 位"

    private fun sanitizeName(raw: String, kind: String): String {
        // Strips any directory part, whether / or \ separated. Example: "../my song!.mp3" → "my
        // song!.mp3" → "my_song_.mp3".
        var n = raw.substringAfterLast('/').substringAfterLast('\\')
        // Leading and trailing dots and underscores are trimmed. A name made only of non-Latin
        // characters becomes underscores, trims to empty and takes the default below.
        n = n.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('.', '_')
        if (n.isEmpty()) n = if (kind == "image") "bg.png" else "music.mp3"
        // Example: a 70-character name ending .flac keeps its first 56 characters plus ".flac",
        // giving 61 characters.
        if (n.length > 64) { val e = n.substringAfterLast('.', ""); n = n.take(56) + if (e.isNotEmpty()) ".${e.take(6)}" else "" }
        // Example: a music file named "track" becomes "track.mp3".
        if (!n.contains('.')) n += if (kind == "image") ".png" else ".mp3"
        return n
    }

    private fun mediaName(uriStr: String, kind: String): String {
        // Example: an image URI whose last segment is cover.jpg is sent as image_cover.jpg.
        val raw = try { Uri.parse(uriStr).lastPathSegment ?: "" } catch (_: Exception) { "" }
        return "${kind}_" + sanitizeName(raw, kind)
    }

    // 接收端：当前正在接收的媒体文件（缓存至 fileend 才落盘）
    private var curKind = ""; private var curName = ""; private var curBuf: ByteArrayOutputStream? = null

    // 房主→客户端 媒体同步（音乐+图片）：每个客户端加入后单独发送，最后发 mediaend。
    private fun sendMedia(s: Socket) {
        // One call per joined client, on its own thread. mediaend is sent even if a file failed,
        // so the client can clear mediaPending.
        try {
            if (hostMusicUri.isNotEmpty()) sendOneFile(s, "music", hostMusicUri)
            if (hostImageUri.isNotEmpty()) sendOneFile(s, "image", hostImageUri)
        } catch (_: Exception) {}
        send(s, JSONObject().put("t", "mediaend"))
    }

    // 单文件：读 content: → 每包 48KB 分片 base64 → 发送（接收方把整条文件入内存再落磁盘）
    private fun sendOneFile(s: Socket, kind: String, uriStr: String) {
        // Reads the whole file into memory; a missing context or an unreadable URI sends nothing
        // for that kind.
        var bytes: ByteArray? = null
        try {
            val ctx = appContext ?: return
            bytes = ctx.contentResolver.openInputStream(Uri.parse(uriStr))?.use { it.readBytes() }
        } catch (_: Exception) {}
        if (bytes == null) return
        // Files over 48 MB are skipped before their file header is sent, so the client never
        // starts a buffer for them.
        if (bytes.size > MAX_SEND_BYTES) { log("媒体太大（${bytes.size / 1024 / 1024}MB > ${MAX_SEND_BYTES / 1024 / 1024}MB），跳过：$kind"); return }
        val name = mediaName(uriStr, kind)
        log("发送媒体 $kind：$name（${bytes.size / 1024} KB）")
        send(s, JSONObject().put("t", "file").put("k", kind).put("name", name).put("size", bytes.size))
        val step = 49152  // 48KB 原始字节 → 约 64KB base64
        var pos = 0
        // Example: a 100,000-byte file goes out as chunks of 49,152, 49,152 and 1,696 bytes, each
        // as one base64 line. 49,152 divides by 3, so full chunks need no padding.
        while (pos < bytes.size) {
            val end = minOf(pos + step, bytes.size)
            val b64 = Base64.encodeToString(bytes, pos, end - pos, Base64.NO_WRAP)
            // This runs on the media thread, not the main thread, so send writes directly and the
            // chunks keep their order.
            send(s, JSONObject().put("t", "chunk").put("d", b64))
            pos = end
        }
        send(s, JSONObject().put("t", "fileend"))
    }

    // ---------- 消息发送 ----------
    // 发起开始请求：房主广播，客户端发给房主；本机也回调 onAskStart
    fun askStart(delay: Double) {
        // Ignored when idle. The host starts a new round and broadcasts. A client sends to the
        // host, which relays the request to the others and starts the round there. onAskStart is
        // called directly on the caller's thread.
        if (role == ROLE_NONE) return
        gameDelaySec = delay
        val msg = JSONObject().put("t", "ask").put("delay", delay)
        if (role == ROLE_HOST) {
            log("发起你写我打请求 → ${clients.size} 台")
            newRound(delay)
            broadcast(msg)
        } else send(msg)
        onAskStart?.invoke(delay)
    }

    // 房主侧：新一轮开始请求，记下待定 delay，清掉上一轮的确认
    private fun newRound(d: Double) { pendingStartDelay = d; players.forEach { it.confirmed = false } }

    // 回应开始请求：同意则确认本机，拒绝则清除待定 delay
    fun answerStart(accept: Boolean) {
        // Accepting confirms this device's own id, applied locally on the host or sent as confirm
        // from a client. Declining only clears the local pending delay and sends nothing.
        myAccepted = accept
        if (accept) {
            confirmPlayer(myId)
        } else {
            pendingStartDelay = -1.0
        }
    }

    // 伪房主优先 / 房主第二 / 本机第三 / 其余按列表顺序
    fun orderedPlayers(): List<CoopPlayer> {
        // Example: players 0, 1, 2, 3 with pseudoHostId 2 and myId 3 give 2, 0, 3, 1. seen keeps
        // the pseudo host from being listed again in the final loop.
        val res = ArrayList<CoopPlayer>(players.size)
        val seen = HashSet<Int>()
        fun add(p: CoopPlayer?) { if (p != null && seen.add(p.id)) res.add(p) }
        if (pseudoHostId >= 0) add(players.firstOrNull { it.id == pseudoHostId })
        add(players.firstOrNull { it.id == 0 })
        if (myId != 0) add(players.firstOrNull { it.id == myId })
        for (p in players) if (p.id != 0 && p.id != myId) add(p)
        return res
    }

    fun chat(text: String) {
        // Blank text or an idle role sends nothing. The sender's own text does not come back,
        // because the host relays chat to every socket except the sender's.
        if (text.isBlank() || role == ROLE_NONE) return
        val msg = JSONObject().put("t", "chat").put("d", text).put("n", deviceName())
        if (role == ROLE_HOST) broadcast(msg) else send(msg)
        log("聊天 ${deviceName()}: $text")
    }
    // 同步谱面给全房（房主广播，客户端发给房主）
    fun sendChart(text: String) {
        // Stored locally first. On a client, the host saves the chart, relays it to the other
        // clients and may make this device the pseudo host.
        chartText = text
        if (role == ROLE_HOST) {
            log("发送谱面 ${text.length} 字 → ${clients.size} 台客户端")
            broadcast(JSONObject().put("t", "chart").put("d", text))
        } else {
            log("发送谱面 ${text.length} 字 → 服务端")
            send(JSONObject().put("t", "chart").put("d", text))
        }
    }
    // 切换某人踩帧颜色（再点同色取消）
    fun framePlayer(id: Int, color: Int) {
        // A client only sends a request; its own colours change when the host's players list comes
        // back.
        if (role == ROLE_HOST) applyFrame(id, color)
        else send(JSONObject().put("t", "frame").put("i", id).put("c", color))
    }

    // 确认某玩家
    fun confirmPlayer(id: Int) {
        // Same split as framePlayer: the host confirms directly and a client waits for the host's
        // list.
        if (role == ROLE_HOST) applyConfirm(id)
        else send(JSONObject().put("t", "confirm").put("i", id))
    }

    // 开始游戏；delay = 开始延迟（秒）
    fun startGame(delay: Double) {
        // The host broadcasts and starts locally. A client only tells the host, which rebroadcasts
        // start to every client, this one included, so the client starts when that arrives.
        gameDelaySec = delay
        if (role == ROLE_HOST) { broadcast(JSONObject().put("t", "start").put("delay", delay)); post { onStart?.invoke(delay) } }
        else send(JSONObject().put("t", "start").put("delay", delay))
    }
    fun stopGame() {
        // onStop is posted locally in every role, even when idle.
        if (role == ROLE_HOST) broadcast(JSONObject().put("t", "stop"))
        else if (role == ROLE_CLIENT) send(JSONObject().put("t", "stop"))
        post { onStop?.invoke() }
    }
    // 暂停游戏：通知全房
    fun pauseGame() {
        if (role == ROLE_HOST) broadcast(JSONObject().put("t", "pause"))
        else if (role == ROLE_CLIENT) send(JSONObject().put("t", "pause"))
    }
    // 继续游戏：通知全房
    fun resumeGame() {
        if (role == ROLE_HOST) broadcast(JSONObject().put("t", "resume"))
        else if (role == ROLE_CLIENT) send(JSONObject().put("t", "resume"))
    }
    // 踢人：客户端踢自己=退出房间；客户端踢 0=请求关闭整个房间（kickmc）；房主直接执行，其余转发给房主。
    fun kick(id: Int) {
        // A client kicking itself leaves without telling the host; the host sees the disconnect.
        if (id == myId && role == ROLE_CLIENT) { leave(notify = false); post { onClosed?.invoke("已退出房间") }; return }
        // The host only honours kickmc from pseudoHostId, but this client closes locally either
        // way.
        if (id == 0 && role == ROLE_CLIENT) { log("踢出 MC 端（服务器关闭，全员下线）"); send(JSONObject().put("t", "kickmc")); post { closeAndNotify("已踢出 MC 端（全员下线）") }; return }
        if (role == ROLE_HOST) applyKick(id) else send(JSONObject().put("t", "kick").put("i", id))
    }
    // 关闭房间：房主广播 bye；客户端向房主发 closeroom
    fun closeRoomAsPseudoHost() {
        // On the host this sends bye to every client. On a client it sends closeroom, which the
        // host accepts only from pseudoHostId.
        if (role == ROLE_HOST) broadcast(JSONObject().put("t", "bye").put("msg", "房主关闭了房间"))
        else if (role == ROLE_CLIENT) { log("伪房主关闭房间 → 广播 closeroom"); send(JSONObject().put("t", "closeroom")) }
    }

    // 本机玩家
    fun me(): CoopPlayer? = players.firstOrNull { it.id == myId }

    // 蓝色踩帧者、绿色踩帧者
    fun blue(): CoopPlayer? = players.firstOrNull { it.color == COLOR_BLUE }
    /**
     * Returns only the first green player; greens() returns all of them, since several may be
     * green.
     */
    fun green(): CoopPlayer? = players.firstOrNull { it.color == COLOR_GREEN }
    // 所有绿色踩帧者
    fun greens(): List<CoopPlayer> = players.filter { it.color == COLOR_GREEN }

    // 是否双方都已踩完（蓝绿齐全）
    fun bothFramed(): Boolean = blue() != null && greens().isNotEmpty()

    /**
     * Serialises the players in list order through CoopPlayer.toJson, for joinok and players
     * messages.
     */
    private fun playersJson(): JSONArray {
        val arr = JSONArray()
        for (p in players) arr.put(p.toJson())
        return arr
    }

    /**
     * Client-side send to the host; does nothing when there is no socket.
     */
    private fun send(o: JSONObject) { socket?.let { send(it, o) } }

    // 取（或懒建）某连接的长存 writer；所有写都走这一个
    private fun writerOf(s: Socket): OutputStreamWriter? = try {
        // The unlocked lookup serves the usual case, and the recheck under the lock keeps two
        // threads from creating two writers for one socket. Returns null if getOutputStream
        // throws, as it does on a closed socket.
        writers[s] ?: synchronized(writers) {
            writers[s] ?: OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8).also { writers[s] = it }
        }
    } catch (_: Exception) { null }

    private fun send(s: Socket, o: JSONObject) {
        // 主线程保护：在主线程时投发送池后台线程，否则直接写。不抛异常。
        if (Looper.myLooper() == Looper.getMainLooper())
            // The pool has one thread, so main-thread sends go out in the order they were
            // submitted; a rejected task is dropped.
            try { sendPool.execute { writeNow(s, o) } } catch (_: Exception) {}
        else writeNow(s, o)
    }

    private fun writeNow(s: Socket, o: JSONObject) {
        try {
            val w = writerOf(s)
            if (w == null) { log("发送失败：连接已关闭"); return }
            // Locking on the writer keeps lines from serveClient threads, media threads and the
            // pool from interleaving within one socket.
            synchronized(w) { w.write(o.toString() + "\n"); w.flush() }
            if (!firstWriteLogged) { firstWriteLogged = true; log("发送通道已就绪（首条消息写出成功）") }
        } catch (e: Exception) {
            log("发送失败：${e.javaClass.simpleName} ${e.message}")
            try { writers.remove(s) } catch (_: Exception) {}  // 坏连接丢弃 writer，下次重建
        }
    }
    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so a socket added or removed
     * mid-broadcast causes no exception and may or may not get this message.
     */
    private fun broadcast(o: JSONObject) { for (s in clients) send(s, o) }
    private fun broadcastExcept(from: Socket, o: JSONObject) { for (s in clients) if (s !== from) send(s, o) }

    private fun post(block: () -> Unit) {
        // Runs the block at once when already on the main thread, otherwise queues it on the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else main.post(block)
    }

    // 离开房间并通知
    private fun closeAndNotify(msg: String) {
        // The role check makes repeated close notices from bye, closeroom and readLoop's finally
        // act only once.
        if (role == ROLE_NONE) return
        leave(notify = false)
        onClosed?.invoke(msg)
    }

    // 退出/清场（重置所有状态）
    fun leave(notify: Boolean = true) {
        val r = role
        log("退出房间（原角色=${if (r == ROLE_HOST) "服务端" else if (r == ROLE_CLIENT) "客户端" else "无"}）")
        // The role goes idle first so the loops and serveClient finally blocks that poll it stop
        // sending.
        role = ROLE_NONE
        firstWriteLogged = false
        quickBeaconStop()
        try { server?.close() } catch (_: Exception) {}; server = null
        // 关连接排在发送池之后：主线程投入发送池的 bye/kickmc 先写出再关
        val old = clients.toList() + listOfNotNull(socket); socket = null
        try { sendPool.execute { old.forEach { try { it.close() } catch (_: Exception) {}; writers.remove(it) } } } catch (_: Exception) {}
        clients.clear(); conns.clear()
        writers.clear()
        players.clear()
        chartText = ""
        quickToken = ""
        roomTabId = ""; roomSourceTabId = ""
        // Media paths and mediaPending are kept; purgeRoomMedia clears them.
        pseudoHost = false; pseudoHostId = -1; myId = 0; myAccepted = false; pendingStartDelay = -1.0
        // Internal callers pass notify=false because they report their own reason through
        // onClosed.
        if (notify && r != ROLE_NONE) post { onClosed?.invoke("已退出房间") }
    }

    fun isInRoom(): Boolean = role != ROLE_NONE

    // 房间媒体清理：清空引用并删除 roommedia 整目录
    fun purgeRoomMedia() {
        // Clears the media references and deletes the whole roommedia folder, whatever room it
        // came from.
        mediaMusicPath = null
        mediaImagePath = null
        mediaPending = false
        try { mediaDir().deleteRecursively() } catch (_: Exception) {}
    }

    // ---------- 常量 ----------
    private const val MAX_CHART_CHARS = 8_388_608   // 谱面文本上限（字符）
    private const val MAX_CLIENTS = 8              // 房间最多 8 台
    private const val MAX_BAD_PW = 3               // 单连接错密达到即断，防 flood
    /**
     * A file the host accepts, at most 48 MB, stays below the receiver's 64 MB MAX_MEDIA_BYTES.
     */
    private const val MAX_SEND_BYTES = 48 * 1024 * 1024   // 发送媒体上限 48MB
    private const val MAX_MEDIA_BYTES = 64 * 1024 * 1024  // 接收媒体上限 64MB
    /**
     * Set on the main thread when a file header arrives, and cleared by mediaend or
     * purgeRoomMedia.
     */
    var mediaPending = false; private set  // 接收端：房主媒体正在传输中
}

/*
 * Color helpers for the coop UI frames: a tint toward white, and a translucent rounded background
 * with a solid stroke.
 */
// 联机界面的玻璃框色板
const val FRAME_BLUE = 0xFF2D7FF9.toInt()
const val FRAME_GREEN = 0xFF22C55E.toInt()
const val FRAME_PURPLE = 0xFFA855F7.toInt()

/** 颜色 [c] 各通道朝白提亮比例 [t]（0=原色，1=纯白），结果不透明。 */
fun frameTint(c: Int, t: Float): Int {
    // Takes the 8-bit channel at the given bit shift and moves it t of the way towards 255;
    // coerceIn clamps the result when t is below 0 or above 1.
    fun ch(shift: Int): Int {
        val v = (c shr shift) and 0xFF
        // Example: channel 0x2D (45) at t=0.5 gives 45+210×0.5=150, and the alpha byte is always
        // 0xFF.
        return (v + (255 - v) * t).toInt().coerceIn(0, 255)
    }
    // The input alpha is discarded, and the result is rebuilt from the three tinted channels.
    return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
}

/** 玻璃框描边底：20% 透明底色（0x33）+ [frame] 描边 + 圆角。 */
fun frameBg(frame: Int, radiusPx: Float): GradientDrawable = GradientDrawable().apply {
    // Masking with 0xFFFFFF drops the frame's own alpha before 0x33 is applied, while the 2-pixel
    // stroke uses the colour exactly as given.
    setColor((0x33 shl 24) or (frame and 0xFFFFFF))
    setStroke(2, frame)
    cornerRadius = radiusPx
}
