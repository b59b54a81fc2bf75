/*
 * Restricts an EditText's key input to the 26 lowercase letters, 26 uppercase letters and 10
 * digits, while reporting a plain text input type so the soft keyboard offers letters.
 */
package com.renvario.bike.ui;

import android.text.InputType;
import android.text.method.NumberKeyListener;

class AlphanumericKeyListener extends NumberKeyListener {
	final SettingActivity activity;
	AlphanumericKeyListener(SettingActivity activity) {
		this.activity = activity;
	}
	@Override
	protected char[] getAcceptedChars() {
		// A fresh array is built on every call by copying the 62 characters of the literal into
		// it.
		char[] alphanumericChars = new char["abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
				.length()];
		"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".getChars(
				0,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
						.length(), alphanumericChars, 0);
		return alphanumericChars;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_TEXT;
	}

}
