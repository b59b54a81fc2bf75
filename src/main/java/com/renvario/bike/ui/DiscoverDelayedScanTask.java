/*
 * Runnable that calls DiscoverActivity.startScan when the handler it was posted to runs it.
 */
package com.renvario.bike.ui;

class DiscoverDelayedScanTask implements Runnable {

	final DiscoverActivity discoverActivity;

	DiscoverDelayedScanTask(DiscoverActivity discoverActivity) {
		this.discoverActivity = discoverActivity;

	}

	@Override
	public void run() {
		discoverActivity.startScan();
	}

}
