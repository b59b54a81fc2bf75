package com.renvario.bike.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.renvario.bike.util.HexUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

class CharacteristicChangedTask implements Runnable {
	final BluetoothCore core;
	final BluetoothGattCharacteristic characteristic;
	final int status;
	final byte[] received;

	CharacteristicChangedTask(BluetoothCore core, BluetoothGattCharacteristic characteristic, int status) {
		this.core = core;
		this.characteristic = characteristic;
		this.status = status;
		this.received = characteristic.getValue();
	}

	/**
	 * status 1 means a notification, 0 a read. The value is the one the characteristic held when
	 * the task was made. Runs on the UI thread, so the timestamp is taken when the task runs, not
	 * when the value arrived.
	 */
	public void run() {
		String rcvdDataHex = HexUtils.bytesToHex(received);

		Log.v("BluetoothCore --- ", "uuid[" + characteristic.getUuid() + "] data-> " + HexUtils.bytesToHex(received));

		// Local time zone, with milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
		String currentDateandTime = sdf.format(new Date());

		core.notifyDataReceived(core.gatt, characteristic, rcvdDataHex, 0, received, currentDateandTime, status);
	}
}
