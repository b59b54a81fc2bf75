/*
 * Posted with a delay by DiscoverGattConnectedTask, it writes "CODE=" followed by the activity's
 * savedCode to the data characteristic through bleManager.
 */
package com.renvario.bike.ui;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ServiceUuids;

/**
 * Reads savedCode when it runs, not when it was posted.
 */
class DiscoverCodeSenderTask implements Runnable {

	final DiscoverGattConnectedTask connectTask;

	DiscoverCodeSenderTask(DiscoverGattConnectedTask connectTask) {
		this.connectTask = connectTask;

	}

	@Override
	public void run() {
		connectTask.discoverActivity.bleManager.sendString(ServiceUuids.serviceUuid,
				BikeUuids.dataCharacteristic, "CODE="
						+ connectTask.discoverActivity.savedCode);
	}

}
