/*
 * Posted 500 ms after MainPasswordClickListener writes the code, it sends the follow-up step on
 * the data characteristic through MainActivity's bikeManager.
 */
package com.renvario.bike.ui;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ServiceUuids;

/**
 * Sends "RC" and only then sets passwordEnabled.
 */
class MainRcSenderTask implements Runnable {

	final MainPasswordClickListener passwordTask;

	MainRcSenderTask(MainPasswordClickListener passwordTask) {
		this.passwordTask = passwordTask;
	}

	@Override
	public void run() {
		passwordTask.mainActivity.bikeManager.sendString(
				ServiceUuids.serviceUuid,
				BikeUuids.dataCharacteristic, "RC");

		passwordTask.mainActivity.passwordEnabled = true;
	}
}
