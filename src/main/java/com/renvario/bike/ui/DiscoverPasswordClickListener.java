/*
 * Handles a click in DiscoverActivity's pass-code dialog. It stores the trimmed input as
 * pendingPassword and sets retryAllowed. A non-empty code is written to the data characteristic as
 * "CODE=" plus the code, and DiscoverRcSenderTask follows 500 ms later to send "RC" and set
 * passwordEnabled. An empty code closes the link and redraws the list instead.
 */
package com.renvario.bike.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.ServiceUuids;

class DiscoverPasswordClickListener implements DialogInterface.OnClickListener {
    final DiscoverActivity discoverActivity;
    final EditText passwordInput;

    DiscoverPasswordClickListener(DiscoverActivity discoverActivity,
            EditText passwordInput) {
        this.discoverActivity = discoverActivity;
        this.passwordInput = passwordInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // retryAllowed is set before the input is checked, so it ends up true on both the empty
        // path and the send path.
        discoverActivity.retryAllowed = true;

        discoverActivity.pendingPassword = passwordInput.getText()
                .toString().trim();

        // Whitespace-only input counts as empty: the link closes and passwordAsked clears so the
        // dialog can show again.
        if (discoverActivity.pendingPassword.isEmpty()) {
            discoverActivity.passwordAsked = false;
            Toast.makeText(
                    discoverActivity.getApplicationContext(),
                    R.string.empty_passwd, Toast.LENGTH_LONG).show();
            discoverActivity.bleManager.disconnect();
            discoverActivity.deviceAdapter.notifyDataSetChanged();
        } else {
            discoverActivity.bleManager
                    .sendString(ServiceUuids.serviceUuid,
                            BikeUuids.dataCharacteristic,
                            "CODE="
                                    + discoverActivity.pendingPassword);

            // The RC step is posted to the activity's handler 500 ms after the CODE write, so the
            // two are not sent back to back.
            discoverActivity.handler.postDelayed(new DiscoverRcSenderTask(this),
                    500);
        }
    }
}
