/*
 * Lists bike devices found by the shared BluetoothCore, connects to the one the user taps, and
 * handles the password check through replies on the config characteristic. Scans are started and
 * stopped by the scan button and by tasks posted on handler, while core callbacks refresh
 * deviceAdapter. A CODE_OK reply adds the device to the set saved under "device_saved" and stores
 * any pending password under the device's string key. CODE_NG replies may reopen the password
 * dialog, and at the third counted failure they drop the device and disconnect.
 */
package com.renvario.bike.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.AppConfig;
import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.BluetoothCore;
import com.renvario.bike.ble.BluetoothListener;
import com.renvario.bike.ble.ConnectionState;
import com.renvario.bike.ble.ScannedDevice;

import java.util.HashSet;
import java.util.Set;

public class DiscoverActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, BluetoothListener {

	DiscoverDeviceAdapter deviceAdapter;
	BluetoothCore bleManager;
	private boolean scanning;
	private Button scanButton;
	Handler handler;
	SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Device strings saved under "device_saved"; each change replaces this with an edited copy.
	 */
	Set<String> savedDevices;
	/**
	 * Counts CODE_NG replies, capped at 3; nothing in this class resets it.
	 */
	int errorCount;
	private AlertDialog passwordDialog;
	boolean passwordEnabled;
	String pendingPassword;
	boolean passwordAsked;
	boolean resumed;
	/**
	 * Must be true for a CODE_NG at count 1, 2 or 3 to act; each such action sets it false.
	 */
	boolean retryAllowed;
	String savedCode;
	/**
	 * Weighs a string as its length plus one per character counted by countNonLatin1, so "ab中"
	 * weighs 3 + 1 = 4; null or empty weighs 0.
	 */
	public static int textWeight(String text) {
		if (text == null || "".equals(text))
			return 0;
		return text.length() + countNonLatin1(text);
	}
	
