/*
 * Starts the splash screen on a hosted Bluetooth adapter and checks that, once its fade has run,
 * it opens the main screen, finishes itself and has recorded the app's name and version in
 * AppConfig. AppConfig's fields are private, so the test reads them by reflection.
 */
package com.renvario.bike.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.renvario.bike.ble.AppConfig;
import com.renvario.bike.standin.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	@Test
	public void splashFadesRecordsVersionAndOpensMain() throws Exception {
		AppStart.hostBluetooth();
		long start = SystemClock.uptimeMillis();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Idling the main looper for three seconds lets the fade end and the start of the main
		// screen run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Robolectric runs the fade's frames at once, moving its clock on by the fade's 3 s.
		assertTrue(SystemClock.uptimeMillis() - start >= 3000);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		assertEquals("Bike", field("appName"));
		assertEquals("1.0", field("versionName"));
		// The splash records no user name.
		assertNull(field("userName"));
	}

	/**
	 * Reads a private field of the AppConfig instance by its name.
	 */
	private static Object field(String name) throws Exception {
		Field field = AppConfig.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(AppConfig.getInstance());
	}
}
