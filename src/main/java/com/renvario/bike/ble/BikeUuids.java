/*
 * UUIDs of the data and config characteristics that onServicesDiscovered looks for.
 */
package com.renvario.bike.ble;

import java.util.UUID;

public class BikeUuids {
	public static final UUID dataCharacteristic = UUID.fromString("24b934a1-3cb6-11e5-ac48-0002a5d5c51b");
	public static final UUID configCharacteristic = UUID.fromString("24b934a4-3cb6-11e5-ac48-0002a5d5c51b");
}
