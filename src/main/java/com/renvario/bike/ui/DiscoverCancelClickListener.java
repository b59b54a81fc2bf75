package com.renvario.bike.ui;

import android.content.DialogInterface;

/**
 * Closes the link and resets errorCount and passwordAsked, so the next connection can prompt for a
 * password again.
 */
class DiscoverCancelClickListener implements DialogInterface.OnClickListener {
    final DiscoverActivity discoverActivity;

    DiscoverCancelClickListener(DiscoverActivity discoverActivity) {
        this.discoverActivity = discoverActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        discoverActivity.bleManager.disconnect();
        discoverActivity.deviceAdapter.notifyDataSetChanged();
        discoverActivity.errorCount = 0;
        discoverActivity.passwordAsked = false;
        dialog.dismiss();
    }
}
