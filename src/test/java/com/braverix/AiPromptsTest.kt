/*
 * Checks that the editor chat system prompt mentions every JSON object key and command prefix the
 * parsers accept.
 */
package com.braverix

import org.junit.Assert.assertEquals
import org.junit.Test

class AiPromptsTest {
    @Test
    fun systemPromptNamesEveryObjectAndCommandTheParsersAccept() {
        val p = AiPrompts.systemEditorChat(true, "")
        val keys = listOf("note", "fix", "notes", "nl", "line", "kf", "kfdel", "na", "area", "del", "fake", "rev").map { "{\"$it\":" } +
            listOf("bpm", "search", "fetch", "undo", "redo", "export", "project", "clear_chart", "meta").map { "{\"cmd\":\"$it\"" }
        // Comparing against an empty list makes a failure print exactly the missing prefixes, of
        // which there are 12 object keys and 9 commands.
        assertEquals(emptyList<String>(), keys.filter { it !in p })
    }
}
