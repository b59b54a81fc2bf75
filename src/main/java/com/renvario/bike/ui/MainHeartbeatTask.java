/*
 * Writes a fixed command to the data characteristic, then posts the same instance back onto
 * MainActivity's handler 500 ms later, so it repeats until that pending post is removed from the
 * handler.
 */
package com.renvario.bike.ui;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ServiceUuids;

class MainHeartbeatTask implements Runnable {
    final MainActivity mainActivity;

    MainHeartbeatTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        // resent every 500 ms
        mainActivity.bikeManager.sendData(
                ServiceUuids.serviceUuid,
                BikeUuids.dataCharacteristic, "AA0FFFFFBB",
                true);
        mainActivity.handler.postDelayed(this,
                500);
    }

}
