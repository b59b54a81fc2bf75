/*
 * Restricts a MainActivity field to the digits 0 to 9 and reports a number input type with the
 * decimal flag; the accepted-character array is rebuilt on each call.
 */
package com.renvario.bike.ui;

import android.text.InputType;
import android.text.method.NumberKeyListener;

class MainDigitsKeyListener extends NumberKeyListener {

	final MainActivity mainActivity;
	MainDigitsKeyListener(MainActivity activity) {
		this.mainActivity = activity;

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
