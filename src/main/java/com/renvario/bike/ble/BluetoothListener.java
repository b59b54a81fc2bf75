/*
 * Callbacks BluetoothCore delivers through its notify methods, called from tasks posted to the UI
 * thread. A listener receives every event until removeListener is called.
 */
package com.renvario.bike.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public interface BluetoothListener {
	public abstract void onScanStarted();

	public abstract void onDeviceFound(BluetoothDevice device);

	public abstract void onServicesDiscovered(BluetoothGatt gatt);

	public abstract void onConnected(BluetoothGatt gatt, BluetoothDevice device);

	/**
	 * state is 1 for a notification and 0 for a read. CharacteristicChangedTask passes 0 as type
	 * and a formatted timestamp as time.
	 */
	public abstract void onCharacteristicData(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String hexData, int type, byte[] data, String time, int state);

	public abstract void onCharacteristicWritten(boolean success, BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String message);

	public abstract void onDisconnected(BluetoothGatt gatt, BluetoothDevice device);

	public abstract void onDeviceData(BluetoothDevice device, int rssi, byte[] scanRecord);
}
