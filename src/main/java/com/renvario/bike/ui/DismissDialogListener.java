/*
 * Dialog-button handler that closes whichever dialog delivers the click, whatever button it was.
 */
package com.renvario.bike.ui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final SettingActivity activity;
	DismissDialogListener(SettingActivity activity) {
		this.activity =activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
