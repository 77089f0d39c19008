/*
 * Splits notes into per-line arrays of note indices in two passes. The first pass counts notes per
 * line and gives each new line id the next slot. The second pass fills arrays of exactly that
 * size, and the caller's function then sorts each array.
 */
package com.braverix

internal object NoteIndex {

    class Result(
        val ids: IntArray,
        val arrays: Array<IntArray>,
        val slot: HashMap<Int, Int>?,
    )

    /**
     * Groups note indices by line id: dense line ids in first-appearance
     * order plus one IntArray of note indices per line, each sorted with
     * [sort]. [Result.slot] maps line id to group index and is null when
     * there are at most 8 lines.
     */
    inline fun build(
        notes: List<RecordedNote>,
        sort: (IntArray) -> Unit,
    ): Result {
        val n = notes.size
        val map = HashMap<Int, Int>(if (n < 8) 8 else 16)
        val ids = ArrayList<Int>(16)
        val counts = ArrayList<Int>(16)
        for (i in 0 until n) {
            val lid = notes[i].lineId
            val found = map[lid]
            if (found == null) { map[lid] = ids.size; ids.add(lid); counts.add(1) }
            else counts[found] = counts[found] + 1
        }
        val arrays = Array(ids.size) { IntArray(counts[it]) }
        val filled = IntArray(ids.size)
        for (i in 0 until n) {
            val slot = map[notes[i].lineId] ?: continue
            arrays[slot][filled[slot]++] = i
        }
        /**
         * Single-note arrays skip the sort call, since they are already in order.
         */
        for (arr in arrays) if (arr.size > 1) sort(arr)
        /**
         * ids keeps first-appearance order, so ids[k] is the line id of arrays[k].
         */
        return Result(ids.toIntArray(), arrays, if (ids.size <= 8) null else map)
    }

}
