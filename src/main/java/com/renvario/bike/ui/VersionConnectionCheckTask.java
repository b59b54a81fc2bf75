/*
 * One-shot check for VersionActivity: when bikeConnection reports Connected at run time, it
 * requests a read of the config characteristic; otherwise it does nothing, and it never reposts
 * itself.
 */
package com.renvario.bike.ui;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ConnectionState;
import com.renvario.bike.ble.ServiceUuids;

class VersionConnectionCheckTask implements Runnable {
    final VersionActivity versionActivity;

    VersionConnectionCheckTask(VersionActivity versionActivity) {
        this.versionActivity = versionActivity;
    }

    @Override
    public void run() {
        if (versionActivity.bikeConnection.getConnectionState() == ConnectionState.Connected) {

            versionActivity.bikeConnection.readCharacteristic(
                    ServiceUuids.serviceUuid,
                    BikeUuids.configCharacteristic,
                    true);
        }
    }
}
