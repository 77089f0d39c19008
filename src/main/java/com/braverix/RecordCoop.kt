/*
 * 编辑器的联机房间：btnPlayer 打开的房间面板（开房 / 快速查找 / 加入，玩家列表，一起开始 / 暂停 / 继续 / 停止，
 * 聊天，退出与关房），以及 Coop 回调到编辑器的衔接。房间谱面是谱面列表里 roomRole 标记的一张
 * （Coop.roomTabId）：其编辑后 sendChart，收到 onChart 换上对方的谱面。谱面文本即导出的谱面 JSON
 * （PezExporter.buildChartJson），读回走 PezImporter.importText。
 */
package com.braverix

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Ties the editor to the Coop room session: it owns the room panel views, reads and saves
 * connection settings, and registers each Coop callback so that room events pause, play, seek or
 * replace the room chart in RecordActivity.
 */
class RecordCoop(private val act: RecordActivity) {
    /**
     * The same preference file as RecordActivity.PREF holds the three connection keys defined in
     * the companion object.
     */
    private val prefs = act.getSharedPreferences(RecordActivity.PREF, Context.MODE_PRIVATE)
    private fun dp(v: Int) = (v * act.resources.displayMetrics.density).toInt()

    /** 玩家聊天抽屉：首次打开或首条聊天到来时建。 */
    val chatLazy: Lazy<ChatDrawer> = lazy { ChatDrawer(act, act.root) { Coop.chat(it) } }
    /**
     * Reads go through chatLazy, so the drawer is built on first use, either by btnChat or by the
     * first incoming chat message; text typed into it is sent with Coop.chat.
     */
    val chat: ChatDrawer by chatLazy

    // ---- 房间面板（视图只建一次，面板每次打开时装进对话框） ----
    val status = TextView(act)
    /**
     * The password starts empty each time and is never written to prefs, unlike the port and
     * beacon fields.
     */
    val editPw = field("密码", "", InputType.TYPE_CLASS_TEXT)
    val editPort = field("端口", prefs.getInt(K_PORT, Coop.DEFAULT_PORT).toString(), InputType.TYPE_CLASS_NUMBER)
    val editAddr = field("房主地址（加入用）", "", InputType.TYPE_CLASS_TEXT)
    // 快速房广播的地址与端口（同机两端相遇可设 127.0.0.1）
    val editBeacon = field("广播地址", prefs.getString(K_BEACON, null) ?: "255.255.255.255", InputType.TYPE_CLASS_TEXT)
    val editBeaconPort = field("广播端口", prefs.getInt(K_BEACON_PORT, Coop.QUICK_UDP_PORT).toString(), InputType.TYPE_CLASS_NUMBER)
    val btnHost = btn("开房") { host() }
    val btnFind = btn("快速查找") { discover() }
    val btnJoin = btn("加入") { join() }
    val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
    val btnAsk = btn("开始") { Coop.askStart(Coop.gameDelaySec) }
    val btnPause = btn("暂停") { Coop.pauseGame(); act.pause() }
    val btnResume = btn("继续") { Coop.resumeGame(); act.play() }
    val btnStop = btn("停止") { Coop.stopGame() }
    /**
     * The panel is dismissed first so the chat drawer is not left behind the dialog.
     */
    val btnChat = btn("聊天") { panel?.dismiss(); chat.show() }
    // 房主：关闭房间（kick 0）；房员：退出房间（踢自己）
    val btnLeave = btn("退出房间") { Coop.kick(if (Coop.role == Coop.ROLE_HOST) 0 else Coop.myId) }
    // 伪房主（首个发谱的房员）可关闭整个房间
    val btnClose = btn("关闭房间") { Coop.closeRoomAsPseudoHost() }
    /**
     * refresh shows exactly one of setup and room, depending on whether Coop reports being in a
     * room.
     */
    private val setup = column(editPw, editPort, editAddr, editBeacon, editBeaconPort, row(btnHost, btnFind, btnJoin))
    private val room = column(list, row(btnAsk, btnPause, btnResume, btnStop), row(btnChat, btnLeave, btnClose))
    /**
     * The content view is built once and moved into a new dialog each time showPanel runs.
     */
    private val content = ScrollView(act).apply { addView(column(status, setup, room)) }
    var panel: AlertDialog? = null

    /**
     * Registering assigns the Coop callbacks, so any handlers set before this are replaced. toInt
     * cannot fail here because the beacon port text was just set from a stored Int.
     */
    init {
        Coop.appContext = act.applicationContext
        Coop.beaconAddress = editBeacon.text.toString(); Coop.beaconPort = editBeaconPort.text.toString().toInt()
        Coop.onStatus = { act.toast(it); refresh() }
        Coop.onPlayers = { refresh() }
        Coop.onChart = { applyChart(it) }
        Coop.onMedia = { k, p -> media(k, p) }
        Coop.onAskStart = { d ->
            KbAlertBuilder(act).setTitle("一起开始").setMessage("${RecordActivity.fmtNum(d.toFloat())} 秒后一起开始？")
                .setPositiveButton("同意") { _, _ -> Coop.answerStart(true) }
                .setNegativeButton("拒绝") { _, _ -> Coop.answerStart(false) }.show()
        }
        // 一起开始：delay 秒后从头播放；停止回到开头
        Coop.onStart = { d -> act.pause(); act.handler.postDelayed({ act.player?.seekTo(0); act.play() }, (d * 1000).toLong()) }
        Coop.onStop = { act.pause(); act.player?.seekTo(0) }
        Coop.onPauseGame = { act.pause() }
        Coop.onResumeGame = { act.play() }
        Coop.onChatMessage = { n, t -> chat.append(n, t) }
        Coop.onClosed = { closed(it) }
        act.findViewById<View>(R.id.btnPlayer).setOnClickListener { showPanel() }
    }

