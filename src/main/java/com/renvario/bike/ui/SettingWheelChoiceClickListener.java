/*
 * Stores the tapped list position as wheelIndex, which DiameterChoiceClickListener later uses to
 * pick both the command and the size to save.
 */
package com.renvario.bike.ui;

import android.content.DialogInterface;
import android.util.Log;

class SettingWheelChoiceClickListener implements DialogInterface.OnClickListener {

	final SettingActivity settingActivity;

	SettingWheelChoiceClickListener(SettingActivity settingActivity) {
		this.settingActivity = settingActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		settingActivity.wheelIndex = which;
		Log.e("orderwhich", settingActivity.wheelIndex + "");
	}

}
