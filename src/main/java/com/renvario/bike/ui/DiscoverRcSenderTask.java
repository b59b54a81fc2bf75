/*
 * Second step of the code exchange started by DiscoverPasswordClickListener: it writes "RC" to the
 * data characteristic and then sets the activity's passwordEnabled flag.
 */
package com.renvario.bike.ui;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ServiceUuids;

class DiscoverRcSenderTask implements Runnable {

    final DiscoverPasswordClickListener passwordTask;

    DiscoverRcSenderTask(DiscoverPasswordClickListener passwordTask) {
        this.passwordTask = passwordTask;
    }

    @Override
    public void run() {
        // RC
        passwordTask.discoverActivity.bleManager.sendString(
                ServiceUuids.serviceUuid,
                BikeUuids.dataCharacteristic, "RC");

        passwordTask.discoverActivity.passwordEnabled = true;
    }
}
