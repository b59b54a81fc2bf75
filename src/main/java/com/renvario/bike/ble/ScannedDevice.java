/*
 * One scan result with its rssi, record, alias and connected flag. Equality and lookups go by
 * device address, so entries with different rssi or alias still match. BluetoothCore uses this for
 * its contains check, its indexOf probe and its connected-state updates.
 */
package com.renvario.bike.ble;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {
	private BluetoothDevice device;
	private Integer rssi;
	private byte[] scanRecord;
	private boolean connected;
	private String alias;

	public ScannedDevice() {
		super();
	}

	public ScannedDevice(BluetoothDevice device, Integer rssi, byte[] scanRecord) {
		super();
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;

	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}

	public String getAlias() {
		return alias;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares only addresses, so the indexOf probe in connect() and the contains check in
		// onLeScan find existing entries.
		if (this == obj) return true;
		else if (!(obj instanceof ScannedDevice)) return false;
		else return this.device.getAddress().equals(((ScannedDevice) obj).device.getAddress());
	}

	@Override
	public int hashCode() {
		return this.device.hashCode();
	}


}
