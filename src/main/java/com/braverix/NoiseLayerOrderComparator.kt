/*
 * Comparator that sorts NoiseArea items by each one's layerId position in the view's
 * noiseLayerOrder.
 */
package com.braverix

// Упорядочивает области по позиции их слоя в noiseLayerOrder.
class NoiseLayerOrderComparator(private val view: RecordView) : Comparator<NoiseArea> {
    /**
     * A layer missing from the list gets index -1 and sorts before all listed layers.
     */
    override fun compare(a: NoiseArea, b: NoiseArea) = compareValues(
        view.noiseLayerOrder.indexOf(a.layerId), view.noiseLayerOrder.indexOf(b.layerId))
}
