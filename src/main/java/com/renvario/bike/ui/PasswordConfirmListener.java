/*
 * Handles the OK button of the password dialog. It checks the old password against the device code
 * the activity last received, then hands the new entry and its repeat to the activity's
 * changePassword.
 */
package com.renvario.bike.ui;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renvario.android.bike.R;

class PasswordConfirmListener implements View.OnClickListener {
	final SettingActivity activity;
	final Dialog dialog;
	PasswordConfirmListener(SettingActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	@Override
	public void onClick(View view) {
		Log.i("EditText", "old password entered");
		String password=((EditText) dialog.findViewById(R.id.tv_content_p0)).getText().toString();
		// deviceCode is null until a CODE= message arrives, so until then every entry counts as
		// wrong.
		if(password.equals(activity.deviceCode)){
			boolean success= activity.changePassword(
					((EditText) dialog.findViewById(R.id.tv_content_p1)).getText().toString(),
					((EditText) dialog.findViewById(R.id.tv_content_p2)).getText().toString()
					);
			// A failed change leaves the dialog open, with changePassword's toast giving the
			// reason.
			if (success){
				dialog.dismiss();
			}

		}else{
			// A wrong old password closes the dialog right after the toast.
			Toast.makeText(activity.getApplicationContext(),
				R.string.validation_error_password_not_pare, Toast.LENGTH_SHORT).show();			
		    dialog.dismiss();
		}
		
	}

}
