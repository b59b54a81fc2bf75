/*
 * Runnable that makes the device list adapter redraw from the current scanned-device list.
 */
package com.renvario.bike.ui;

class DiscoverRefreshTask implements Runnable {

	final DiscoverActivity discoverActivity;

	DiscoverRefreshTask(DiscoverActivity discoverActivity) {
		this.discoverActivity = discoverActivity;

	}

	@Override
	public void run() {
		discoverActivity.deviceAdapter.notifyDataSetChanged();
	}

}
