/*
 * Three kinds of line: normal, image and text.
 */
package com.braverix

enum class LineKind { Normal, Image, Text }
