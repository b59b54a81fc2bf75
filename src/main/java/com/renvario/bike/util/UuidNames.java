package com.renvario.bike.util;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ServiceUuids;

/**
 * Readable names for the bike's service and characteristics; any other uuid is named by itself.
 * The uuids come in lower case.
 */
public class UuidNames {
	public static String serviceName(String uuid) {
		return uuid.equals(ServiceUuids.serviceUuid.toString()) ? "Bike service" : uuid;
	}

	public static String characteristicName(String uuid) {
		if (uuid.equals(BikeUuids.dataCharacteristic.toString())) {
			return "Data";
		} else if (uuid.equals(BikeUuids.configCharacteristic.toString())) {
			return "Config";
		}
		return uuid;
	}
}
