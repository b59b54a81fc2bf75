/*
 * Runs the dashboard against the bike from AppCase: reconnecting a saved bike, showing its frames,
 * sending ride controls, asking again for a wrong saved code, recovering a lost link and leaving
 * with two backs. The bike's fields, set before connectSaved or while linked, become the values in
 * the frames it sends, so each test sets the bike first and then lets AppStart.idle move the clock
 * while frames arrive.
 */
package com.renvario.bike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import com.renvario.android.bike.R;
import com.renvario.bike.standin.AppStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

public class MainActivityTest extends AppCase {

	/**
	 * Counts every heartbeat frame the bike has received so far, repeats included.
	 */
	int heartbeats() {
		return Collections.frequency(bike.received, "AA0FFFFFBB");
	}

	@Test
	public void job2_scanFindsSavedBikeConnectsAndSendsItsCode() throws Exception {
		connectSaved("123456");
		// A scan callback stays registered even after the saved bike links.
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertTrue(bike.isLinked());
		assertTrue(bike.received.contains("CODE=123456"));
		assertEquals(string(R.string.toast_conect_success), toast());
	}

	@Test
	public void job2_aPauseWithoutStopStillSendsTheSavedCode() throws Exception {
		saveBike("123456");
		main = AppStart.launch();
		// A pause and resume before the bike advertises must not stop the saved code from being
		// sent.
		main.pause().resume();
		bike.advertise();
		AppStart.idle(2000);
		assertTrue(bike.received.contains("CODE=123456"));
	}

	@Test
	public void job6_heartbeatFramesFillTheDashboard() throws Exception {
		bike.gear = 3;
		bike.lamp = 1;
		bike.started = 1;
		bike.setSpeed(25);
		bike.setTurns(1000, 100000);
		MainActivity activity = connectSaved("123456");
		int before = heartbeats();
		AppStart.idle(5000);
		// Five seconds bring ten more heartbeats, one every 500 ms.
		assertEquals(before + 10, heartbeats());

		// The further ten seconds let the speed and needle settle before they are read; at 25 km/h
		// the needle's rotation is zero within half a degree.
		AppStart.idle(10000);
		assertEquals("100 %", text(activity, R.id.battery_value_per));
		assertEquals(R.mipmap.main_battery_100, icon(activity, R.id.main_bat_view));
		assertEquals(R.mipmap.gears_3, icon(activity, R.id.bt_pull_gears));
		assertEquals(R.mipmap.main_light_on, icon(activity, R.id.bt_lamp));
		assertEquals(R.mipmap.main_boot_on, icon(activity, R.id.bt_start));
		assertEquals(R.mipmap.main_pull_off, icon(activity, R.id.bt_pull_modle));
		assertTrue(activity.findViewById(R.id.bt_lamp).isEnabled());
		assertEquals("25", text(activity, R.id.speed_value));
		assertEquals(0f, activity.findViewById(R.id.dashboar_pin).getRotation(), 0.5f);
		assertEquals("1.60", text(activity, R.id.dashboard_realtime_mileage_text));
		assertEquals("159.6", text(activity, R.id.dashboard_total_mileage_text));

		// Once the bike reports it is off, the start icon turns off and the lamp button is
		// disabled.
		bike.started = 0;
		AppStart.idle(500);
		assertEquals(R.mipmap.main_boot_off, icon(activity, R.id.bt_start));
		assertFalse(activity.findViewById(R.id.bt_lamp).isEnabled());
	}

	@Test
	public void framesThatArriveTogetherAreEachShown() throws Exception {
		bike.gear = 3;
		bike.setTurns(1000, 100000);
		// The bike answers from a binder thread here, so several frames can reach the app
		// together; the gear and trip distance must each still be shown.
		bike.fromBinderThread = true;
		MainActivity activity = connectSaved("123456");
		AppStart.idle(1000);
		assertEquals(R.mipmap.gears_3, icon(activity, R.id.bt_pull_gears));
		assertEquals("1.60", text(activity, R.id.dashboard_realtime_mileage_text));
	}

