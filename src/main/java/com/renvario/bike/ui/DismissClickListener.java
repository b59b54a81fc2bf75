/*
 * Button click handler that closes the dialog it was built with, whichever view was clicked.
 */
package com.renvario.bike.ui;

import android.app.Dialog;
import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final SettingActivity activity;
	final Dialog dialog;
	DismissClickListener(SettingActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}

}
