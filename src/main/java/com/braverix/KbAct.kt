/*
 * Integer codes for click, long and four swipe action types.
 */
package com.braverix

/** Action type codes. */
object KbAct {
    const val CLICK = 0
    const val LONG = 1
    const val SWIPE_LEFT = 2
    const val SWIPE_LEFT2 = 3
    const val SWIPE_RIGHT = 4
    const val SWIPE_RIGHT2 = 5
}
