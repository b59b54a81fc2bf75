/*
 * Runnable that calls the discovery activity's startScan each time it is run.
 */
package com.renvario.bike.ui;

class DiscoverRescanTask implements Runnable {
	final DiscoverActivity activity;
	DiscoverRescanTask(DiscoverActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		activity.startScan();
	}
}
