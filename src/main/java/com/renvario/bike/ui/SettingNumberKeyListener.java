/*
 * Restricts typed input in a SettingActivity field to the ten digits and reports the number input
 * type with the decimal flag; the array of accepted characters is rebuilt every time it is
 * requested.
 */
package com.renvario.bike.ui;

import android.text.InputType;
import android.text.method.NumberKeyListener;

class SettingNumberKeyListener extends NumberKeyListener {

	final SettingActivity settingActivity;

	SettingNumberKeyListener(SettingActivity settingActivity) {
		this.settingActivity = settingActivity;

	}

	@Override
	protected char[] getAcceptedChars() {

		char[] numberChars = new char["0123456789".length()];
		"0123456789".getChars(0, "0123456789".length(), numberChars, 0);
		return numberChars;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
	}

}