	/**
	 * Replaces every filter already on editText with one DiscoverLengthFilter, built from weight
	 * (passed twice), the context and the message resource.
	 */
	public static void limitInputLength(final Context context, final EditText editText, final int weight, final int messageResId) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new DiscoverLengthFilter(weight, weight, context, messageResId);
        editText.setFilters(filters);
    }
	
	public static int countNonLatin1(String str) {
		char[] value = str.toCharArray();
		int len = value.length;
		int count = 0;
		for (int i = 0; i < len; i++) {
			// The byte cast keeps the low 8 bits and sign-extends back to char, so only 0x00–0x7F
			// come back unchanged: 'a' (0x61) is not counted, while 'é' (0xE9) becomes 0xFFE9 and
			// is counted, as is any character above 0x7F.
			if ((char) (byte) value[i] != value[i])
				count++;
		}
		return count;
	}

	/**
	 * Shows the indicator, starts the core scan and schedules DiscoverRefreshTask 500 ms later;
	 * scanning then decides what the scan button does next.
	 */
	final void startScan() {
		findViewById(R.id.scan_progress_indicator).setVisibility(View.VISIBLE);
		bleManager.startScan();
		handler.postDelayed(new DiscoverRefreshTask(this), 500);
		scanning = true;
		scanButton.setText(R.string.label_common_scanning);
	}

	private void stopScan() {
		findViewById(R.id.scan_progress_indicator).setVisibility(View.GONE);
		bleManager.stopScan();
		scanning = false;
		scanButton.setText(R.string.label_common_scan);
	}
	
	/**
	 * Dismisses any earlier dialog so only one is open, and builds a new one only while the core
	 * reports Connected; otherwise nothing is shown. The field accepts digits through
	 * DiscoverDigitsKeyListener and is limited with weight 6.
	 */
	final void showPasswordDialog() {
		if (passwordDialog != null) {
			passwordDialog.dismiss();
		}
		// get or set a new passwd
		BluetoothCore bleManager = BluetoothCore.getInstance();
		if (bleManager.getConnectionState() == ConnectionState.Connected) {
			EditText passwdTxt = new EditText(this);
			ViewGroup.LayoutParams txtLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			passwdTxt.setLayoutParams(txtLayout);
			passwdTxt.setKeyListener(new DiscoverDigitsKeyListener(this));
			limitInputLength(getApplicationContext(), passwdTxt, 6, R.string.passwd_length_tip);
			passwordDialog = new AlertDialog.Builder(this).setTitle(R.string.blt_set_repassword).setCancelable(true).setIcon(R.mipmap.dialog_warming)
					.setView(passwdTxt).setNegativeButton(android.R.string.cancel, new DiscoverCancelClickListener(this))
					.setPositiveButton(android.R.string.ok, new DiscoverPasswordClickListener(this, passwdTxt)).create();
			passwordDialog.show();
		}
	}

	@Override
	public void onScanStarted() {
		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDeviceData(BluetoothDevice device, int rssi, byte[] scanRecord) {
		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt) {
		// DiscoverGattConnectedTask runs with this gatt 1.5 s after service discovery.
		handler.postDelayed(new DiscoverGattConnectedTask(this, gatt), 1500);
	}

	@Override
	public void onConnected(BluetoothGatt gatt, BluetoothDevice device) {
		deviceAdapter.notifyDataSetChanged();
		// Refreshes the list for the new state, then schedules DiscoverRescanTask 2 s later.
		handler.postDelayed(new DiscoverRescanTask(this), 2000);
	}

	@Override
	public void onCharacteristicData(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic,
			String hexData, int type, byte[] data, String time, int state) {
			
		// Only replies on the config characteristic are handled, and only from onStart or
		// onResume until onPause.
		if (characteristic.getUuid().equals(BikeUuids.configCharacteristic)) {
			SharedPreferences prefs = AppConfig.getInstance().getPreferences();

			if(prefs.getString(device.toString(), "")!=null){
	     if(resumed){

				// Decodes with the platform default charset; only the exact texts CODE_OK and
				// CODE_NG are acted on.
				String string = new String(data);
				
				if (string.equals("CODE_OK")) {
					Toast.makeText(getApplicationContext(), R.string.toast_conect_success, Toast.LENGTH_SHORT).show();
					
					// Adds the device once, then merges all current subscriptions into a copy of the
					// saved set before persisting it; preferences write only a set that differs from
					// the one they hold.
					if (!savedDevices.contains(device.toString())) {
						Log.i("siteno", "" + savedDevices);
						bleManager.addSubscription(device.toString());
						Log.i("device.tostring", device.toString());
						savedDevices = new HashSet<String>(savedDevices);
						savedDevices.addAll(bleManager.getSubscriptions());
						prefsEditor = prefs.edit();
						prefsEditor.putStringSet("device_saved", savedDevices);
						prefsEditor.commit();
					}
					
					// pendingPassword is written under the device's key on each CODE_OK while it
					// is not null; it is not cleared here.
					if (pendingPassword != null) {
						prefsEditor = prefs.edit();
						prefsEditor.putString(device.toString(), pendingPassword);
						prefsEditor.commit();

					}

				}
							
				else if (string.equals("CODE_NG")) {
					
					
					Log.e("receive", "CODE_NG");
					// From a start of 0, the first three CODE_NG replies give 1, 2 and 3, and
					// every later one stays at 3.
					errorCount = errorCount + 1;
					if (errorCount > 3) {errorCount = 3;}
					if(errorCount == 0) {
						showPasswordDialog();		
						Toast.makeText(getApplicationContext(), R.string.error_passwd, Toast.LENGTH_SHORT).show();
					}
					else if (errorCount == 1) {
						// A prompt is shown once per grant of retryAllowed; a further CODE_NG
						// before it is set true again only raises the count.
						if (retryAllowed) {
							retryAllowed = false;
							showPasswordDialog();		
							Toast.makeText(getApplicationContext(), R.string.error_passwd, Toast.LENGTH_SHORT).show();
						}
					}
					
					else if (errorCount == 2) {
						if (retryAllowed) {
							retryAllowed = false;
							showPasswordDialog();	
							Toast.makeText(getApplicationContext(), R.string.error_passwd, Toast.LENGTH_SHORT).show();
						}
						
					}
					
					else if (errorCount ==3) {
						// too many wrong passwords: forget the device and disconnect
						if (retryAllowed) {
							retryAllowed = false;
							// The set from getStringSet must not be modified, so the device is
							// removed from a copy, committed through the editor last created.
							savedDevices = new HashSet<String>(savedDevices);
							savedDevices.remove(device.toString());
							prefsEditor.putStringSet("device_saved",savedDevices);
							prefsEditor.commit();
							Toast.makeText(getApplicationContext(), R.string.label_warning_disconnected_error_pswd, Toast.LENGTH_SHORT).show();
						
							bleManager.disconnect();
							passwordAsked = false;
							deviceAdapter.notifyDataSetChanged();
						} 
					}
					
				}
				
				
				}
			}		
		}
	}

	@Override
	public void onCharacteristicWritten(boolean success, BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, String message) {
			
	}

	@Override
	public void onDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
	}

	@Override
	public void onBackPressed() {

		// Resets scan state directly rather than through stopScan, so the progress indicator's
		// visibility is left as it was.
		bleManager.stopScan();
		scanning = false;
		scanButton.setText(R.string.label_common_scan);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_bar_back_button:
			stopScan();
			finish();
			break;

		case R.id.scan_button:
			if (scanning) {
				stopScan();
			} else {
				startScan();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_device_list);
		findViewById(R.id.top_bar_back_button).setOnClickListener(this);
		findViewById(R.id.scan_button).setOnClickListener(this);
		bleManager = BluetoothCore.getInstance();
		bleManager.addListener(this);
		deviceAdapter = new DiscoverDeviceAdapter(this, this);
		((ListView) findViewById(R.id.listView)).setAdapter(deviceAdapter);
		((ListView) findViewById(R.id.listView)).setOnItemClickListener(this);
		scanButton = (Button) findViewById(R.id.scan_button);
		
		handler = new Handler();

		// check the preferences what connections were subscribed on by the user earlier
		prefs = AppConfig.getInstance().getPreferences();
		savedDevices = new HashSet<String>();
		// An empty set is the default when nothing has been saved yet.
		savedDevices = prefs.getStringSet("device_saved", savedDevices);
		// Creating an editor here gives the third-failure branch one even if no CODE_OK came
		// first.
		prefsEditor = prefs.edit();
		
		

	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ScannedDevice device = (ScannedDevice) parent.getItemAtPosition(position);
		
		if (device != null && !device.isConnected()) {
			
			// The core receives only the list position, so the adapter's order must match the
			// core's device index.
			bleManager.connectToDevice(position);	
			
		}
	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A closed screen hears no more from the shared core.
		bleManager.removeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Config replies are ignored from here until the next onResume.
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		resumed = true;
		// resumed is set here as well as in onResume; the first scan starts through
		// DiscoverDelayedScanTask 500 ms after the screen starts.
		handler.postDelayed(new DiscoverDelayedScanTask(this), 500);
	}
	

}
