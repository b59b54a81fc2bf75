/*
 * Runs on MainActivity's handler for a GATT link. If bikeManager is still Connected, it requests
 * the config characteristic and posts statusPoller to run in 400 ms. Then, only while the activity
 * is resumed, it either sends the stored code for a device in savedDevices through
 * MainCodeSenderTask after 200 ms, or opens the password dialog once.
 */
package com.renvario.bike.ui;

import android.bluetooth.BluetoothGatt;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ConnectionState;
import com.renvario.bike.ble.ServiceUuids;

class MainConnectedTask implements Runnable {

	final MainActivity mainActivity;
	final BluetoothGatt gatt;
	public String savedCode;
	MainConnectedTask(MainActivity activity, BluetoothGatt gatt) {
		this.mainActivity = activity;
		this.gatt = gatt;
	}

	@Override
	public void run() {
		if (mainActivity.bikeManager.getConnectionState() == ConnectionState.Connected) {
			mainActivity.bikeManager.readCharacteristic(
					ServiceUuids.serviceUuid,
					BikeUuids.configCharacteristic,
					true);
			mainActivity.handler.postDelayed(mainActivity.statusPoller, 400);

			if (mainActivity.resumed) {
				if (mainActivity.savedDevices.contains(gatt.getDevice()
						.toString())) {
					savedCode = mainActivity.prefs
							.getString(gatt.getDevice().toString(), "");

					mainActivity.handler.postDelayed(new MainCodeSenderTask(this),
							200);

				} else if (!mainActivity.passwordAsked) {
					// Setting passwordAsked first stops a second run from opening another
					// password dialog.
					mainActivity.passwordAsked = true;
					mainActivity.showPasswordDialog();
					// failCount is set to 1 as soon as the dialog has been opened here.
					mainActivity.failCount = 1;
				}
			}
		}
	}
}
