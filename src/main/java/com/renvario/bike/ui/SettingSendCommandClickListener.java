/*
 * View click handler for a SettingActivity dialog that writes one fixed command to the data
 * characteristic through bikeConnection and then dismisses the dialog; the result of sendData is
 * not checked.
 */
package com.renvario.bike.ui;

import android.app.Dialog;
import android.view.View;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ServiceUuids;

class SettingSendCommandClickListener implements View.OnClickListener {

	final SettingActivity settingActivity;
	final Dialog dialog;

	SettingSendCommandClickListener(SettingActivity settingActivity,
			Dialog dialog) {
		this.settingActivity = settingActivity;
		this.dialog = dialog;

	}

	@Override
	public void onClick(View v) {

		settingActivity.bikeConnection.sendData(ServiceUuids.serviceUuid,
				BikeUuids.dataCharacteristic, "A55A05B401BAAA", true);
		dialog.dismiss();
	}

}
