/*
 * Runs on DiscoverActivity's handler for a GATT link. If bleManager still reports Connected, it
 * writes a fixed command to the data characteristic and requests a read of the config
 * characteristic. Then, only while the activity is resumed, it either replays the code for a known
 * device or asks the user for one. A device is known when its address string is in savedDevices;
 * its code is read from prefs under that key and sent 200 ms later by DiscoverCodeSenderTask. An
 * unknown device gets the password dialog at most once until passwordAsked is cleared.
 */
package com.renvario.bike.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ConnectionState;
import com.renvario.bike.ble.ServiceUuids;

class DiscoverGattConnectedTask implements Runnable {
    final DiscoverActivity discoverActivity;
    final BluetoothGatt gatt;

    DiscoverGattConnectedTask(DiscoverActivity discoverActivity,
            BluetoothGatt gatt) {
        this.discoverActivity = discoverActivity;
        this.gatt = gatt;
    }

    @SuppressLint("NewApi")
    @Override
    public void run() {
        // The state is checked when the task runs, not when it was posted, so nothing is sent if
        // the link has dropped in between.
        if (discoverActivity.bleManager.getConnectionState() == ConnectionState.Connected) {
            discoverActivity.bleManager.sendData(
                    ServiceUuids.serviceUuid,
                    BikeUuids.dataCharacteristic, "A55A05D001D6AA", true);

            discoverActivity.bleManager.readCharacteristic(
                    ServiceUuids.serviceUuid,
                    BikeUuids.configCharacteristic,
                    true);

            if (discoverActivity.resumed) {
                if (discoverActivity.savedDevices.contains(gatt.getDevice()
                        .toString())) {
                    discoverActivity.savedCode = discoverActivity.prefs
                            .getString(gatt.getDevice().toString(), "");

                    // Posted 200 ms after the command write and the config read have been
                    // requested.
                    discoverActivity.handler.postDelayed(new DiscoverCodeSenderTask(this),
                            200);

                } else if (!discoverActivity.passwordAsked) {
                    // Setting passwordAsked first keeps a second run from opening another password
                    // dialog.
                    discoverActivity.passwordAsked = true;
                    discoverActivity.showPasswordDialog();
                    // errorCount restarts at 0 each time the dialog is opened here.
                    discoverActivity.errorCount = 0;
                }
            }
        }
    }
}
