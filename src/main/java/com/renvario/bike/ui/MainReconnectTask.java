/*
 * Calls bikeManager.connect only when the state is not Connected, so on an open link the task has
 * no effect.
 */
package com.renvario.bike.ui;

import com.renvario.bike.ble.ConnectionState;

class MainReconnectTask implements Runnable {
    final MainActivity mainActivity;

    MainReconnectTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        if (mainActivity.bikeManager.getConnectionState() != ConnectionState.Connected) {
            mainActivity.bikeManager.connect();
        }
    }
}
