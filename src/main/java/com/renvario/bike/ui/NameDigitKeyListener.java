/*
 * Limits key input to the ten decimal digits and asks for a numeric keyboard. The decimal flag in
 * the input type does not widen the accepted set, which has no point character.
 */
package com.renvario.bike.ui;

import android.text.InputType;
import android.text.method.NumberKeyListener;

class NameDigitKeyListener extends NumberKeyListener {
	final SettingActivity activity;
	NameDigitKeyListener(SettingActivity activity) {
		this.activity = activity;
	}
	@Override
	protected char[] getAcceptedChars() {
		char[] numberChars = new char["0123456789".length()];
		"0123456789".getChars(0, "0123456789".length(),
				numberChars, 0);
		return numberChars;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL;
	}

}
