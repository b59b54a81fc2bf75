/*
 * Dialog button handler for MainActivity that drops and at once reopens the bike connection,
 * clears failCount and dismisses the dialog.
 */
package com.renvario.bike.ui;

import android.content.DialogInterface;

class MainCancelClickListener implements DialogInterface.OnClickListener {
	final MainActivity mainActivity;
	MainCancelClickListener(MainActivity activity) {
		this.mainActivity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		mainActivity.bikeManager.disconnect();
		mainActivity.bikeManager.connect();

		mainActivity.failCount = 0;
		dialog.dismiss();
	}
}
