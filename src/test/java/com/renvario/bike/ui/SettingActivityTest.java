/*
 * Drives the settings screen and the ride-time, error and version screens it opens, with the bike
 * linked through the dashboard. openSettings connects the saved bike and opens settings from the
 * dashboard; the tests then work the speed bar, the wheel, rename and password dialogs, and check
 * the frames the bike received, the preferences and what each screen shows. The last two tests
 * check that closed screens take no more updates and that a lost link brings up a dialog whose OK
 * writes to the bike.
 */
package com.renvario.bike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.renvario.android.bike.R;
import com.renvario.bike.standin.AppStart;
import com.renvario.bike.util.HexUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class SettingActivityTest extends AppCase {
	ActivityController<SettingActivity> settings;

	/**
	 * The half second lets the bike's first frames reach the newly opened screen before the tests
	 * read it.
	 */
	SettingActivity openSettings() throws Exception {
		connectSaved("123456");
		settings = open(main, R.id.top_bar_set, SettingActivity.class);
		AppStart.idle(500);
		return settings.get();
	}

	static void releaseSeekBar(SettingActivity activity, int progress) {
		SeekBar seek = activity.findViewById(R.id.seekBar_maxSpeed);
		seek.setProgress(progress);
		// setProgress alone is not a release, so the listener's stop-tracking call is made
		// directly, as a finger lifting off the bar would make it.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
	}

	static void okWheel() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.idle(100);
	}

	/**
	 * The three fields take the old code, the new code and the new code again, in that order.
	 */
	static void okNewPassword(String old, String code, String again) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.tv_content_p0)).setText(old);
		((EditText) dialog.findViewById(R.id.tv_content_p1)).setText(code);
		((EditText) dialog.findViewById(R.id.tv_content_p2)).setText(again);
		dialog.findViewById(R.id.ble_set_ok).performClick();
	}

	@Test
	public void job8_unitIsSavedAndTheDashboardFollowsIt() throws Exception {
		bike.setTurns(1000, 0);
		SettingActivity activity = openSettings();
		SeekBar seek = activity.findViewById(R.id.seekBar_maxSpeed);
		// Kilometres are the default: the first radio button is checked and the bar reaches 50;
		// choosing the second saves "Mi", caps the bar at 30 and hides its 50 mark.
		assertTrue(((RadioButton) activity.findViewById(R.id.modle_old)).isChecked());
		assertEquals(50, seek.getMax());
		activity.findViewById(R.id.modle_free).performClick();
		assertEquals("Mi", prefs().getString("unit_state", null));
		assertEquals(30, seek.getMax());
		assertEquals(View.GONE, activity.findViewById(R.id.seekbar_50).getVisibility());

		activity.findViewById(R.id.top_bar_switch).performClick();
		assertTrue(activity.isFinishing());
		main.restart().resume();
		AppStart.idle(500);
		assertEquals("Mi/h", text(main.get(), R.id.speed_unit));
		assertEquals(R.mipmap.dashboard_30, icon(main.get(), R.id.speed_0));
		assertEquals(string(R.string.total_odometer_mi), text(main.get(), R.id.toatol_text));
		assertEquals("0.99", text(main.get(), R.id.dashboard_realtime_mileage_text));

		// hostWithBike clears the Bluetooth singleton and hosts a new adapter, so the fresh launch
		// can only take the unit from the saved preferences.
		hostWithBike();
		MainActivity next = AppStart.launch().get();
		assertEquals("Mi/h", text(next, R.id.speed_unit));
	}

	@Test
	public void job9_releasedBarSendsTenthsAndAConfigFrameMovesIt() throws Exception {
		// The bike's 300 tenths show as 30 on the bar; releasing at 25 sends 250 tenths, 0xFA
		// written as 00FA, which the bike takes and the preferences keep as 25.
		bike.maxSpeedTenths = 300;
		SettingActivity activity = openSettings();
		assertEquals(30, ((SeekBar) activity.findViewById(R.id.seekBar_maxSpeed)).getProgress());
		releaseSeekBar(activity, 25);
		assertEquals("AA1F00FABB", last());
		assertEquals(250, bike.maxSpeedTenths);
		assertEquals(25, prefs().getInt("max_speed", 0));
	}

	@Test
	public void maxSpeedIsAtLeastSixAndTakesThreeHexDigits() throws Exception {
		SettingActivity activity = openSettings();
		releaseSeekBar(activity, 2);
		// Below six the value is raised: 2 becomes 6 and sends 60, 0x3C; 26 sends 260, 0x104, and
		// 50 sends 500, 0x1F4, so values past 255 must keep their third hex digit.
		assertEquals("AA1F003CBB", last());
		assertEquals(6, prefs().getInt("max_speed", 0));
		releaseSeekBar(activity, 26);
		assertEquals("AA1F0104BB", last());
		releaseSeekBar(activity, 50);
		assertEquals("AA1F01F4BB", last());
		assertEquals(500, bike.maxSpeedTenths);
	}

	@Test
	public void job10_chosenWheelSizeIsSentAndSaved() throws Exception {
		SettingActivity activity = openSettings();
		activity.findViewById(R.id.setting_wheel).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The tenth item, index 9, is the 24-inch wheel, sent as 0x18 and kept by both the bike
		// and the preferences.
		shadowOf(dialog).clickOnItem(9);
		okWheel();
		assertTrue(bike.received.contains("AA2F0018BB"));
		assertEquals(24, bike.diameter);
		assertEquals(24, prefs().getInt("diameter_state", 0));

		bike.dropLink();
		AppStart.idle(100);
		// Without a link the wheel row only toasts the disconnected warning.
		activity.findViewById(R.id.setting_wheel).performClick();
		assertEquals(string(R.string.label_warning_disconnected), toast());
	}

	@Test
	public void wheelIndexFollowsTheBikesClampedDiameterUnlessChosen() throws Exception {
		bike.diameter = 10;
		SettingActivity activity = openSettings();
		activity.findViewById(R.id.setting_wheel).performClick();
		// With no row chosen the dialog starts on the bike's own diameter: 10 sends 0x0A, while 40
		// is clamped and sends 0x1C, that is 28.
		okWheel();
		assertTrue(bike.received.contains("AA2F000ABB"));

		bike.diameter = 40;
		// A new settings screen is opened so the bike's new diameter of 40 is read afresh.
		activity.findViewById(R.id.top_bar_switch).performClick();
		settings = open(main, R.id.top_bar_set, SettingActivity.class);
		AppStart.idle(500);
		settings.get().findViewById(R.id.setting_wheel).performClick();
		okWheel();
		assertTrue(bike.received.contains("AA2F001CBB"));
	}

	@Test
	public void job11_renameSendsTheNameAndRefusesAnEmptyOne() throws Exception {
		SettingActivity activity = openSettings();
		activity.findViewById(R.id.set_tableRow1).performClick();
		// The name goes out behind "SN+" and the bike renames its device; a name of spaces is
		// refused with a toast, and without a link the row only warns.
		enter("Cruiser7", DialogInterface.BUTTON_POSITIVE);
		assertTrue(bike.received.contains("SN+Cruiser7"));
		assertEquals("Cruiser7", bike.device.getName());

		activity.findViewById(R.id.set_tableRow1).performClick();
		enter(" ", DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.empty_name), toast());

		bike.dropLink();
		AppStart.idle(100);
		activity.findViewById(R.id.set_tableRow1).performClick();
		assertEquals(string(R.string.label_warning_disconnected), toast());
	}

	@Test
	public void job12_passwordChangeChecksTheOldCodeAndSendsTheNew() throws Exception {
		SettingActivity activity = openSettings();
		// Opening the password dialog first sends "RC"; a matching old code then sends the new one
		// behind "SC+" and closes the dialog.
		activity.findViewById(R.id.set_tableRow10).performClick();
		assertEquals("RC", last());
		AppStart.idle(100);
		okNewPassword("123456", "654321", "654321");
		assertEquals("SC+654321", last());
		assertEquals("654321", bike.password);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void passwordChangeRulesEachShowTheirToast() throws Exception {
		SettingActivity activity = openSettings();
		activity.findViewById(R.id.set_tableRow10).performClick();
		AppStart.idle(100);
		// Two-entry rows give the same text as new code and repeat, since the repeat is the row's
		// last entry; each rule keeps the dialog open, while a wrong old code closes it with
		// nothing sent after "RC".
		String[][] entries = {{"", "", ""}, {"12345", "12345"}, {"1234567", "1234567"}, {"654321", "654320"}};
		int[] toasts = {R.string.validation_error_password_empty, R.string.validation_error_password_too_short,
				R.string.validation_error_password_too_long, R.string.validation_error_password_not_match};
		for (int i = 0; i < toasts.length; i++) {
			okNewPassword("123456", entries[i][0], entries[i][entries[i].length - 1]);
			assertEquals(string(toasts[i]), toast());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		okNewPassword("111111", "654321", "654321");
		assertEquals(string(R.string.validation_error_password_not_pare), toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("RC", last());
	}

	@Test
	public void job13_statusFrameShowsTheBatteryVoltage() throws Exception {
		// 41.5 V is shown as "41V", without its fraction.
		bike.setVoltage(41.5f);
		SettingActivity activity = openSettings();
		assertEquals("41V", text(activity, R.id.battery_value));
	}

	@Test
	public void job14_rideTimesOfTheConfigFrameAreShown() throws Exception {
		bike.setRuntimes(12, 3456);
		openSettings();
		// The config frame's 12 and 3456 minutes fill the ride-time screen, and its back button
		// finishes it.
		RuntimeActivity runtime = open(settings, R.id.set_tableRow3, RuntimeActivity.class).get();
		assertEquals("12min", text(runtime, R.id.current_runtime_value));
		assertEquals("3456min", text(runtime, R.id.total_runtime_value));
		runtime.findViewById(R.id.top_bar_switch).performClick();
		assertTrue(runtime.isFinishing());
	}

	@Test
	public void job15_errorScreenAsksForTheStatusAndShowsItsErrorByte() throws Exception {
		bike.setErrorCode(7);
		openSettings();
		int before = bike.received.size();
		ErrorActivity error = open(settings, R.id.set_tableRow9, ErrorActivity.class).get();
		// Opening the error screen sends the status request as the very next frame; the bike's
		// error 7 is then shown.
		assertEquals("AA0FFFFFBB", bike.received.get(before));
		assertEquals("7", text(error, R.id.error_core));
		error.findViewById(R.id.top_bar_switch).performClick();
		assertTrue(error.isFinishing());
	}

	@Test
	public void job16_versionsAreShownAsDigitDotDigit() throws Exception {
		// Firmware 0x05 shows as 0.5, one shown digit per hex digit; the software version shows as
		// 2.1.
		bike.firmware = 0x05;
		openSettings();
		VersionActivity version = open(settings, R.id.set_version, VersionActivity.class).get();
		assertEquals("2.1", text(version, R.id.set_detai_software));
		assertEquals("0.5", text(version, R.id.set_detai_firmware));
		version.findViewById(R.id.top_bar_switch).performClick();
		assertTrue(version.isFinishing());
	}

	@Test
	public void job18_closedScreensHearNoMoreOfTheBike() throws Exception {
		bike.setErrorCode(7);
		openSettings();
		ActivityController<ErrorActivity> error = open(settings, R.id.set_tableRow9, ErrorActivity.class);
		error.get().findViewById(R.id.top_bar_switch).performClick();
		error.pause().stop().destroy();
		ActivityController<VersionActivity> version = open(settings, R.id.set_version, VersionActivity.class);
		version.get().findViewById(R.id.top_bar_switch).performClick();
		version.pause().stop().destroy();
		settings.get().findViewById(R.id.top_bar_switch).performClick();
		settings.pause().stop().destroy();
		// With every screen above the dashboard destroyed, a new error 9 and software 0x22 must
		// leave the closed error screen empty and the version screen at 2.1, and a lost link must
		// open no dialog.
		main.restart().resume();
		bike.setErrorCode(9);
		bike.software = 0x22;
		AppStart.idle(1000);
		assertEquals("", text(error.get(), R.id.error_core));
		assertEquals("2.1", text(version.get(), R.id.set_detai_software));
		bike.dropLink();
		AppStart.idle(100);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void job17_lostLinkShowsTheDialogWhoseOkSendsTheCommand() throws Exception {
		openSettings();
		bike.dropLink();
		AppStart.idle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The OK button writes its command to the newest GATT link and closes the dialog.
		dialog.findViewById(R.id.blt_set_ok_fix).performClick();
		List<BluetoothGatt> gatts = shadowOf(bike.device).getBluetoothGatts();
		assertEquals("A55A05B401BAAA", HexUtils.bytesToHex(shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes()));
		assertFalse(dialog.isShowing());
	}
}
