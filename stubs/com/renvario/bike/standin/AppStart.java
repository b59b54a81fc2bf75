/*
 * The start, with Robolectric as the app's host and the stand-in for the bike's BLE controller in
 * range: the host's part only (Bluetooth on, the BLE feature, the launcher intent), then it prints
 * what the screen shows. Run it with: mvn -q test -Dtest=AppStart
 */
package com.renvario.bike.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvario.bike.ble.BluetoothCore;
import com.renvario.bike.ble.ScannedDevice;
import com.renvario.bike.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** Bluetooth on and the BLE feature present, as on the rider's phone. */
	public static void hostBluetooth() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/** Opens the manifest's launcher activity, runs past its fade, and opens what it starts. */
	public static ActivityController<MainActivity> launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		idle(3100);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	/** Lets the main looper run what falls due in the next millis. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The activity's name, then the text of each visible TextView and Button. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			out.append("  ").append(view.getClass().getSimpleName()).append(": ")
					.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	@Test
	public void start() throws Exception {
		hostBluetooth();
		StandInBike bike = new StandInBike("0C:1A:10:00:00:01", "Bike01", "123456");
		MainActivity main = launch().get();
		bike.advertise();
		idle(1000);
		System.out.println(screen(main));
		for (ScannedDevice device : BluetoothCore.getInstance().getScannedDevices()) {
			System.out.println("found by the app's scan: " + device.getDevice().getName() + " "
					+ device.getDevice().getAddress());
		}
	}
}
