package com.braverix

/** 一个控制点：位置 [x]、取值 [value]、缓动类型 [easing]。 */
data class CtrlEvent(val x: Float, val value: Float, val easing: Int)
