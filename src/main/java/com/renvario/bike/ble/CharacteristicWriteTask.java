/*
 * Carries a write result to the UI thread. It reports success only for GATT_SUCCESS, and it takes
 * gatt and device from core.gatt when it runs, not from the callback's own gatt.
 */
package com.renvario.bike.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicWriteTask implements Runnable {
	final BluetoothCore core;
	final int state;
	final BluetoothGattCharacteristic characteristic;
	final String description;

	CharacteristicWriteTask(BluetoothCore core, int state, BluetoothGattCharacteristic characteristic, String description) {
		this.core = core;
		this.state = state;
		this.characteristic = characteristic;
		this.description = description;
	}

	public void run() {
		core.notifyCharacteristicWritten(state == BluetoothGatt.GATT_SUCCESS,
				core.gatt,
				core.gatt.getDevice(),
				characteristic.getService(),
				characteristic,
				description);
	}
}
