/*
 * The descriptor that setNotificationEnabled writes to turn notifications on or off.
 */
package com.renvario.bike.ble;

import java.util.UUID;

public class DescriptorUuids {
	public final static UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
