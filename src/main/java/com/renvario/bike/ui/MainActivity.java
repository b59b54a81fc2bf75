/*
 * Runs the main dashboard for a Bluetooth bike. It registers itself as a listener on the shared
 * BluetoothCore and decodes notifications from the config characteristic into speed, battery,
 * gear, lamp and mileage views. Button taps become short hex command strings written to the data
 * characteristic. A password handshake shares that characteristic: CODE_OK records the device in
 * preferences, and CODE_NG counts failures that reopen the password dialog and finally drop the
 * device. The frame parser overwrites gear, lampState and pullMode, and onClick reads them to pick
 * the next command, so onStart must run first to create bikeManager.
 */
package com.renvario.bike.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.AppConfig;
import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.BluetoothCore;
import com.renvario.bike.ble.BluetoothListener;
import com.renvario.bike.ble.ConnectionState;
import com.renvario.bike.ble.ScannedDevice;
import com.renvario.bike.ble.ServiceUuids;
import com.renvario.bike.ble.UnitSystem;

import java.util.HashSet;
import java.util.Set;

/**
 * Serves as the click listener for every dashboard button and as the BluetoothListener that
 * BluetoothCore calls back; only the connect, services-discovered, characteristic-data and
 * disconnect callbacks do any work here.
 */
@SuppressLint("ShowToast")
public class MainActivity extends Activity implements View.OnClickListener,
		BluetoothListener {

	/**
	 * Set once in onStart from BluetoothCore.getInstance().init(this); the callbacks and onClick
	 * use it with no null check, so they rely on onStart having run.
	 */
	BluetoothCore bikeManager;
	/**
	 * Created in onCreate; it carries the delayed connect, enable, reconnect and poll tasks.
	 */
	Handler handler;

	/**
	 * Last gear byte from a status frame, clamped to 0..5 so it can index gearIcons; onClick
	 * derives the next gear command from it.
	 */
	private int gear;
	/**
	 * Pull mode byte: 0 shows the off icon and any other value shows the on icon.
	 */
	private int pullMode;
	/**
	 * Combined lamp and power byte: 0 and 16 show the lamp off, while 16 and 17 show power on and
	 * enable the other buttons.
	 */
	private int lampState;
	/**
	 * A non-zero value while pullMode is 1 makes the frame parser send the pull-off command.
	 */
	private int assistState;
	/**
	 * Reference level that every battery threshold is scaled by.
	 */
	private int voltageLevel;
	private ImageView batteryImage;
	private TextView batteryText;
	private int[] batteryIcons;
	private int[] gearIcons;
	/**
	 * Defaults to 20, is replaced from preferences in onStart and by each odometer frame, which
	 * clamps it to 6..28; it scales both speed and mileage.
	 */
	private int wheelDiameter = 20;
	private float realtimeMileage;
	private float totalMileage;
	/**
	 * Limits the success toast to one per connection: cleared on the first CODE_OK and set again
	 * in onDisconnected.
	 */
	private boolean firstConnect = true;
	private int totalRuntime = 0;
	private int statusCode;
	private BluetoothGatt gatt;
	private ScannedDevice connectedDevice;
	/**
	 * Target speed from the latest status frame; it keeps the previous frame's value when the
	 * period field is zero.
	 */
	private float speed;
	/**
	 * Value shown in the text and by the needle; it moves one unit per status frame toward speed,
	 * so the needle eases instead of jumping.
	 */
	private float displayedSpeed;

	/**
	 * Counts each char at or above 0x80 twice and every other char once, so wider characters take
	 * two units; null and empty give 0. Example: "a" followed by one CJK character gives 2 + 1 =
	 * 3.
	 */
	public static int encodedLength(String string) {
		if (string == null || "".equals(string)) {
			return 0;
		}
		return string.length() + countMultiByteChars(string);
	}

	/**
	 * EditText InputFilter
	 * 
	 * @param context
	 * @param editText
	 * @param maxLength
	 * @param messageResId
	 */
	public static void applyInputFilter(Context context, EditText editText,
			int maxLength, int messageResId) {
		// setFilters replaces any filters already on the field, so MainLengthFilter becomes the
		// only filter, with maxLength passed for both of its length arguments.
		editText.setFilters(new InputFilter[] { new MainLengthFilter(maxLength,
				maxLength, context, messageResId) });
	}

	public static int countMultiByteChars(String string) {
		char[] chars = string.toCharArray();
		int count = 0;
		for (int i = 0; i < chars.length; ++i) {
			// Casting to byte keeps the low 8 bits with sign extension, and casting back to char
			// turns a negative byte into 0xFF80..0xFFFF, so only chars 0x00..0x7F come back
			// unchanged. Example: 'é' (0xE9) becomes 0xFFE9 and is counted, 'a' (0x61) is not.
			char c = (char) (byte) chars[i];
			if (c != chars[i]) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Preferences from AppConfig; they hold device_saved, one password per device key,
	 * total_runtime and diameter_state.
	 */
	SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Poll task posted 100 ms after onStart when already connected, and removed in onDestroy.
	 */
	Runnable statusPoller = new MainHeartbeatTask(this);
	boolean passwordEnabled;
	private AlertDialog passwordDialog;
	boolean passwordAsked;
	/**
	 * CODE_NG replies counted so far, capped at 4; the value selects which password step runs.
	 */
	int failCount;
	String password;
	/**
	 * Checked and cleared by the CODE_NG branch for failures 2 to 4, so each of those steps runs
	 * only once per time it is set true.
	 */
	boolean passwordRetry;
	/**
	 * Device keys, taken from device.toString(), that have passed the password check; loaded in
	 * onCreate and written back as a new set on every change.
	 */
	Set<String> savedDevices;
	boolean resumed;
	boolean unusedFlag;

	// asks for the device password while connected
	final void showPasswordDialog() {
		// Dismissing the earlier dialog first keeps at most one password prompt on screen when
		// CODE_NG replies arrive in a row.
		if (passwordDialog != null) {
			passwordDialog.dismiss();
		}
		// Nothing is shown unless the link is connected, so a failure reported after a disconnect
		// leaves no prompt.
		if (bikeManager.getConnectionState() == ConnectionState.Connected) {
			EditText editText = new EditText(MainActivity.this);
			editText.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			editText.setKeyListener(new MainDigitsKeyListener(this));
			// Input goes through the digits key listener and is limited to 6 units, with
			// R.string.passwd_length_tip handed to the length filter.
			applyInputFilter(this, editText, 6, R.string.passwd_length_tip);
			passwordDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.blt_set_repassword)
					.setCancelable(true)
					.setIcon(R.mipmap.dialog_warming)
					.setView(editText)
					.setNegativeButton(android.R.string.cancel,
							new MainCancelClickListener(this))
					.setPositiveButton(android.R.string.ok,
							new MainPasswordClickListener(this, editText))
					.create();
			// Touches outside the dialog cannot close it; the buttons or the back key
			// (setCancelable(true)) can.
			passwordDialog.setCanceledOnTouchOutside(false);
			passwordDialog.show();

		}
	}

	@Override
	public void onScanStarted() {

	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {

	}

	@Override
	public void onDeviceData(BluetoothDevice device, int rssi, byte[] scanRecord) {

	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt) {
		// Work on the discovered services is deferred 1.5 s through MainConnectedTask, which
		// receives this gatt.
		handler.postDelayed(new MainConnectedTask(this, gatt), 1500);

	}

	@Override
	public void onConnected(BluetoothGatt connectedGatt, BluetoothDevice device) {
		// MainEnableFlagTask runs 8 s after the link comes up.
		handler.postDelayed(new MainEnableFlagTask(this), 8000);

	}

	@SuppressLint("NewApi")
	@Override
	public void onCharacteristicData(BluetoothGatt gatt,
			final BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, String hexData,
			int type, byte[] data, String time, int state) {
		// Only the config characteristic is parsed; a payload can be a text reply or a binary
		// frame, and each check below tests it independently.
		if (characteristic.getUuid().equals(
				BikeUuids.configCharacteristic)) {
			final String response = new String(data);
			// CODE_OK marks a passed password check for this device.
			if (response.equals("CODE_OK")) {
				if (firstConnect) {
					Toast.makeText(getApplicationContext(),
							R.string.toast_conect_success, Toast.LENGTH_SHORT)
							.show();
					firstConnect = false;
				}
				// Devices are keyed by device.toString(). All current subscriptions are merged in
				// and saved, not only this device. The set is changed as a copy, since preferences
				// write only a set that differs from the one they hold.
				if (!savedDevices.contains(device.toString())) {
					Log.i("siteno", "" + savedDevices);
					bikeManager.addSubscription(device.toString());
					Log.i("device.tostring", device.toString());
					Log.i(".getDevicesage()", ""
							+ bikeManager.getSubscriptions());
					savedDevices = new HashSet<String>(savedDevices);
					savedDevices.addAll(bikeManager.getSubscriptions());

					prefsEditor = prefs.edit();
					prefsEditor.putStringSet("device_saved", savedDevices);
					prefsEditor.commit();
				}
				// The password held by this activity is saved under the device key, so the device
				// and its password stay paired in preferences.
				if (password != null) {
					prefsEditor = prefs.edit();
					prefsEditor.putString(device.toString(), password);
					prefsEditor.commit();
				}

			} else if (response.equals("CODE_NG")) {
				Log.e("receive", "CODE_NG");
				failCount++;
				// The cap keeps failCount at 4, so further failures after the last step keep
				// landing in the final branch.
				if (failCount > 4) {
					failCount = 4;
				}
				Log.e("", "" + failCount);
				// The first failure only prompts. Failures 2 and 3 prompt again with an error
				// toast. The 4th removes the device from device_saved, disconnects and clears
				// passwordAsked. Example: four NG replies, with passwordRetry set before each of
				// the later three, walk the steps 1 to 4.
				if (failCount == 1) {
					showPasswordDialog();
				} else if (failCount == 2 && passwordRetry) {
					passwordRetry = false;
					showPasswordDialog();
					Toast.makeText(getApplicationContext(),
							R.string.error_passwd, Toast.LENGTH_SHORT).show();
				} else if (failCount == 3 && passwordRetry) {
					passwordRetry = false;
					showPasswordDialog();
					Toast.makeText(getApplicationContext(),
							R.string.error_passwd, Toast.LENGTH_SHORT).show();
				} else if (failCount == 4 && passwordRetry) {

					passwordRetry = false;
					savedDevices = new HashSet<String>(savedDevices);
					savedDevices.remove(device.toString());
					prefsEditor = prefs.edit();
					prefsEditor.putStringSet("device_saved", savedDevices);
					prefsEditor.commit();
					Toast.makeText(getApplicationContext(),
							R.string.label_warning_disconnected_error_pswd,
							Toast.LENGTH_SHORT).show();
					bikeManager.disconnectDevice();
					passwordAsked = false;

				}
			}

			// status frame: 0xAA ... 0xBB, 14 bytes
			if (data.length == 14
					&& ((data[0] & 0xFF) == 170 && (data[13] & 0xFF) == 187)) {

				// Bytes 1 to 5 hold gear, pull mode, lamp/power, assist and voltage level, each
				// read unsigned.
				gear = data[1] & 0xFF;
				pullMode = data[2] & 0xFF;
				lampState = data[3] & 0xFF;
				assistState = data[4] & 0xFF;
				voltageLevel = data[5] & 0xFF;
				// While assist is active with pull mode on, the pull-off command goes out on every
				// such frame.
				if (assistState != 0 && pullMode == 1) {
					bikeManager.sendData(ServiceUuids.serviceUuid,
							BikeUuids.dataCharacteristic, "AA6F0000BB", true);
				}

				float value = 0f;
				byte[] volBytes = new byte[] { data[6], data[7] };
				// Bytes 6..7 form a big-endian unsigned 16-bit value that is then divided by 51.2.
				// Example: 0x0A00 = 2560 gives 50.0.
				int voltage = (volBytes[0] & 0xFF) << 8 | (volBytes[1] & 0xFF);
				value = (float) (voltage / 51.2);
				Log.i("------------", "" + value);
				// Every band scales with voltageLevel, checked from the top down. Example: with
				// level 36 and value 36.0, the value fails 1.0139 × 36 = 36.5 but passes 0.9722 ×
				// 36 = 35.0, so it shows batteryIcons[3] and (36.0 - 35.0) × 40 / 3 + 40 = 53%.
				if (value > 1.0972222222222223 * voltageLevel) {
					batteryImage.setImageResource(batteryIcons[5]);
					batteryText.setText("100 %");
				} else if (value > 1.0555556F * voltageLevel) {
					batteryImage.setImageResource(batteryIcons[5]);
					batteryText.setText(String.format("%.0f%%",
							(value - 0.9722222F * voltageLevel) * 40.0F / 3.0F + 40.0F));

				} else if (value > 1.0138888F * voltageLevel) {
					batteryImage.setImageResource(batteryIcons[4]);
					batteryText.setText(String.format("%.0f%%",
							(value - 0.9722222F * voltageLevel) * 40.0F / 3.0F + 40.0F));

				} else if (value > 0.9722222F * voltageLevel) {
					batteryImage.setImageResource(batteryIcons[3]);
					batteryText.setText(String.format("%.0f%%",
							(value - 0.9722222F * voltageLevel) * 40.0F / 3.0F + 40.0F));

				} else if (value > 0.9166667F * voltageLevel) {
					// The two lower bands use a separate line from 0.8611 × level at 10 per unit.
					// Example: level 36 and value 32 pass 31.0 but not 33.0, giving
					// batteryIcons[1] and (32 - 31) × 10 = 10%.
					batteryImage.setImageResource(batteryIcons[2]);
					batteryText.setText(String.format("%.0f%%",
							(value - 0.8611111F * voltageLevel) * 10.0F));

				} else if (value > 0.8611111F * voltageLevel) {
					batteryImage.setImageResource(batteryIcons[1]);
					batteryText.setText(String.format("%.0f%%",
							(value - 0.8611111F * voltageLevel) * 10.0F));

				} else {
					batteryImage.setImageResource(batteryIcons[0]);
					batteryText.setText("0%");
				}
				byte[] speedBytes = new byte[] { data[8], data[9] };
				// Bytes 8..9 are a big-endian period. Speed is wheelDiameter × 288 / period in
				// integer arithmetic before it becomes a float. Example: diameter 20 and period
				// 240 give 5760 / 240 = 24.
				int speednew = (speedBytes[0] & 0xFF) << 8 | (speedBytes[1] & 0xFF);

				// A zero period keeps the previous speed instead of dividing by zero.
				if (speednew != 0) {
					speed = ((wheelDiameter * 288) / speednew);

				}
				// Clamped to 0..50 before any unit conversion.
				if (speed > 50) {
					speed = 50;
				} else if (speed < 0) {
					speed = 0;
				}
				statusCode = data[11] & 0xFF;
				// Clamping keeps gear a valid index into the six-entry gearIcons.
				if (gear < 0) {
					gear = 0;
				} else if (gear > 5) {
					gear = 5;
				}
				((ImageButton) findViewById(R.id.bt_pull_gears))
						.setImageResource(gearIcons[gear]);
				((ImageButton) findViewById(R.id.bt_pull_modle))
						.setImageResource(pullMode == 0 ? R.mipmap.main_pull_off
								: R.mipmap.main_pull_on);
				if (lampState == 0 || lampState == 16) {
					((ImageButton) findViewById(R.id.bt_lamp))
							.setImageResource(R.mipmap.main_light_off);
				} else {
					((ImageButton) findViewById(R.id.bt_lamp))
							.setImageResource(R.mipmap.main_light_on);
				}
				// Power-on states enable the lamp, gear and pull buttons; otherwise those three
				// are disabled, so taps on them send nothing.
				if (lampState == 16 || lampState == 17) {
					((ImageButton) findViewById(R.id.bt_start))
							.setImageResource(R.mipmap.main_boot_on);
					((ImageButton) findViewById(R.id.bt_lamp)).setEnabled(true);
					((ImageButton) findViewById(R.id.bt_pull_gears))
							.setEnabled(true);
					((ImageButton) findViewById(R.id.bt_pull_modle)).setEnabled(true);
				} else {
					((ImageButton) findViewById(R.id.bt_start))
							.setImageResource(R.mipmap.main_boot_off);
					((ImageButton) findViewById(R.id.bt_lamp)).setEnabled(false);
					((ImageButton) findViewById(R.id.bt_pull_gears))
							.setEnabled(false);
					((ImageButton) findViewById(R.id.bt_pull_modle)).setEnabled(false);
				}
				if (BluetoothCore.getInstance().getUnitSystem()
						.equals(UnitSystem.Mi)) {
					// Miles mode converts by 0.6213712 and uses the 30-unit dial: -133 + 133 ×
					// displayedSpeed / 15 maps 0 to -133° and 30 to +133°.
					speed *= 0.6213712;
					if (speed > displayedSpeed) {
						displayedSpeed++;
					} else if (speed != displayedSpeed) {
						displayedSpeed--;
					}
					if (speed > 30) {
						speed = 30;
					}
					((ImageView) findViewById(R.id.speed_0))
							.setImageResource(R.mipmap.dashboard_30);
					setNeedleAngle(-133 + 133 * displayedSpeed / 15);
				} else {
					if (speed > displayedSpeed) {
						displayedSpeed++;
					} else if (speed != displayedSpeed) {
						displayedSpeed--;
					}
					if (speed > 50) {
						speed = 50;
					}
					((ImageView) findViewById(R.id.speed_0))
							.setImageResource(R.mipmap.dashboard_50);
					// The km dial maps 0..50 onto -133..+133°, which is 266 / 50 = 5.32° per unit.
					// Example: 25 gives 0°.
					setNeedleAngle((float) (-133 + displayedSpeed * 5.32));
				}
				((TextView) findViewById(R.id.speed_value)).setText(String.format(
						"%.0f", displayedSpeed));
			}

			// odometer frame: 0xCC ... 0xDD, 18 bytes
			if (data.length == 18
					&& ((data[0] & 0xFF) == 204 && (data[17] & 0xFF) == 221)) {
				// Byte 3 sets the wheel diameter that later status frames use for speed, clamped
				// to 6..28.
				wheelDiameter = data[3] & 0xFF;
				Log.i("value_diameter", "" + wheelDiameter);
				if (wheelDiameter > 28) {
					wheelDiameter = 28;
				}
				if (wheelDiameter < 6) {
					wheelDiameter = 6;
				}
				byte[] currents = new byte[] { data[9], data[10], data[11] };
				// Bytes 9..11 are a 24-bit big-endian trip count, and bytes 12..15 a 32-bit total
				// count.
				int current = (currents[0] & 0xFF) << 16
						| (currents[1] & 0xFF) << 8 | (currents[2] & 0xFF);
				Log.i("current", "" + current);
				byte[] totals = new byte[] { data[12], data[13], data[14], data[15] };
				int total = (totals[0] & 0xFF) << 24 | (totals[1] & 0xFF) << 16
						| (totals[2] & 0xFF) << 8 | (totals[3] & 0xFF);
				if (BluetoothCore.getInstance().getUnitSystem()
						.equals(UnitSystem.Mi)) {
					realtimeMileage = (float) (current * wheelDiameter * 0.079796 * 0.6213712);
					totalMileage = (float) (wheelDiameter * total * 0.079796 * 0.6213712);

				} else {
					// Distance is count × diameter × 0.079796, also multiplied by 0.6213712 in
					// miles mode, and shown divided by 1000. Example: count 1000 and diameter 20
					// give 1595.92, shown as 1.60.
					realtimeMileage = (float) (current * wheelDiameter * 0.079796);
					totalMileage = (float) (wheelDiameter * total * 0.079796);

				}

				((TextView) findViewById(R.id.dashboard_realtime_mileage_text))
						.setText(String.format("%.2f", realtimeMileage / 1000));
				((TextView) findViewById(R.id.dashboard_total_mileage_text))
						.setText(String.format("%.1f", totalMileage / 1000));

			}
		}

	}

	private ValueAnimator needleAnimator;

	/**
	 * Each call starts a new rotation animation from the pin's current rotation to angle;
	 * needleAnimator keeps only the newest one.
	 */
	public void setNeedleAngle(Float angle) {
		needleAnimator = ObjectAnimator.ofFloat(
				(ImageView) findViewById(R.id.dashboar_pin), "rotation",
				new float[] { angle.floatValue() });
		needleAnimator.start();
	}

	@Override
	public void onCharacteristicWritten(boolean success, BluetoothGatt writtenGatt,
			BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, String message) {

	}

	@Override
	public void onDisconnected(BluetoothGatt disconnectedGatt, BluetoothDevice device) {
		// Scanning restarts at once, every readout returns to zero and the needle goes to -133°,
		// the bottom of the dial.
		bikeManager.startScan();
		((TextView) findViewById(R.id.dashboard_realtime_mileage_text))
				.setText("0.0");
		((TextView) findViewById(R.id.dashboard_total_mileage_text))
				.setText("0.0");
		((TextView) findViewById(R.id.speed_value)).setText("0");
		((TextView) findViewById(R.id.battery_value_per)).setText("0%");
		((ImageView) findViewById(R.id.main_bat_view))
				.setImageResource(R.mipmap.main_battery_0);
		((ImageView) findViewById(R.id.bt_pull_gears))
				.setImageResource(R.mipmap.gears_0);
		((ImageView) findViewById(R.id.bt_lamp))
				.setImageResource(R.mipmap.main_light_off);
		((ImageView) findViewById(R.id.bt_start))
				.setImageResource(R.mipmap.main_boot_off);
		((ImageView) findViewById(R.id.bt_pull_modle))
				.setImageResource(R.mipmap.main_pull_off);
		setNeedleAngle((float) -133);

		// Re-arms the one-time success toast for the next connection.
		firstConnect = true;
		// MainReconnectTask runs two minutes (120000 ms) later.
		handler.postDelayed(new MainReconnectTask(this), 2 * 60 * 1000);

	}

	@Override
	public Context createDisplayContext(Display display) {
		// Passes straight through to Activity.
		return super.createDisplayContext(display);
	}

	private long lastBackPressTime;

	@Override
	public void onBackPressed() {
		// A second back press within 2000 ms of the last toast finishes the activity; a later
		// press only shows the toast again and restarts the window.
		if (System.currentTimeMillis() - lastBackPressTime > 2000) {
			Toast.makeText(this, R.string.toast_exit, Toast.LENGTH_SHORT)
					.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_bar_switch:
			startActivity(new Intent(getApplicationContext(),
					DiscoverActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.top_bar_set:
			startActivity(new Intent(this, SettingActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case R.id.bt_add:
			// Plus sends the gear one above the current one, as AA3F00, two digits, BB; at gear 5
			// no case matches and nothing is sent. Example: gear 2 sends AA3F0003BB.
			switch (gear) {
			case 0:
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA3F0001BB", true);
				break;
			case 1:
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA3F0002BB", true);
				break;
			case 2:
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA3F0003BB", true);
				break;
			case 3:
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA3F0004BB", true);
				break;
			case 4:
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA3F0005BB", true);
				break;
			}
			break;
		case R.id.bt_cut:
			// Minus sends the gear one below; gear 0 matches no case, so nothing is sent.
			switch (gear) {
			case 1:
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA3F0000BB", true);
				break;
			case 2:
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA3F0001BB", true);
				break;
			case 3:
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA3F0002BB", true);
				break;
			case 4:
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA3F0003BB", true);
				break;
			case 5:
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA3F0004BB", true);
				break;
			}
			break;
		case R.id.bt_lamp:
			// The lamp counts as off at 0 or 16, as in the icon logic, so the tap sends
			// AA4F0001BB; any other state sends AA4F0000BB.
			if (lampState == 0 || lampState == 16) {
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA4F0001BB", true);

			} else {
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA4F0000BB", true);
			}
			break;
		case R.id.bt_start:
			// States 0 and 1, which the display shows as powered off, send AA5F0001BB; any other
			// state sends AA5F0000BB.
			if (lampState == 0 || lampState == 1) {
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA5F0001BB", true);
			} else {
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA5F0000BB", true);
			}
			break;
		case R.id.bt_pull_modle:
			// Pull mode is switched on only when it and assist are both 0, and off only when it is
			// 1; any other combination sends nothing.
			if (pullMode == 0 && assistState == 0) {
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA6F0001BB", true);
			} else if (pullMode == 1) {
				bikeManager.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "AA6F0000BB", true);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("create", "create");
		setContentView(R.layout.activity_main);
		AppConfig.getInstance().setMainActivity(this);
		findViewById(R.id.top_bar_set).setOnClickListener(this);
		findViewById(R.id.top_bar_switch).setOnClickListener(this);
		findViewById(R.id.bt_add).setOnClickListener(this);
		findViewById(R.id.bt_cut).setOnClickListener(this);
		findViewById(R.id.bt_lamp).setOnClickListener(this);
		findViewById(R.id.bt_pull_modle).setOnClickListener(this);
		findViewById(R.id.bt_start).setOnClickListener(this);

		((TextView) findViewById(R.id.topbar_title)).setText("\u8f66\u8f86");
		batteryImage = (ImageView) findViewById(R.id.main_bat_view);
		batteryText = (TextView) findViewById(R.id.battery_value_per);
		// Six battery icons from empty to full; the frame parser picks indices 0..5 by voltage
		// band.
		batteryIcons = new int[] { R.mipmap.main_battery_0,
				R.mipmap.main_battery_20, R.mipmap.main_battery_40,
				R.mipmap.main_battery_60, R.mipmap.main_battery_80,
				R.mipmap.main_battery_100 };
		// Indexed directly by the clamped gear value 0..5.
		gearIcons = new int[] { R.mipmap.gears_0, R.mipmap.gears_1,
				R.mipmap.gears_2, R.mipmap.gears_3, R.mipmap.gears_4,
				R.mipmap.gears_5 };
		handler = new Handler();
		prefs = AppConfig.getInstance().getPreferences();
		savedDevices = new HashSet<String>();
		// An empty set is the default when nothing is saved; the returned instance belongs to
		// preferences and must not be changed in place.
		savedDevices = prefs.getStringSet("device_saved", savedDevices);

		prefs = AppConfig.getInstance().getPreferences();
		// Starts the needle at -133°, which is zero on both dials.
		setNeedleAngle((float) -133);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.e("destroy", "----------------");
		// Disconnects the activity's own gatt when one is set and marks its ScannedDevice as not
		// connected.
		if (gatt != null) {
			gatt.disconnect();
			if (connectedDevice != null) {
				connectedDevice.setConnected(false);
				connectedDevice = null;
			}
		}
		// Removes the pending poll so it cannot run after destruction.
		handler.removeCallbacks(statusPoller);
		bikeManager.disconnectDevice();
		// Ends the whole process once the shared link is disconnected.
		System.exit(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("onpause", "onpause");
		// resumed is true from onStart or onResume until onPause.
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		resumed = true;
		// The null check makes init, listener registration and the first scan run once per
		// activity instance, not on every return from another screen.
		if (bikeManager == null) {
			bikeManager = BluetoothCore.getInstance().init(this);
			bikeManager.addListener(this);
			bikeManager.startScan();
		}

		// Unit labels and the dial face are refreshed on each start, so the current unit setting
		// shows whenever the activity returns.
		if (BluetoothCore.getInstance().getUnitSystem().equals(UnitSystem.Mi)) {
			((TextView) findViewById(R.id.speed_unit)).setText("Mi/h");
			((TextView) findViewById(R.id.real_text))
					.setText(R.string.real_time_odometer_mi);
			((TextView) findViewById(R.id.toatol_text))
					.setText(R.string.total_odometer_mi);
			((ImageView) findViewById(R.id.speed_0))
					.setImageResource(R.mipmap.dashboard_30);

		} else {
			((TextView) findViewById(R.id.speed_unit)).setText("km/h");
			((TextView) findViewById(R.id.real_text))
					.setText(R.string.label_main_dashboard_real_time_odometer);
			((TextView) findViewById(R.id.toatol_text))
					.setText(R.string.label_main_dashboard_total_odometer);
			((ImageView) findViewById(R.id.speed_0))
					.setImageResource(R.mipmap.dashboard_50);
		}
		// Polling starts here only if the link is already connected.
		if (BluetoothCore.getInstance().getConnectionState() == ConnectionState.Connected) {
			handler.postDelayed(statusPoller, 100);
		}
		prefs = AppConfig.getInstance().getPreferences();
		totalRuntime = prefs.getInt("total_runtime", 0);
		// Saved diameter, defaulting to 20; the next odometer frame overrides it.
		wheelDiameter = prefs.getInt("diameter_state", 20);
		Log.i("dia_sate", "" + wheelDiameter);
		Log.i("onstart", "start");
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Both registerReceiver overloads pass straight through to Activity.
		return super.registerReceiver(receiver, filter);
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter,
			String broadcastPermission, Handler scheduler) {
		return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
	}

}
