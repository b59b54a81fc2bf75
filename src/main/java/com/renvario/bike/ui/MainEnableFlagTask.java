/*
 * Runnable that sets MainActivity.unusedFlag to true when run and changes nothing else.
 */
package com.renvario.bike.ui;

class MainEnableFlagTask implements Runnable {

    final MainActivity mainActivity;

    MainEnableFlagTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        mainActivity.unusedFlag = true;
    }
}
