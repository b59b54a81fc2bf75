/*
 * Applies the wheel size chosen in a SettingActivity dialog: it settles the index, writes the
 * matching wheelCommands entry to the data characteristic, and stores the parsed wheelSizes entry
 * in shared preferences as "diameter_state".
 */
package com.renvario.bike.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvario.bike.ble.AppConfig;
import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ServiceUuids;

class DiameterChoiceClickListener implements DialogInterface.OnClickListener {

	final SettingActivity settingActivity;

	DiameterChoiceClickListener(SettingActivity settingActivity) {
		this.settingActivity = settingActivity;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// An index of 0 with a stored diameter other than 6 is replaced by one derived from the
		// diameter, e.g. 26 gives (26 - 6) / 2 = 10.
		if (settingActivity.wheelDiameter != 6
				&& settingActivity.wheelIndex == 0) {
			settingActivity.wheelIndex = (settingActivity.wheelDiameter - 6) / 2;

		}
		settingActivity.bikeConnection.sendData(ServiceUuids.serviceUuid,
				BikeUuids.dataCharacteristic,
				settingActivity.wheelCommands[settingActivity.wheelIndex], true);
		SharedPreferences.Editor editor = AppConfig
				.getInstance().getPreferences().edit();
		String sizeText = settingActivity.wheelSizes[settingActivity.wheelIndex];
		// parseInt throws NumberFormatException for a non-numeric entry, and by then the command
		// has already been written.
		int diameter = Integer.parseInt(sizeText);
		Log.i("dimeter", "" + sizeText);
		editor.putInt("diameter_state", diameter);
		editor.commit();
	}

}
