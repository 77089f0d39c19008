/*
 * Prompt texts for the AI drawer: the system prompt, the per-turn editor context, and the local
 * knowledge base that AiKnowledge searches. Filled in with the AI assistant issue.
 */
package com.braverix

object AiPrompts {
    fun systemEditorChat(editor: Boolean, persona: String): String = persona

    fun editorContext(
        writeMode: Boolean, durMs: Long, bpm: Double, bpmOffset: Double, level: String,
        lines: List<Line>, notes: List<RecordedNote>, noises: List<NoiseArea>,
        beats: List<AudioBeats.Beat>, userText: String, spec: ChartStyle.Spec,
    ): String = userText

    fun knowledgeText(): String = ""
}
