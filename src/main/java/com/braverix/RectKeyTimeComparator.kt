/*
 * Orders NoiseArea.RectKey values by ascending timeMs.
 */
package com.braverix

class RectKeyTimeComparator : Comparator<NoiseArea.RectKey> {
    override fun compare(a: NoiseArea.RectKey, b: NoiseArea.RectKey) = compareValues(a.timeMs, b.timeMs)
}
