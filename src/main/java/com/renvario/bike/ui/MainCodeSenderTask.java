/*
 * Posted 200 ms after a link comes up by MainConnectedTask, it writes "CODE=" and the stored code
 * to the data characteristic through bikeManager.
 */
package com.renvario.bike.ui;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ServiceUuids;

/**
 * Sends "CODE=" plus connectTask.savedCode as it stands when this runs.
 */
class MainCodeSenderTask implements Runnable {

	final MainConnectedTask connectTask;

	MainCodeSenderTask(MainConnectedTask connectTask) {
		this.connectTask = connectTask;
	}

	@Override
	public void run() {
		connectTask.mainActivity.bikeManager.sendString(
						ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "CODE="
								+ connectTask.savedCode);
	}
}
