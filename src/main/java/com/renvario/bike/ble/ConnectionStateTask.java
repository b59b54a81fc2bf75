/*
 * Reports a link change on the UI thread. Only STATE_CONNECTED counts as connected, so every other
 * state reaches listeners as onDisconnected.
 */
package com.renvario.bike.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

class ConnectionStateTask implements Runnable {
	final BluetoothCore core;
	final int state;
	final BluetoothGatt gatt;


	ConnectionStateTask(BluetoothCore core, int state, BluetoothGatt gatt) {
		this.core = core;
		this.state = state;
		this.gatt = gatt;
	}

	public void run() {
		core.notifyConnectionChanged(state == BluetoothProfile.STATE_CONNECTED, gatt, gatt.getDevice());
	}
}
