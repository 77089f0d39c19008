package com.braverix

/**
 * 意图识别:纯本地正则匹配。
 */
object AiIntent {
    /** 明确的谱面话题词。 */
    private val CHART = Regex("(?<![靠离摆])谱|音符|判定线|关键帧|蓝键|黄键|红键|长条|键型|双押|特效|(?i)bpm")

    /** 描述疏密的大白话词。 */
    private val CHART_HINT = Regex("太密|密了|太疏|疏了|太空|空一点|密一点|疏一点|塞满|铺满")

    /** 请 AI 写谱的动作。 */
    private val WRITE_HARD = Regex("写谱|编谱|做谱|打谱|制谱|生成谱")

    /** 写谱的动词:只跟谱面词共现且无修改意图时才算写谱请求。 */
    private val VERB = Regex("写|做|来|生成|编")

    /** 修改/删除已有内容的意图。 */
    private val MODIFY = Regex("改|修|删|挪|移|调整|去掉|太多|太少|再加")

    /** 是否在谈这张谱(名词词/大白话都算)。 */
    fun mentionsChart(text: String): Boolean =
        CHART.containsMatchIn(text) || CHART_HINT.containsMatchIn(text)

    /** 是否在请 AI 写谱:硬词命中,或动词和谱面词同句且不含修改意图。 */
    fun isWritingRequest(text: String): Boolean =
        WRITE_HARD.containsMatchIn(text) || (VERB.containsMatchIn(text) && mentionsChart(text) && !MODIFY.containsMatchIn(text))

    /** 本轮是否与谱面相关。 */
    fun chartIntent(text: String): Boolean = mentionsChart(text) || isWritingRequest(text)

    /** 用户是否在说曲速。 */
    fun bpmKeyword(text: String): Boolean =
        Regex("(?i)(bpm|beats\\s*per|节拍|曲速|速度多少)").containsMatchIn(text)
}
