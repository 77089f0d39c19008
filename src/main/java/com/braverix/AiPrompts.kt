/*
 * Prompt texts for the AI drawer: the system prompt, the per-turn editor context, and the local
 * knowledge base that AiKnowledge searches. The JSON objects and commands listed here are exactly
 * the ones AiChart.applyJsonLine and AiDrawer.runLocalCommand / AgentTools accept.
 */
package com.braverix

import java.util.Locale

object AiPrompts {
    /** 谱面 JSON 与命令的格式说明（与 AiChart.applyObject、AiDrawer.runLocalCommand 的解析一一对应）。 */
    private const val FORMAT = """【输出格式】先用一两句中文说明要做什么，然后每行一个 JSON 对象（不要代码块、不要数组外壳、不要注释）。时间单位 ms；索引用谱面摘要里显示的编号。
音符类型：1=点击(蓝键) 2=长条(hold，需 end) 3=滑键(flick，红键) 4=拖键(drag，黄键)。x 是横向位置 -1~1。
加音符 {"note":1,"t":1200,"x":0.3} 可选 "end","line","fake"(0/1),"above"(0/1),"speed","yOffset","alpha","size","visibleTime"；简写 {"type":1,"t":1200,"x":0.3} 同义；多条可写 {"notes":[{...},{...}]}。
改音符 {"fix":索引,...} 只改给出的字段（type/note/t/end/x/line/above/fake/speed/yOffset/alpha/size/visibleTime）。
删音符 {"del":索引} 或 {"del":[索引,...]}；设为假音符 {"fake":索引或数组}；设为反向(下方) {"rev":索引或数组}。
新增/替换判定线 {"nl":id,"pos":0-100,"speed":1,"name":"..","text":"..","tex":"..","scaleX":1,"scaleY":1,"layer":0,"alpha":1}（同 id 会整条替换、丢掉旧关键帧）。
改判定线 {"line":id,"pos","speed","rot","x","y","alpha","scaleX","scaleY","layer","text","tex"}（省略=不改；x/y -1~1）。
加/改关键帧 {"kf":线id,"t":ms,"x","y","r","sp","a"}；删关键帧 {"kfdel":线id,"t":ms}。
加噪区 {"na":1,"appear":ms,"disappear":ms,"l":-250,"b":-150,"r":250,"t":150,"invert":0,"visible":1,"warning":0,"layer":""}（坐标 ±2000）；改噪区 {"area":索引,...同上字段}，删噪区 {"area":索引,"delete":1}。
命令（回复结束后执行）：{"cmd":"bpm","apply":0或1} 检测音乐 BPM；{"cmd":"search","q":"关键词"} 联网搜索；{"cmd":"fetch","url":"https://..."} 读网页；{"cmd":"undo"}；{"cmd":"redo"}；{"cmd":"export"} 或 {"cmd":"project","action":"export"} 导出谱面；{"cmd":"clear_chart"} 清空音符；{"cmd":"meta","name","composer","charter","level","bpm","bpmOffset","speed","linePos","delay","hLines","vLines"}（只写要改的键）。
search/fetch/bpm 的结果会以【工具结果】发回给你，再据此回答。不改谱就不要输出 JSON。"""

    fun systemEditorChat(editor: Boolean, persona: String): String {
        val who = persona.ifBlank { "你是谱面编辑器里的 AI 助手，说话简洁、用中文。" }
        return if (editor) "$who\n你能直接修改用户当前打开的谱面，也能执行命令。\n$FORMAT" else who
    }

    fun editorContext(
        writeMode: Boolean, durMs: Long, bpm: Double, bpmOffset: Double, level: String,
        lines: List<Line>, notes: List<RecordedNote>, noises: List<NoiseArea>,
        beats: List<AudioBeats.Beat>, userText: String, spec: ChartStyle.Spec,
    ): String {
        val sb = StringBuilder()
        val beatMs = if (bpm > 0) 60000.0 / bpm else 0.0
        sb.append("【项目】时长 ").append(durMs).append("ms，BPM ").append(bpm).append("，偏移 ").append(bpmOffset)
            .append("ms，一拍 ").append(String.format(Locale.US, "%.1f", beatMs)).append("ms，难度 ").append(level).append('\n')
        if (writeMode) {
            // 写谱模式下草稿从空音符开始，判定线与关键帧不可改，所以只给线和节拍。
            sb.append("【写谱模式】从空谱开始，覆盖整首歌、按时间顺序逐行输出音符 JSON；判定线/关键帧本轮不可改，fake/above 会被忽略。\n")
            sb.append(AiChart.chartDigest(lines, emptyList(), noises = noises)).append('\n')
            sb.append("【音频重音】每行 时间ms|强度0-9+主导频带(L低/M中/H高)+持续(0.1s)：\n").append(AiChart.beatsText(beats)).append('\n')
        } else {
            sb.append("【当前谱面】增量修改，索引即下方编号：\n")
            sb.append(AiChart.chartDigest(lines, notes, noises = noises)).append('\n')
        }
        if (spec.any) sb.append(String.format(Locale.US, "【风格权重】(1=正常) 点击 %.2f 拖键 %.2f 滑键 %.2f 长条 %.2f 密度 %.2f，生成后会按此校正\n",
            spec.tap, spec.drag, spec.flick, spec.hold, spec.density))
        sb.append("【用户】").append(userText)
        return sb.toString()
    }

    /** 本地知识库：一行一条，AiKnowledge 按关键词命中检索。 */
    fun knowledgeText(): String = """
【音符类型：1 点击(蓝键)、2 长条(hold，有结束时间)、3 滑键(flick，红键)、4 拖键(drag，黄键)】
【音符横向位置 x 取 -1~1，0 是判定线中点；above=0 表示从判定线下方落下（反向）】
【假音符(fake)只显示不判定，常用来做装饰】
【判定线位置 pos 是屏幕高度的百分比 0~100，默认 60】
【判定线流速 speed 决定音符下落快慢，音符自身还可单独设 speed】
【关键帧记录判定线在某一时刻的位置 x/y、旋转 r、流速 sp、透明度 a，帧间自动插值】
【噪区是按时间出现和消失的矩形区域，坐标 l/b/r/t，可反转、隐藏或设为警示区】
【BPM 是每分钟拍数，一拍 = 60000/BPM 毫秒；BPM 偏移是第一拍相对音乐开头的毫秒数】
【问 BPM 时会用本地 BPM Detect 分析音乐，可一键应用 BPM 和首个重拍偏移】
【没有接入 AI 时说“写谱”会用本地节拍引擎按音乐重音自动写谱】
【写谱前要先选音乐，没有音乐不能写谱】
【AI 接口在主界面长按「AI」按钮配置：接口地址、API Key、模型名，可加多个自定义接口】
【AI 的每轮改动都能撤销：点「撤回」撤销，长按「撤回」重做】
【「清空」会删除 AI 聊天记录和长期记忆，不会改谱面】
【聊天记录太长时，较早的对话会被压缩进长期记忆 memory.md】
【AI 可以联网搜索(search)和读网页(fetch)，结果会作为工具结果再交给 AI】
【谱面信息 meta 可改曲名、曲师、谱师、难度、BPM、偏移、流速、判定线位置、延迟(ms)、横线数、竖线数】
"""
}
