/*
 * Overrides create, which show also calls, so every dialog is passed to KbDialogs.attach before it
 * appears.
 */
package com.braverix

import android.app.AlertDialog
import android.content.Context

/**
 * AlertDialog.Builder whose dialogs are passed to [KbDialogs.attach] when created.
 */
class KbAlertBuilder(ctx: Context) : AlertDialog.Builder(ctx) {

    override fun create(): AlertDialog = super.create().apply { KbDialogs.attach(this) }

    override fun show(): AlertDialog = create().apply { show() }
}
