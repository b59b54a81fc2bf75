/*
 * Holds a single service UUID constant, alongside the characteristic UUIDs in BikeUuids.
 */
package com.renvario.bike.ble;

import java.util.UUID;

public class ServiceUuids {
	public static final UUID serviceUuid = UUID.fromString("24b934a0-3cb6-11e5-ac48-0002a5d5c51b");
}
