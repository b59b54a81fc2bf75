/*
 * Reads the trimmed code from the dialog field into MainActivity.password and sets passwordRetry.
 * A non-empty code is written as "CODE=" plus the code, and MainRcSenderTask is posted 500 ms
 * later. An empty code shows a toast and restarts the bike connection with disconnect followed by
 * connect.
 */
package com.renvario.bike.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ServiceUuids;

class MainPasswordClickListener implements DialogInterface.OnClickListener {
	final MainActivity mainActivity;
	final EditText passwordInput;

	MainPasswordClickListener(MainActivity activity, EditText input) {
		this.mainActivity = activity;
		this.passwordInput = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		mainActivity.passwordRetry = true;

		mainActivity.password = passwordInput.getText().toString().trim();

		// Whitespace-only input trims to empty and takes this branch.
		if (mainActivity.password.isEmpty()) {
			Toast.makeText(
					mainActivity.getApplicationContext(),
					R.string.empty_passwd, Toast.LENGTH_LONG).show();
			mainActivity.bikeManager.disconnect();
			mainActivity.bikeManager.connect();

		} else {
			mainActivity.bikeManager
					.sendString(
							ServiceUuids.serviceUuid,
							BikeUuids.dataCharacteristic,
							"CODE=" + mainActivity.password);
			mainActivity.handler.postDelayed(new MainRcSenderTask(this),
					500);
		}
	}
}
