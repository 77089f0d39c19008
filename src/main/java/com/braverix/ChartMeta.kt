/*
 * Holds a chart's settings, media Uris and tempo segments, and lets Android pass them between
 * components as a Parcel. The secondary constructor reads values in exactly the order
 * writeToParcel writes them. The data ends with a segment count followed by one start-time and
 * tempo pair per segment. CREATOR hands incoming parcels to that constructor, so any field added
 * or reordered must be changed on both sides together.
 */
package com.braverix

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class ChartMeta(
    val name: String,
    val composer: String,
    val charter: String,
    val level: String,
    val bpm: Double,
    val speed: Double,
    val linePosPct: Int,
    val delayMs: Int,
    val hLines: Int,
    val vLines: Int,
    val musicUri: Uri,
    val imageUri: Uri,
    val lineMoveX: Float = 0f,
    val lineMoveY: Float = 0f,
    val lineRotate: Float = 0f,
    val tabId: String = "",
    val bpmOffsetMs: Double = 0.0,
    val bpmSegments: List<BpmSegment> = emptyList()
) : Parcelable {
    /**
     * Missing strings read back as empty and missing Uris as Uri.EMPTY, so every non-null property
     * always gets a value.
     */
    constructor(p: Parcel) : this(
        p.readString() ?: "", p.readString() ?: "", p.readString() ?: "",
        p.readString() ?: "", p.readDouble(), p.readDouble(),
        p.readInt(), p.readInt(), p.readInt(), p.readInt(),
        p.readParcelable<Uri>(Uri::class.java.classLoader) ?: Uri.EMPTY,
        p.readParcelable<Uri>(Uri::class.java.classLoader) ?: Uri.EMPTY,
        p.readFloat(), p.readFloat(), p.readFloat(),
        p.readString() ?: "",
        p.readDouble(),
        readSegments(p)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(composer)
        dest.writeString(charter)
        dest.writeString(level)
        dest.writeDouble(bpm)
        dest.writeDouble(speed)
        dest.writeInt(linePosPct)
        dest.writeInt(delayMs)
        dest.writeInt(hLines)
        dest.writeInt(vLines)
        dest.writeParcelable(musicUri, flags)
        dest.writeParcelable(imageUri, flags)
        dest.writeFloat(lineMoveX)
        dest.writeFloat(lineMoveY)
        dest.writeFloat(lineRotate)
        dest.writeString(tabId)
        dest.writeDouble(bpmOffsetMs)
        // The size prefix tells readSegments how many pairs follow; for example, two segments
        // write 2, then a long and a double for each.
        dest.writeInt(bpmSegments.size)
        for (seg in bpmSegments) {
            dest.writeLong(seg.startMs)
            dest.writeDouble(seg.bpm)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChartMeta> {
            override fun createFromParcel(source: Parcel): ChartMeta = ChartMeta(source)
            override fun newArray(size: Int): Array<ChartMeta?> = arrayOfNulls(size)
        }

        // Counts outside 1..4096 are treated as no segments.
        private fun readSegments(p: Parcel): List<BpmSegment> {
            val count = p.readInt()
            if (count <= 0 || count > 4096) return emptyList()
            val list = ArrayList<BpmSegment>(count)
            repeat(count) {
                // Each pair is read long first, then double, matching the write loop's order.
                list.add(BpmSegment(p.readLong(), p.readDouble()))
            }
            return list
        }
    }
}
