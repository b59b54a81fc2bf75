package com.renvario.bike.ui;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.BluetoothCore;
import com.renvario.bike.standin.AppStart;
import com.renvario.bike.standin.StandInBike;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

/** The host and a stand-in bike for each job's test; the app starts as a rider starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	StandInBike bike;
	ActivityController<MainActivity> main;

	@Before
	public void hostWithBike() throws Exception {
		Field instance = BluetoothCore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Animators off, as on a test phone: Robolectric's frames move its clock, so overlapping
		// needle animations would keep the looper busy without end.
		ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
		AppStart.hostBluetooth();
		bike = new StandInBike("0C:1A:10:00:00:01", "Bike01", "123456");
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Bike+", Context.MODE_PRIVATE);
	}

	/** Whether the prefs file on disk, what the next start reads, lists the bike as saved. */
	boolean bikeSavedOnDisk() throws IOException {
		return new String(Files.readAllBytes(RuntimeEnvironment.getApplication()
				.getSharedPreferencesPath("Bike+").toPath())).contains("<string>" + bike.device + "</string>");
	}

	/** The bike as pairing it earlier with this code left it in the preferences. */
	void saveBike(String code) {
		prefs().edit().putStringSet("device_saved", Collections.singleton(bike.device.toString()))
				.putString(bike.device.toString(), code).commit();
	}

	/** A bike paired earlier with this code, then the app started and the bike in range. */
	MainActivity connectSaved(String code) throws Exception {
		saveBike(code);
		main = AppStart.launch();
		bike.advertise();
		AppStart.idle(2000);
		return main.get();
	}

	/** The app started, then the bike list opened from the dashboard and its scan running. */
	ActivityController<DiscoverActivity> openDiscover() throws Exception {
		main = AppStart.launch();
		ActivityController<DiscoverActivity> discover = open(main, R.id.top_bar_switch, DiscoverActivity.class);
		AppStart.idle(500);
		return discover;
	}

	/** Taps the view and opens the activity it starts over the one below, as the system would. */
	static <T extends Activity> ActivityController<T> open(ActivityController<?> below, int viewId, Class<T> type) {
		below.get().findViewById(viewId).performClick();
		ActivityController<T> opened = Robolectric.buildActivity(type,
				shadowOf(below.get()).getNextStartedActivity());
		below.pause();
		opened.setup();
		below.stop();
		AppStart.idle(100);
		return opened;
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int icon(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Types into the latest dialog's field and presses one of its buttons. */
	static void enter(String text, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		AppStart.idle(1000);
	}

	/** The last command the bike received. */
	String last() {
		return bike.received.get(bike.received.size() - 1);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
