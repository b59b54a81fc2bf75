package com.renvario.bike.ui;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Only stores the chosen row index in wheelIndex; nothing is sent here.
 */
class SettingOrderChoiceClickListener implements DialogInterface.OnClickListener {

	final SettingActivity settingActivity;

	SettingOrderChoiceClickListener(SettingActivity settingActivity) {
		this.settingActivity = settingActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		settingActivity.wheelIndex = which;
		Log.e("orderwhich", settingActivity.wheelIndex + "");
	}

}
