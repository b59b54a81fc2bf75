/*
 * Drives the bike list screen against the bike from AppCase: listing the bikes that advertise,
 * stopping and restarting the scan, pairing with a code, refusing wrong or empty codes, and
 * closing the screen. Most tests reach the pairing dialog through pairingDialog, which opens the
 * list from the dashboard, lets the bike advertise and taps its row. They then answer the dialog
 * through enter and read the list rows, toasts, preferences, the frames the bike received and
 * whether it is still linked.
 */
package com.renvario.bike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.renvario.android.bike.R;
import com.renvario.bike.standin.AppStart;
import com.renvario.bike.standin.StandInBike;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;

public class DiscoverActivityTest extends AppCase {
	/**
	 * Set by pairingDialog and by the last test so they can pause, resume or destroy the screen;
	 * tests that only call openDiscover leave it unset.
	 */
	ActivityController<DiscoverActivity> discover;

	static ListView list(DiscoverActivity activity) {
		ListView list = activity.findViewById(R.id.listView);
		// Robolectric does not lay out the list by itself, so the rows are built here before
		// getCount or getChildAt can see them.
		shadowOf(list).populateItems();
		return list;
	}

	static String row(DiscoverActivity activity, int position, int id) {
		return text(list(activity).getChildAt(position), id);
	}

	/**
	 * The scan counts as running while the default adapter's shadow holds at least one LE scan
	 * callback.
	 */
	static boolean scanning() {
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	DiscoverActivity pairingDialog() throws Exception {
		discover = openDiscover();
		DiscoverActivity activity = discover.get();
		bike.advertise();
		// The half second lets the advertisement reach the list before the first row is tapped;
		// the two seconds in tapFirstRow give the link time to form before the dialog is answered.
		AppStart.idle(500);
		tapFirstRow(activity);
		return activity;
	}

	static void tapFirstRow(DiscoverActivity activity) {
		shadowOf(list(activity)).performItemClick(0);
		AppStart.idle(2000);
	}

	@Test
	public void job3_eachBikeListedOnceByAliasNameOrUnknown() throws Exception {
		prefs().edit().putString("Alias-Bike02", "Commuter").commit();
		StandInBike aliased = new StandInBike("0C:1A:10:00:00:02", "Bike02", "111111");
		StandInBike unnamed = new StandInBike("0C:1A:10:00:00:03", "", "222222");
		DiscoverActivity activity = openDiscover().get();
		assertEquals(string(R.string.label_common_scanning), text(activity, R.id.scan_button));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_progress_indicator).getVisibility());
		// Five advertisements from three bikes, two of them repeated, must still give three rows
		// in first-seen order; the aliased bike shows the name stored under "Alias-" plus its
		// advertised name, and the nameless one the unknown-device text.
		for (StandInBike each : new StandInBike[] {bike, aliased, unnamed, bike, aliased}) {
			each.advertise();
		}
		AppStart.idle(500);
		assertEquals(3, list(activity).getCount());
		assertEquals("Bike01", row(activity, 0, R.id.device_name));
		assertEquals("0C:1A:10:00:00:01", row(activity, 0, R.id.device_address));
		assertEquals("Commuter", row(activity, 1, R.id.device_name));
		assertEquals(string(R.string.unknown_device), row(activity, 2, R.id.device_name));

