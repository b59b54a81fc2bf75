/*
 * Checks the input rules of the three screens: the length filters used for codes and names, and
 * the key listeners that keep only digits, or only letters and digits. Each filter is attached to
 * a bare EditText, so no activity is started.
 */
package com.renvario.bike.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannedString;
import android.widget.EditText;

import com.renvario.android.bike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

	@Test
	public void lengthFiltersRejectAnEntryPastItsLimitCountingWideCharsTwice() {
		Context context = RuntimeEnvironment.getApplication();
		EditText password = new EditText(context);
		// The main screen's filter rejects just the added character: "123456" plus "7" stays
		// "123456" and the length tip is toasted.
		MainActivity.applyInputFilter(context, password, 6, R.string.passwd_length_tip);
		password.setText("123456");
		password.append("7");
		assertEquals("123456", password.getText().toString());
		assertEquals(context.getString(R.string.passwd_length_tip), ShadowToast.getTextOfLatestToast());

		EditText pairing = new EditText(context);
		// The pairing and name filters count a wide character as two and drop a whole entry past
		// the limit: "12345é" counts 7 against 6 and "Cruiser78é" 11 against 10, each leaving the
		// field empty.
		DiscoverActivity.limitInputLength(context, pairing, 6, R.string.passwd_length_tip);
		pairing.setText("12345\u00e9");
		assertEquals("", pairing.getText().toString());
		pairing.setText("12345");
		assertEquals("12345", pairing.getText().toString());

		EditText name = new EditText(context);
		SettingActivity.setNameFilter(context, name, 10, R.string.name_length_tip);
		name.setText("Cruiser78\u00e9");
		assertEquals("", name.getText().toString());
		name.setText("Cruiser789");
		assertEquals("Cruiser789", name.getText().toString());
		assertEquals(context.getString(R.string.name_length_tip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lengthFiltersLetAFullFieldBeEditedInPlace() {
		Context context = RuntimeEnvironment.getApplication();
		EditText[] fields = {new EditText(context), new EditText(context), new EditText(context)};
		MainActivity.applyInputFilter(context, fields[0], 6, R.string.passwd_length_tip);
		DiscoverActivity.limitInputLength(context, fields[1], 6, R.string.passwd_length_tip);
		SettingActivity.setNameFilter(context, fields[2], 6, R.string.name_length_tip);
		for (EditText field : fields) {
			field.setText("123456");
			// Replacing two of six characters keeps the count at six, so each filter must let a
			// full field take the edit.
			field.getText().replace(0, 2, "98");
			assertEquals("983456", field.getText().toString());
		}
	}

	@Test
	public void keyListenersKeepOnlyTheirCharacters() {
		InputFilter[] digits = {new MainDigitsKeyListener(null), new DiscoverDigitsKeyListener(null),
				new SettingDigitsKeyListener(null), new SettingNumberKeyListener(null),
				new PasswordDigitKeyListener(null)};
		for (InputFilter filter : digits) {
			assertEquals("1234", kept(filter, "12a.3 4-"));
		}
		// Letters and digits are kept; the space, dot, dash and "é" are dropped.
		assertEquals("Ab12", kept(new AlphanumericKeyListener(null), "A b.1-2\u00e9"));
	}

	/**
	 * An InputFilter returns null to keep the typed text unchanged, so null maps back to the
	 * input; the destination is an empty field with nothing selected.
	 */
	static String kept(InputFilter filter, String typed) {
		CharSequence out = filter.filter(typed, 0, typed.length(), new SpannedString(""), 0, 0);
		return out == null ? typed : out.toString();
	}
}