	@Test
	public void job7_rideControlsSendTheBikesNextState() throws Exception {
		bike.gear = 2;
		bike.started = 1;
		MainActivity activity = connectSaved("123456");
		AppStart.idle(500);
		// Each control sends the next state worked out from the bike's last report: at gear 2 the
		// add button sends gear 3, and after the next frame shows 3 the cut button sends 2.
		activity.findViewById(R.id.bt_add).performClick();
		assertEquals("AA3F0003BB", last());
		AppStart.idle(500);
		assertEquals(R.mipmap.gears_3, icon(activity, R.id.bt_pull_gears));
		activity.findViewById(R.id.bt_cut).performClick();
		assertEquals("AA3F0002BB", last());

		// The lamp starts off, so the first tap asks for on; half a second later the bike reports
		// it on and the next tap asks for off. Start and the pull mode toggle the same way from
		// their reported state.
		activity.findViewById(R.id.bt_lamp).performClick();
		assertEquals("AA4F0001BB", last());
		AppStart.idle(500);
		activity.findViewById(R.id.bt_lamp).performClick();
		assertEquals("AA4F0000BB", last());

		activity.findViewById(R.id.bt_start).performClick();
		assertEquals("AA5F0000BB", last());
		AppStart.idle(500);
		activity.findViewById(R.id.bt_start).performClick();
		assertEquals("AA5F0001BB", last());

		activity.findViewById(R.id.bt_pull_modle).performClick();
		assertEquals("AA6F0001BB", last());
		AppStart.idle(500);
		activity.findViewById(R.id.bt_pull_modle).performClick();
		assertEquals("AA6F0000BB", last());
	}

	@Test
	public void gearIsClampedAndStaysWithinZeroToFive() throws Exception {
		// A reported gear of 9 is shown as 5; at 5 the add button sends nothing and cut sends 4,
		// and at gear 0 cut sends nothing.
		bike.gear = 9;
		MainActivity activity = connectSaved("123456");
		AppStart.idle(500);
		assertEquals(R.mipmap.gears_5, icon(activity, R.id.bt_pull_gears));
		int sent = bike.received.size();
		activity.findViewById(R.id.bt_add).performClick();
		assertEquals(sent, bike.received.size());
		activity.findViewById(R.id.bt_cut).performClick();
		assertEquals("AA3F0004BB", last());

		bike.gear = 0;
		AppStart.idle(500);
		sent = bike.received.size();
		activity.findViewById(R.id.bt_cut).performClick();
		assertEquals(sent, bike.received.size());
	}

	@Test
	public void job2_afterAFailedAttemptTheNextScanConnectsTheSavedBike() throws Exception {
		// The first link is refused; stopping and restarting the scan from the bike list then
		// links the saved bike on its next advertisement.
		bike.refuseLink = true;
		connectSaved("123456");
		assertFalse(bike.isLinked());
		bike.refuseLink = false;
		DiscoverActivity list = open(main, R.id.top_bar_switch, DiscoverActivity.class).get();
		AppStart.idle(500);
		list.findViewById(R.id.scan_button).performClick();
		list.findViewById(R.id.scan_button).performClick();
		bike.advertise();
		AppStart.idle(2000);
		assertTrue(bike.isLinked());
	}

	@Test
	public void batteryBandsAndPercentages() throws Exception {
		MainActivity activity = connectSaved("123456");
		// Each voltage is paired with the percentage text and battery icon expected for it; the
		// half second between readings lets the next frame carry the new voltage.
		float[] volts = {40f, 39f, 37f, 36f, 34f, 32f, 30f};
		String[] shown = {"100 %", "93%", "67%", "53%", "30%", "10%", "0%"};
		int[] icons = {R.mipmap.main_battery_100, R.mipmap.main_battery_100, R.mipmap.main_battery_80,
				R.mipmap.main_battery_60, R.mipmap.main_battery_40, R.mipmap.main_battery_20,
				R.mipmap.main_battery_0};
		for (int i = 0; i < volts.length; i++) {
			bike.setVoltage(volts[i]);
			AppStart.idle(500);
			assertEquals(shown[i], text(activity, R.id.battery_value_per));
			assertEquals(icons[i], icon(activity, R.id.main_bat_view));
		}
	}