    fun showPanel() {
        (content.parent as? ViewGroup)?.removeView(content)
        refresh()
        panel = KbAlertBuilder(act).setTitle("联机房间").setView(content).setNegativeButton("关闭", null).show()
    }

    /** 按房间状态切换面板：未在房间显示开房 / 加入，在房间显示玩家列表与操作。 */
    fun refresh() {
        val inRoom = Coop.isInRoom()
        setup.visibility = if (inRoom) View.GONE else View.VISIBLE
        room.visibility = if (inRoom) View.VISIBLE else View.GONE
        // Outside a room the status text is left unchanged, so an error or a "closed" message
        // stays visible.
        if (!inRoom) return
        val host = Coop.role == Coop.ROLE_HOST
        status.text = "${if (host) "房主" else "已加入"} ${Coop.hostIp}:${Coop.port} · ${Coop.players.size} 人"
        btnLeave.text = if (host) "关闭房间" else "退出房间"
        // Only a non-host whose id matches pseudoHostId sees the close-room button; the host
        // closes the room through btnLeave.
        btnClose.visibility = if (!host && Coop.pseudoHostId == Coop.myId) View.VISIBLE else View.GONE
        list.removeAllViews()
        for (p in Coop.orderedPlayers()) {
            // Any colour other than blue or green is drawn with the purple frame.
            val frame = when (p.color) { Coop.COLOR_BLUE -> FRAME_BLUE; Coop.COLOR_GREEN -> FRAME_GREEN; else -> FRAME_PURPLE }
            // The host is always id 0. A host viewing its own row gets the suffix " · 房主 · 我",
            // plus " · 已确认" once it has confirmed.
            val tags = listOfNotNull("房主".takeIf { p.id == 0 }, "伪房主".takeIf { p.id == Coop.pseudoHostId },
                "我".takeIf { p.id == Coop.myId }, "已确认".takeIf { p.confirmed })
            val name = TextView(act).apply { text = p.name + tags.joinToString("") { " · $it" }; setTextColor(frameTint(frame, 0.6f)) }
            list.addView(row(name, btn("蓝") { Coop.framePlayer(p.id, Coop.COLOR_BLUE) }, btn("绿") { Coop.framePlayer(p.id, Coop.COLOR_GREEN) })
                .apply {
                    background = frameBg(frame, dp(6).toFloat()); setPadding(dp(8), dp(2), dp(4), dp(2))
                    (name.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
                    // Only the host gets a kick button, and never on its own row (id 0).
                    if (host && p.id != 0) addView(btn("踢") { Coop.kick(p.id) })
                })
        }
    }

    /** 面板的广播设置写入 Coop 与 prefs，返回房间端口。 */
    private fun settings(): Int {
        // A blank beacon address falls back to broadcast, and unparsable ports fall back to the
        // Coop defaults. The fallback values, not the typed text, are what get saved.
        Coop.beaconAddress = editBeacon.text.toString().trim().ifEmpty { "255.255.255.255" }
        Coop.beaconPort = editBeaconPort.text.toString().toIntOrNull() ?: Coop.QUICK_UDP_PORT
        val port = editPort.text.toString().toIntOrNull() ?: Coop.DEFAULT_PORT
        prefs.edit().putString(K_BEACON, Coop.beaconAddress).putInt(K_BEACON_PORT, Coop.beaconPort).putInt(K_PORT, port).apply()
        return port
    }

    /** 以当前谱面开房：谱面文本、谱面信息（TabData JSON）、音乐与曲绘；开房后广播房号。 */
    fun host() {
        val port = settings()
        val t = act.tab
        // Coop.host returns an error message or null. It is given the chart text, the tab's JSON
        // and the music and image URIs, with "" when they are missing.
        val err = Coop.host(editPw.text.toString(), port, chartText(), t.toJson().toString(), t.music ?: "", t.image ?: "")
        if (err != null) { status.text = err; return }
        // 广播不带口令：找到房间的人仍要输入密码
        Coop.quickBeaconStart(port, "")
        // roomTabId is what edited, applyChart and media use to find the room chart.
        Coop.roomTabId = t.id
        t.roomRole = "host"; act.saveTabs()
        refresh()
    }

    /** 快速查找：收到房主广播后填好地址与端口。 */
    fun discover() {
        settings()
        status.text = "正在查找房间…"
        Thread {
            // Waits up to 5000 ms, which is why this runs off the UI thread.
            val r = Coop.quickDiscover(5000)
            act.runOnUiThread {
                if (r == null) { status.text = "没有找到房间"; return@runOnUiThread }
                // This only fills in the address and port; the user still has to press Join with
                // the password.
                editAddr.setText(r.ip); editPort.setText(r.port.toString())
                status.text = "找到 ${r.name}（${r.ip}:${r.port}），输入密码后加入"
            }
        }.start()
    }

    fun join() {
        val port = settings()
        val addr = editAddr.text.toString().trim(); val pw = editPw.text.toString()
        status.text = "正在加入 $addr:$port …"
        Thread {
            val err = Coop.join(addr, port, pw)
            act.runOnUiThread { if (err != null) { status.text = err; act.toast(err) } else joined() }
        }.start()
    }

    /** 加入成功：房间的谱面信息、谱面与已到的媒体成为列表里一张新谱面。 */
    private fun joined() {
        // If the room's meta JSON is malformed, a blank TabData is used instead.
        val t = try { TabData.fromJson(JSONObject(Coop.metaJson)) } catch (_: Exception) { TabData() }
        // A fresh id keeps the new tab apart from every local tab. The host's media URIs are
        // cleared because they point at the host's files; media() fills them when copies arrive.
        t.id = UUID.randomUUID().toString()
        t.music = null; t.image = null; t.musicLabel = null; t.imageLabel = null
        t.roomRole = "client"
        act.tabs.add(t)
        act.switchTab(act.tabs.size - 1)
        // roomTabId must be set before applyChart, otherwise it finds no tab and drops the chart.
        Coop.roomTabId = t.id
        applyChart(Coop.currentChart)
        // Media that arrived before joining is applied here, because onMedia had no room tab to
        // attach it to yet.
        Coop.mediaMusicPath?.let { media("music", it) }
        Coop.mediaImagePath?.let { media("image", it) }
        refresh()
    }

    /** 房间谱面被编辑：发给全房。 */
    fun edited() {
        // Edits are sent only from the active tab, and only when that tab is the room chart.
        if (Coop.isInRoom() && act.tab.id == Coop.roomTabId) Coop.sendChart(chartText())
    }

    fun chartText(): String {
        val v = act.recordView
        return PezExporter.buildChartJson(act.meta(), v.lines, v.notes, act.tab.musicLabel ?: "", act.tab.imageLabel ?: "", v.noises)
    }

    /** 对方的谱面换上房间谱面（切到它）。 */
    private fun applyChart(text: String) {
        val i = act.tabs.indexOfFirst { it.id == Coop.roomTabId }
        // An empty chart text or a missing room tab leaves everything unchanged.
        if (text.isEmpty() || i < 0) return
        // On a parse failure the user sees a toast and the local chart is kept.
        val c = try { PezImporter.importText(text, act.tabs[i].name) } catch (e: Exception) { act.toast("房间谱面无法读取：${e.message}"); return }
        act.switchTab(i)
        act.applyDraft(DraftCodec.Draft(c.lines.map { it.toLine() }, c.notes, noise = c.noiseAreas, videos = c.videos, extraEffects = c.extraEffects))
    }

    /** 房间媒体到了：复制进房间谱面的媒体目录（关房清理 roommedia 后仍在），作为它的音乐 / 曲绘。 */
    private fun media(kind: String, path: String) {
        val t = act.tabs.firstOrNull { it.id == Coop.roomTabId } ?: return
        // The copy overwrites any file with the same name, so resent media replaces the older
        // copy.
        val f = File(path).copyTo(File(ProjectStorage.mediaDir(t.id), File(path).name), true)
        if (kind == "image") { t.image = Uri.fromFile(f).toString(); t.imageLabel = f.name }
        else { t.music = Uri.fromFile(f).toString(); t.musicLabel = f.name; if (t === act.tab) act.prepareMusic() }
        act.saveTabs()
        if (t === act.tab) act.showMeta()
    }

    /** 房间结束（退出、被踢、关房、断线）：告知用户，清掉房间媒体与谱面上的房间标记。 */
    private fun closed(msg: String) {
        act.toast(msg)
        Coop.purgeRoomMedia()
        // Room markers are cleared on every tab, not only on the room tab.
        for (t in act.tabs) { t.roomRole = null; t.roomSource = null }
        act.saveTabs()
        status.text = msg
        refresh()
    }

    private fun field(hint: String, v: String, type: Int) = EditText(act).apply { this.hint = hint; setText(v); inputType = type; isSingleLine = true }
    private fun btn(label: String, onClick: () -> Unit) = Button(act).apply { text = label; isAllCaps = false; setOnClickListener { onClick() } }
    private fun row(vararg vs: View) = LinearLayout(act).apply { for (v in vs) addView(v) }
    private fun column(vararg vs: View) = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(4), dp(12), dp(4))
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        for (v in vs) addView(v, LinearLayout.LayoutParams(-1, -2))
    }

    companion object {
        private const val K_PORT = "coopPort"
        private const val K_BEACON = "coopBeacon"
        private const val K_BEACON_PORT = "coopBeaconPort"
    }
}
