/*
 * Singleton Float-to-String function that delegates to RecordActivity.fmtNum.
 */
package com.braverix

internal object SameTextFormatter : Function1<Float, String> {
    override fun invoke(v: Float): String = RecordActivity.fmtNum(v)
}
