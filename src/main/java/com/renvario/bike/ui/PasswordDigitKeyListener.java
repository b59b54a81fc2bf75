/*
 * Key listener set on the repeat-password field of the password dialog. It accepts only the digits
 * 0 to 9 and asks the keyboard for numeric input.
 */
package com.renvario.bike.ui;

import android.text.InputType;
import android.text.method.NumberKeyListener;

class PasswordDigitKeyListener extends NumberKeyListener {
	final SettingActivity activity;
	PasswordDigitKeyListener(SettingActivity activity) {
    	this.activity = activity;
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