	@Test
	public void milesShowSpeedDistancesAndTheThirtyDial() throws Exception {
		prefs().edit().putString("unit_state", "Mi").commit();
		bike.setSpeed(25);
		bike.setTurns(1000, 100000);
		MainActivity activity = connectSaved("123456");
		AppStart.idle(10000);
		assertEquals("Mi/h", text(activity, R.id.speed_unit));
		assertEquals(string(R.string.real_time_odometer_mi), text(activity, R.id.real_text));
		assertEquals(R.mipmap.dashboard_30, icon(activity, R.id.speed_0));
		// 25 km/h is 15.5 mph; the shown value eases a unit a frame about it.
		int mph = Integer.parseInt(text(activity, R.id.speed_value));
		assertTrue(mph == 15 || mph == 16);
		// In miles the trip and total read 0.99 and 99.2, the kilometre readings 1.60 and 159.6
		// scaled by about 0.621.
		assertEquals("0.99", text(activity, R.id.dashboard_realtime_mileage_text));
		assertEquals("99.2", text(activity, R.id.dashboard_total_mileage_text));
	}

	@Test
	public void job5_wrongSavedCodeAsksAgainAndTheLastTryForgetsTheBike() throws Exception {
		// The saved code 000000 does not match the bike's 123456, so the dashboard asks for the
		// code; only the third wrong entry forgets the bike, in the preferences and in the file on
		// disk.
		connectSaved("000000");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		enter("111111", DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.error_passwd), toast());
		enter("222222", DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.error_passwd), toast());
		assertTrue(bike.isLinked());
		enter("333333", DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.label_warning_disconnected_error_pswd), toast());
		assertFalse(prefs().getStringSet("device_saved", null).contains(bike.device.toString()));
		assertFalse(bikeSavedOnDisk());
		assertFalse(bike.isLinked());
	}

	@Test
	public void job5_emptyEntryOrCancelDropsTheLinkAndReconnects() throws Exception {
		connectSaved("000000");
		// An empty entry closes the first GATT link and opens a second, so the bike is linked
		// again; Cancel after that opens a third.
		enter(" ", DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.empty_passwd), toast());
		assertEquals(2, shadowOf(bike.device).getBluetoothGatts().size());
		assertFalse(shadowOf(shadowOf(bike.device).getBluetoothGatts().get(0)).isConnected());
		assertTrue(shadowOf(shadowOf(bike.device).getBluetoothGatts().get(0)).isClosed());
		assertTrue(bike.isLinked());

		AppStart.idle(2000);
		enter("", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, shadowOf(bike.device).getBluetoothGatts().size());
		assertTrue(bike.isLinked());
	}

	@Test
	public void job17_lostLinkResetsTheDashboardAndReconnectsAfterTwoMinutes() throws Exception {
		bike.gear = 2;
		bike.setSpeed(20);
		MainActivity activity = connectSaved("123456");
		AppStart.idle(5000);
		// A dropped link zeroes the speed, battery, total distance and gear at once and restarts
		// the scan.
		bike.dropLink();
		AppStart.idle(100);
		assertEquals("0", text(activity, R.id.speed_value));
		assertEquals("0%", text(activity, R.id.battery_value_per));
		assertEquals("0.0", text(activity, R.id.dashboard_total_mileage_text));
		assertEquals(R.mipmap.gears_0, icon(activity, R.id.bt_pull_gears));
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		// No relink comes within 110.1 s of the drop; by 122.1 s the bike is linked again, in line
		// with the two-minute wait.
		AppStart.idle(110000);
		assertFalse(bike.isLinked());
		AppStart.idle(12000);
		assertTrue(bike.isLinked());
	}

	@Test
	public void job18_backTwiceWithinTwoSecondsLeaves() throws Exception {
		MainActivity activity = connectSaved("123456");
		// The first back only toasts; a back 2.5 s later counts as a new first, and one within 1 s
		// after that finishes the screen.
		activity.onBackPressed();
		assertEquals(string(R.string.toast_exit), toast());
		AppStart.idle(2500);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		AppStart.idle(1000);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
