package com.renvario.bike.ui;

/**
 * Wraps DiscoverActivity.startScan so it can be posted or delayed as a Runnable.
 */
class DiscoverRunnable implements Runnable {
	final DiscoverActivity activity;
	DiscoverRunnable(DiscoverActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		activity.startScan();
	}
}
