/*
 * Passes one scan result's rssi and record to listeners' onDeviceData on the UI thread;
 * onDeviceFound is sent separately by ConnectTask.
 */
package com.renvario.bike.ble;

import android.bluetooth.BluetoothDevice;

class DeviceFoundTask implements Runnable {
	final BluetoothCore core;
	final BluetoothDevice device;
	final int rssi;
	final byte[] scanRecord;

	DeviceFoundTask(BluetoothCore core, BluetoothDevice device, int rssi, byte[] scanRecord) {
		this.core = core;
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
	}

	public void run() {
		core.notifyDeviceData(device, rssi, scanRecord);
	}
}
