/*
 * States BluetoothCore moves through, from NotInitialized to Connecting, Connected and
 * Disconnected.
 */
package com.renvario.bike.ble;

public enum ConnectionState {
	NotInitialized,
	Initialized,
	Connecting,
	Connected,
	Disconnected
}
