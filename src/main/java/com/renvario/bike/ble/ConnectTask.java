package com.renvario.bike.ble;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;

class ConnectTask implements Runnable {
	final BluetoothCore core;
	final BluetoothDevice device;

	ConnectTask(BluetoothCore core, BluetoothDevice device) {
		this.core = core;
		this.device = device;
	}

	/**
	 * Connects to the first scanned device whose string form is in the saved set. j is its index
	 * for connectToDevice. The loop walks a copy, since scan results are added from another thread.
	 */
	public void run() {
		core.notifyDeviceFound(device);
		int j = 0;
		for (ScannedDevice sDevice : new ArrayList<ScannedDevice>(core.scannedDevices)) {
			if (core.savedDevices.contains(sDevice.getDevice().toString())) {
				core.notifyDeviceFound(device);
				core.connectionState = ConnectionState.Connecting;
				core.connectToDevice(j);
				Log.e("connect j","" + j);
				break;
			}
			j++;
		}
	}
}
