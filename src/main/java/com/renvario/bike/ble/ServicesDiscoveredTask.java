/*
 * Forwards a service discovery result to listeners on the UI thread, whether or not discovery
 * succeeded.
 */
package com.renvario.bike.ble;

import android.bluetooth.BluetoothGatt;

class ServicesDiscoveredTask implements Runnable {
	final BluetoothCore core;
	final BluetoothGatt gatt;

	ServicesDiscoveredTask(BluetoothCore core, BluetoothGatt gatt) {
		this.core = core;
		this.gatt = gatt;
	}

	public void run() {
		core.notifyServicesDiscovered(gatt);
	}
}
