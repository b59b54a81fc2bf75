/*
 * When ErrorActivity's bleManager reports Connected at run time, this requests a read of the
 * config characteristic; in any other state it does nothing and does not repost itself.
 */
package com.renvario.bike.ui;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ConnectionState;
import com.renvario.bike.ble.ServiceUuids;

class ErrorConnectionCheckTask implements Runnable {
    final ErrorActivity errorActivity;

    ErrorConnectionCheckTask(ErrorActivity activity) {
        this.errorActivity = activity;
    }

    @Override
    public void run() {
        if (errorActivity.bleManager.getConnectionState() == ConnectionState.Connected) {
            errorActivity.bleManager.readCharacteristic(
                    ServiceUuids.serviceUuid,
                    BikeUuids.configCharacteristic,
                    true);
        }
    }
}
