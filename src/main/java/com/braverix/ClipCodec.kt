/*
 * Converts lists of RecordedNote to and from a line-based text clip format. encode writes the
 * header, then one "N" line per note. The five trailing float fields are added only when one of
 * them differs from its default. decode skips blank lines, comment lines and lines it cannot read,
 * clamps what it accepts, and fills any missing trailing fields with the same defaults encode
 * leaves out. As a result, a note without extras round-trips through a seven-field line.
 */
package com.braverix

/**
 * 클립 텍스트 포맷. #FRCLIP 1
 *
 * Line format: N <type> <startMs> <endMs> <posX> <above:0|1> <fake:0|1> <pass>
 *   [<speed> <yOffset> <alpha> <size> <visibleTime>]
 */
object ClipCodec {

    const val HEADER = "#FRCLIP 1"

    fun encode(notes: List<RecordedNote>): String {
        // The capacity is only a sizing guess of about 48 characters per note plus room for the
        // header; longer output still grows the builder.
        val sb = StringBuilder(notes.size * 48 + 64)
        sb.append(HEADER).append('\n')
        for (n in notes) {
            sb.append("N ")
                .append(n.type).append(' ')
                .append(n.startMs).append(' ')
                .append(n.endMs).append(' ')
                .append(fmt(n.posX)).append(' ')
                .append(if (n.above) 1 else 0).append(' ')
                .append(if (n.fake) 1 else 0).append(' ')
                .append(n.pass)
            // All five extras are written together or not at all, because decode reads them by
            // position; omitting them is lossless since decode restores exactly these defaults.
            if (n.speed != 1f || n.yOffset != 0f || n.alpha != 1f ||
                n.size != 1f || n.visibleTime != 999999f
            ) {
                sb.append(' ').append(fmt(n.speed))
                    .append(' ').append(fmt(n.yOffset))
                    .append(' ').append(fmt(n.alpha))
                    .append(' ').append(fmt(n.size))
                    .append(' ').append(fmt(n.visibleTime))
            }
            sb.append('\n')
        }
        return sb.toString()
    }

    fun decode(text: String): List<RecordedNote> {
        val out = ArrayList<RecordedNote>()
        var headerSeen = false
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            // Every line starting with '#' is skipped; only the "#FRCLIP" prefix sets headerSeen,
            // and the version number after it is never checked.
            if (line.isEmpty() || line.startsWith("#")) {
                if (line.startsWith("#FRCLIP")) headerSeen = true
                continue
            }
            if (!line.startsWith("N ")) continue
            // Empty pieces are dropped, so runs of spaces between fields still parse.
            val parts = line.substring(2).split(' ').filter { it.isNotEmpty() }
            // Type through pass are mandatory; a line with fewer than seven fields is dropped
            // silently.
            if (parts.size < 7) continue
            // The first four fields must parse or the whole line is skipped, while above, fake and
            // pass fall back to defaults instead.
            val type = parts[0].toIntOrNull() ?: continue
            val start = parts[1].toLongOrNull() ?: continue
            val end = parts[2].toLongOrNull() ?: continue
            val posX = parts[3].toFloatOrNull() ?: continue
            // Example: "N 9 100 50 2.5 x 0 y" gives type 4, start 100, end 100 (raised to start),
            // posX 1, above true, and pass 1 from passOfType(9), because the fallback uses the
            // unclamped type.
            RecordedNote(
                type = type.coerceIn(1, 4),
                startMs = start.coerceAtLeast(0L),
                endMs = end.coerceAtLeast(start.coerceAtLeast(0L)),
                posX = posX.coerceIn(-1f, 1f),
                pass = parts[6].toIntOrNull() ?: passOfType(type),
                0,
                above = (parts[4].toIntOrNull() ?: 1) != 0,
                fake = (parts[5].toIntOrNull() ?: 0) != 0,
                speed = parts.getOrNull(7)?.toFloatOrNull() ?: 1f,
                yOffset = parts.getOrNull(8)?.toFloatOrNull() ?: 0f,
                alpha = parts.getOrNull(9)?.toFloatOrNull() ?: 1f,
                size = parts.getOrNull(10)?.toFloatOrNull() ?: 1f,
                visibleTime = parts.getOrNull(11)?.toFloatOrNull() ?: 999999f,
            ).let(out::add)
        }
        if (!headerSeen && out.isEmpty()) return emptyList()
        return out
    }

    /**
     * Rounds to four decimals and prints whole results without a fraction, e.g. 0.123456 becomes
     * "0.1235" and 2.00001 becomes "2".
     */
    private fun fmt(v: Float): String {
        // Keep files compact but lossless-enough.
        val r = (Math.round(v * 10000.0) / 10000.0).toFloat()
        return if (r == kotlin.math.floor(r.toDouble()).toFloat()) r.toInt().toString()
        else r.toString()
    }

    /**
     * This is the default pass used only when a line's pass field is not an integer; unknown types
     * map to 1.
     */
    private fun passOfType(type: Int): Int = when (type) {
        1 -> 1
        2 -> 4
        3 -> 3
        4 -> 2
        else -> 1
    }
}
