/*
 * Handles the OK button of the name dialog. It reads the typed name, trims surrounding whitespace
 * and sends it as a text command on the data characteristic through the shared Bluetooth core. A
 * blank or all-space entry only shows a toast and sends nothing.
 */
package com.renvario.bike.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.BluetoothCore;
import com.renvario.bike.ble.ServiceUuids;

class NameConfirmListener implements DialogInterface.OnClickListener {
	final SettingActivity activity;
	final EditText nameField;
	final boolean isNameCommand;
	NameConfirmListener(SettingActivity activity, EditText nameField, boolean isNameCommand) {
		this.activity = activity;
		this.nameField = nameField;
		this.isNameCommand = isNameCommand;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = nameField.getText().toString().trim();
		if (name.isEmpty()) {
			Toast.makeText(activity.getApplicationContext(), R.string.empty_name,
					Toast.LENGTH_LONG).show();
		} else {

			// The flag picks the command prefix: "SN+" when it is set and "SC+" otherwise. For
			// example, the name "Rider" becomes "SN+Rider".
			if (isNameCommand) {
				BluetoothCore.getInstance().sendString(
						ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "SN+" + name);
			} else {
				BluetoothCore.getInstance().sendString(
						ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "SC+" + name);
			}

		}
	}
}
