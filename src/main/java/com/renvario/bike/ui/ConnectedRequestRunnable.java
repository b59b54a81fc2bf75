/*
 * Runs after a delay and switches on notifications for the config characteristic. It does so only
 * if the shared connection is still connected at that moment, since the connection may drop in the
 * meantime.
 */
package com.renvario.bike.ui;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ConnectionState;
import com.renvario.bike.ble.ServiceUuids;

class ConnectedRequestRunnable implements Runnable {
	final SettingActivity activity;
	
	ConnectedRequestRunnable(SettingActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		if (activity.bikeConnection.getConnectionState() == ConnectionState.Connected) {
			activity.bikeConnection.setNotificationEnabled(ServiceUuids.serviceUuid,
					BikeUuids.configCharacteristic, true);
		}
	}
}
