/*
 * On the UI thread, tells listeners a scan started, keeps the connected device listed, then starts
 * the LE scan.
 */
package com.renvario.bike.ble;

class ScanTask implements Runnable {
	final BluetoothCore core;

	ScanTask(BluetoothCore core) {
		this.core = core;
	}

	public void run() {
		core.notifyScanStarted();
		if (core.connectedDevice != null) {
			core.scannedDevices.add(core.connectedDevice);
		}
		core.bluetoothAdapter.startLeScan(core);
	}
}
