/*
 * Drives RecordActivity's room panel through its buttons and text fields. The host or join script
 * is chosen by the coop.side system property and needs a second process running the other side.
 * Progress is polled with wait, which runs the main looper and sleeps. Each side's view of the
 * room is read from the shared Coop state, the activity's notes and CoopChatStore.
 */
package com.braverix

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * Two app instances meeting on this machine (not part of the test run): one run with -Dcoop.side=host,
 * a second with -Dcoop.side=join while the first waits (see README). Each drives the editor's room
 * panel as a user would, over 127.0.0.1, and prints what it sees.
 */
@RunWith(RobolectricTestRunner::class)
class CoopTry {
    /**
     * Anything other than host runs the join script.
     */
    private val side = System.getProperty("coop.side", "host")
    private fun say(s: Any) = println("[$side] $s")
    /**
     * Makes secs·20 attempts, each running the main looper 30 ms ahead and then sleeping 20 ms. It
     * returns true at the first attempt where ok holds, or false after all of them. wait(5) {
     * false } therefore acts as a pause of about two seconds.
     */
    private fun wait(secs: Int, ok: () -> Boolean) = (0 until secs * 20).any {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30)); Thread.sleep(20); ok()
    }
    private fun addNote(act: RecordActivity, ms: Long) {
        // beginEdit, noteAdded and commitEdit go in that order around adding the note, so the
        // change passes through the activity's edit path.
        val e = act.beginEdit(); val n = RecordedNote(1, ms, ms, 0f)
        act.recordView.notes.add(n); e.noteAdded(n); act.commitEdit(e)
        say("added a note at $ms ms")
    }
    private fun chat(act: RecordActivity, text: String) {
        act.coop.btnChat.performClick()
        // The chat panel's send button is found by its text. The input is the first child of that
        // button's parent.
        val send = ArrayList<View>().also { act.root.findViewsWithText(it, "发送", View.FIND_VIEWS_WITH_TEXT) }.single()
        ((send.parent as LinearLayout).getChildAt(0) as EditText).setText(text); send.performClick()
    }
    private fun notes(act: RecordActivity) = act.recordView.notes.map { it.startMs }

    @Test
    fun run() {
        // Every data source reports a 60 s duration, so any music the activity loads can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val act = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
        val c = act.coop
        act.findViewById<View>(R.id.btnPlayer).performClick()
        // Discovery is aimed at loopback, so both instances find each other on this machine.
        c.editBeacon.setText("127.0.0.1")
        if (side == "host") {
            addNote(act, 500)
            c.editPw.setText("1234"); c.btnHost.performClick(); say(c.status.text)
            // The host waits up to about 96 s of real sleep for the joiner to arrive.
            wait(240) { Coop.players.size > 1 }; say("players: ${Coop.players.map { it.name }}")
            wait(60) { notes(act).size > 1 }; say("notes: ${notes(act)}")
            addNote(act, 2500)
            // An entry whose first field is false counts as a chat message from the other side.
            wait(60) { CoopChatStore.load(act).any { !it.first } }
            chat(act, "hi from the host"); say("chat: ${CoopChatStore.load(act).map { it.third }}")
            wait(5) { false }; c.btnLeave.performClick(); say("closed the room")
        } else {
            c.btnFind.performClick(); wait(30) { c.editAddr.text.isNotEmpty() }; say(c.status.text)
            // The wrong password must first produce the 密码错误 status before the right one is tried.
            c.editPw.setText("0000"); c.btnJoin.performClick(); wait(10) { c.status.text == "密码错误" }; say("wrong password: ${c.status.text}")
            // A room role of client marks a successful join.
            c.editPw.setText("1234"); c.btnJoin.performClick(); wait(10) { act.tab.roomRole == "client" }; say("joined; notes: ${notes(act)}")
            addNote(act, 1500)
            wait(60) { notes(act).size > 2 }; say("notes: ${notes(act)}")
            chat(act, "hello from the joiner"); wait(60) { CoopChatStore.load(act).any { !it.first } }
            // Closing and reopening the chat shows what CoopChatStore still holds.
            c.chat.close(); c.chat.show(); say("chat after reopening: ${CoopChatStore.load(act).map { it.third }}")
            // The joiner waits for the host to close the room and prints the last toast shown.
            wait(60) { !Coop.isInRoom() }; say("room ended: ${ShadowToast.getTextOfLatestToast()}")
        }
    }
}
