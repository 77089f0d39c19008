/*
 * Orders Line objects by ascending id with compareValues.
 */
package com.braverix

class LineIdComparator : Comparator<Line> { override fun compare(a: Line, b: Line) = compareValues(a.id, b.id) }
