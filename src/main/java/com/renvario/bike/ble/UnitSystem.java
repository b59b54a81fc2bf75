/*
 * Distance units. The name is stored under "unit_state", and NotInitialized means none is stored.
 */
package com.renvario.bike.ble;

public enum UnitSystem {
	Km,
	Mi,
	NotInitialized
}