		// The first tap stops the scan and the second starts it again; with no bike advertising
		// afterwards the list is empty, so a restart drops the rows found before.
		activity.findViewById(R.id.scan_button).performClick();
		assertEquals(string(R.string.label_common_scan), text(activity, R.id.scan_button));
		assertEquals(View.GONE, activity.findViewById(R.id.scan_progress_indicator).getVisibility());
		assertFalse(scanning());
		activity.findViewById(R.id.scan_button).performClick();
		assertEquals(string(R.string.label_common_scanning), text(activity, R.id.scan_button));
		assertTrue(scanning());
		AppStart.idle(500);
		assertEquals(0, list(activity).getCount());
	}

	@Test
	public void job4_pairingSendsHelloAndCodeThenSavesTheBike() throws Exception {
		DiscoverActivity activity = pairingDialog();
		// The hello frame and at least one read reach the bike before any code is typed; the code
		// frame and "RC" follow only after the dialog's OK.
		assertTrue(bike.received.contains("A55A05D001D6AA"));
		assertTrue(bike.reads > 0);
		enter("123456", DialogInterface.BUTTON_POSITIVE);
		assertTrue(bike.received.contains("CODE=123456"));
		assertTrue(bike.received.contains("RC"));
		assertEquals(string(R.string.toast_conect_success), toast());
		assertTrue(prefs().getStringSet("device_saved", null).contains(bike.device.toString()));
		assertEquals("123456", prefs().getString(bike.device.toString(), null));
		// The check mark on the first row marks the bike as paired.
		assertEquals(View.VISIBLE, list(activity).getChildAt(0).findViewById(R.id.img_check).getVisibility());
	}

	@Test
	public void job4_aPauseWithoutStopStillTakesTheBikesAnswer() throws Exception {
		pairingDialog();
		// A pause and resume with no stop in between must leave the screen listening, so the code
		// sent afterwards is still answered and saved.
		discover.pause().resume();
		enter("123456", DialogInterface.BUTTON_POSITIVE);
		assertEquals("123456", prefs().getString(bike.device.toString(), null));
	}

	@Test
	public void job4_aForgottenBikePairedAgainIsSavedForTheNextStart() throws Exception {
		// The code is still stored but the saved set is empty, as after forgetting the bike; the
		// check reads the file on disk, so pairing again has to put the bike back into the set
		// written there.
		prefs().edit().putStringSet("device_saved", new HashSet<>()).putString(bike.device.toString(), "123456").commit();
		pairingDialog();
		enter("123456", DialogInterface.BUTTON_POSITIVE);
		assertTrue(bikeSavedOnDisk());
	}

	@Test
	public void job5_threeWrongPasswordsForgetTheBikeAndCloseTheLink() throws Exception {
		pairingDialog();
		// The first two wrong codes each toast and leave the dialog up with the link open; only
		// the third forgets the bike and drops the link.
		enter("111111", DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.error_passwd), toast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		enter("222222", DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.error_passwd), toast());
		assertTrue(bike.isLinked());
		enter("333333", DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.label_warning_disconnected_error_pswd), toast());
		assertFalse(prefs().getStringSet("device_saved", null).contains(bike.device.toString()));
		assertFalse(bike.isLinked());
	}

	@Test
	public void job5_emptyPasswordOrCancelDropsTheLink() throws Exception {
		DiscoverActivity activity = pairingDialog();
		// Spaces alone count as empty and drop the link; tapping the row again relinks so Cancel
		// can be tried, which also drops it and clears the row's check mark.
		enter("  ", DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.empty_passwd), toast());
		assertFalse(bike.isLinked());

		tapFirstRow(activity);
		assertTrue(bike.isLinked());
		enter("", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(bike.isLinked());
		assertEquals(View.GONE, list(activity).getChildAt(0).findViewById(R.id.img_check).getVisibility());
	}

	@Test
	public void job18_backStopsTheScanAndCloses() throws Exception {
		ActivityController<DiscoverActivity> discover = openDiscover();
		assertTrue(scanning());
		discover.get().findViewById(R.id.top_bar_back_button).performClick();
		assertFalse(scanning());
		assertTrue(discover.get().isFinishing());
	}

	@Test
	public void job18_aClosedBikeListHearsNoMoreOfTheLink() throws Exception {
		// The dashboard links the bike first; after the list is closed and destroyed, the bike
		// drops and relinks but must not receive the list's hello frame.
		connectSaved("123456");
		discover = open(main, R.id.top_bar_switch, DiscoverActivity.class);
		discover.get().onBackPressed();
		discover.pause().stop().destroy();
		main.restart().resume();
		bike.dropLink();
		AppStart.idle(100);
		bike.advertise();
		AppStart.idle(2000);
		assertTrue(bike.isLinked());
		assertFalse(bike.received.contains("A55A05D001D6AA"));
	}
}
