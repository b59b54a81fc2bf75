/*
 * Drives the settings screen for a bike over the shared Bluetooth core. It registers itself as a
 * listener in onStart, sends requests when connected, and sorts incoming frames by length and
 * marker bytes. Their values go into the battery label, the max-speed bar, the wheel diameter and
 * the runtime counters. Taps open dialogs for name, password and wheel size, which send text or
 * hex commands on the data characteristic and show only a toast while disconnected. Releasing the
 * speed bar sends a speed command and saves it, and the unit radio buttons switch the core's unit
 * system and the bar's range.
 */
package com.renvario.bike.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.AppConfig;
import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.BluetoothCore;
import com.renvario.bike.ble.BluetoothListener;
import com.renvario.bike.ble.ConnectionState;
import com.renvario.bike.ble.ServiceUuids;
import com.renvario.bike.ble.UnitSystem;

public class SettingActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener,BluetoothListener{
	
	/**
	 * Set from the text after "CODE=" in a config-characteristic message; PasswordConfirmListener
	 * compares the typed old password with it.
	 */
	String deviceCode= null;    //account buletooth code
	/**
	 * The core singleton, assigned in the first onStart.
	 */
	BluetoothCore bikeConnection;  //connect device
	private AlertDialog wheelDialog;
	private AlertDialog nameDialog;
	private Dialog disconnectedDialog;
	private SharedPreferences.Editor prefsEditor;
	String[] wheelSizes;
	String[] wheelCommands;
	private Handler handler;
	/**
	 * Runtime counters from the last 18-byte frame, handed to RuntimeActivity; both are 0 until
	 * such a frame arrives.
	 */
	private int currentRuntime;
	private int totalRuntime;
	private int maxSpeed;
	private String speedHex;
	int wheelIndex; 
	/**
	 * Clamped to 6..28 when read from a frame; showWheelDialog turns it into a list position.
	 */
	int wheelDiameter; 
	
    /**
     * One instance is shared by every wheel dialog this activity builds.
     */
    private DialogInterface.OnClickListener wheelChoiceListener = new SettingWheelChoiceClickListener(this);
    
   
    // 设置昵称弹出框
	private void showNameDialog(int type) {
		// A name dialog still open from an earlier tap is closed first so dialogs do not stack.
		// Only type 1 is handled after that; any other type does nothing more.
		if (nameDialog != null) {
			nameDialog.dismiss();
		}
		if (type == 1) {
			if (BluetoothCore.getInstance().getConnectionState() != ConnectionState.Connected) { //device is disconnect

				Toast.makeText(getApplicationContext(),
						R.string.label_warning_disconnected, Toast.LENGTH_SHORT).show();
		        
			} else {
				// The field gets letter-and-digit keys plus a length filter with limit 10 and the
				// name_length_tip resource. The OK listener reads the field back when pressed.
				EditText nameField = new EditText(this);

				boolean isNameCommand = (type == 1);

				nameField.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				if (!isNameCommand) {
					nameField.setKeyListener(new NameDigitKeyListener(this));
				} else {
					nameField.setKeyListener(new AlphanumericKeyListener(this));
					setNameFilter(this, nameField,
							10,
							R.string.name_length_tip);
				}

				// Cancel only dismisses; OK hands the field to NameConfirmListener, which sends
				// the name.
				nameDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.blt_set_name).setCancelable(true)
						.setView(nameField)
						.setNegativeButton(android.R.string.cancel, new DismissDialogListener(this))
						.setPositiveButton(android.R.string.ok, new NameConfirmListener(this, nameField, isNameCommand)).create();
				nameDialog.show();
			}
		}
	}

	/**
	 * Replaces any filters already on the field with one SettingLengthFilter, passing maxBytes for
	 * both of its limit arguments along with the context and message resource.
	 */
	public static void setNameFilter(final Context context,
			final EditText nameField, final int maxBytes, final int resId) {
		InputFilter nameFilter = new SettingLengthFilter(maxBytes, maxBytes,
				context, resId);
		nameField.setFilters(new InputFilter[] { nameFilter });
	}
	// change password
	boolean changePassword(String code, String code2) { 
		// Checks run in order and only the first failure is toasted: empty, shorter than 6, longer
		// than 6, then different from the repeat. For example, "12345" reports too short even if
		// the repeat differs. Only a 6-character code equal to its repeat is sent, as "SC+" plus
		// the code, and the result is whatever sendString returns.
		boolean success=false;
		if (code.isEmpty()){
			Toast.makeText(getApplicationContext(),
					R.string.validation_error_password_empty, Toast.LENGTH_SHORT).show();
		} else if (code.length() < 6){
			Toast.makeText(getApplicationContext(),
					R.string.validation_error_password_too_short, Toast.LENGTH_SHORT).show();
		} else if (code.length() > 6){
			Toast.makeText(getApplicationContext(),
					R.string.validation_error_password_too_long, Toast.LENGTH_SHORT).show(); 
		} else if (!code.equals(code2)) {
			Toast.makeText(getApplicationContext(), 
					R.string.validation_error_password_not_match, Toast.LENGTH_SHORT).show();
		} else {
			success= BluetoothCore.getInstance().sendString(ServiceUuids.serviceUuid,
					BikeUuids.dataCharacteristic, "SC+" + code);
		}
		return success;
	}


	/**
	 * Counts the length with each character flagged by countNonAscii counted twice, so "aé" gives
	 * 1 + 2 = 3. Null and empty strings give 0.
	 */
	public static int byteLength(String str) {
		if (str == null || "".equals(str)) {
			return 0;
		}
		return countNonAscii(str) + str.length();
	}

	/**
	 * Counts characters that change when narrowed to a signed byte and widened back. For example,
	 * 'a' (0x61) survives the round trip, while 'é' (0xE9) comes back as 0xFFE9 and is counted. It
	 * throws on null, which byteLength screens out first.
	 */
	public static int countNonAscii(String str) {
		char[] c = str.toCharArray();
		int count = 0;
		for (int i = 0; i < c.length; i++) {
			if ((char) (byte) c[i] != c[i]) {
				count++;
			}
		}
		return count;

	}

	// change wheelsize
	private void showWheelDialog() {
		if (BluetoothCore.getInstance().getConnectionState() != ConnectionState.Connected) {

			Toast.makeText(getApplicationContext(),
					R.string.label_warning_disconnected, Toast.LENGTH_SHORT).show();
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.mipmap.control);
			builder.setTitle(R.string.label_main_menu_contro);
			// Preselects the entry for the current diameter: for a diameter of 16, (16 - 6) / 2 =
			// 5, the position of "16" in wheelSizes.
			builder.setSingleChoiceItems(wheelSizes, (wheelDiameter-6)/2, wheelChoiceListener);
			// The OK button gets its own listener, apart from the listener that receives each tap
			// on a list entry.
			builder.setPositiveButton(R.string.label_common_ok,
					new DiameterChoiceClickListener(this));
			wheelDialog = builder.create();
			wheelDialog.show();
		}
	}
    
	// connect error 
	private void showDisconnectedDialog() {

		// Touching outside cannot close this dialog; it closes only through its own button. One
		// shown for an earlier drop is closed first.
		if (disconnectedDialog != null) {
			disconnectedDialog.dismiss();
		}
		final Dialog dialog = new Dialog(this);
		disconnectedDialog = dialog;
		dialog.setContentView(R.layout.dialog_fix2);
		dialog.setTitle(R.string.toast_Disconnected);

		View okButton = dialog.findViewById(R.id.blt_set_ok_fix);

		okButton.setOnClickListener(new SettingSendCommandClickListener(this,dialog));

		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	
}
      //password dialog
	private void showPasswordDialog() {
		if (BluetoothCore.getInstance().getConnectionState() != ConnectionState.Connected) {
			Toast.makeText(getApplicationContext(),
					R.string.label_warning_disconnected, Toast.LENGTH_SHORT).show();
		} else {
			Dialog dialog = new Dialog(this);
			dialog.setTitle(R.string.blt_set_psw);
			dialog.setContentView(R.layout.dialog_renp2);
			// Each of the three fields gets its own digit-only key listener.
			// PasswordConfirmListener reads them back by the same view ids.
			EditText oldPsw = (EditText) dialog.findViewById(R.id.tv_content_p0);
			oldPsw.setKeyListener(new SettingDigitsKeyListener(this));
			EditText newPsw = (EditText) dialog.findViewById(R.id.tv_content_p1);
			newPsw.setKeyListener(new SettingNumberKeyListener(this)); 
			EditText confirmPsw = (EditText) dialog.findViewById(R.id.tv_content_p2);
			confirmPsw.setKeyListener(new PasswordDigitKeyListener(this));
			dialog.findViewById(R.id.ble_set_ok).setOnClickListener(new PasswordConfirmListener(this,dialog));
			dialog.findViewById(R.id.blt_set_cancle).setOnClickListener(new DismissClickListener(this,dialog));
			// Touching outside cannot close it, so it ends only through cancel, a wrong old
			// password, or a successful change.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
	//here start bluetooth
	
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
		// ConnectedRequestRunnable enables notifications 1.5 s later, after rechecking the
		// connection when it runs.
		handler.postDelayed(new ConnectedRequestRunnable(this), 1500);
	}

	@Override
	public void onConnected(BluetoothGatt gatt, BluetoothDevice device) {
		bikeConnection.sendString(ServiceUuids.serviceUuid,
				BikeUuids.dataCharacteristic, "settings\n");
	}
	//devices code
	@SuppressLint("NewApi") @Override
	public void onCharacteristicData(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, String hexData,
			int type, byte[] rawValue, String time,
			int state) {
		

		  // Only config-characteristic data is checked for "CODE=". parts[1] is the text between the
		  // first and second '='. It is committed synchronously under the device's toString key.
		  if (characteristic.getUuid().equals(BikeUuids.configCharacteristic)) {

						String msg = new String(rawValue);
						if (!msg.isEmpty() && msg.contains("CODE=")) {
							Log.e("datachang", "code message received");
							String[] parts = msg.split("=");
							String password = parts[1];
							// Also kept in memory so PasswordConfirmListener can compare against
							// it without reading preferences back.
							deviceCode = password;
							Log.i("data2", "device code stored");
							prefsEditor = AppConfig.getInstance()
									.getPreferences().edit();
							prefsEditor.putString(device.toString(),
									password);
							prefsEditor.commit();
						}
		  }
		
				//battery value 
				if (rawValue.length == 14) {
					 
					// Frames are told apart by length and by their first and last bytes. A 14-byte
					// frame that starts with 0xAA and ends with 0xBB carries the battery reading.
					if ((rawValue[0] & 0xFF) == 0xAA && (rawValue[13] & 0xFF) == 0xBB) {
						
						byte[] battery= new byte[]{rawValue[6],rawValue[7]};
						// Bytes 6 and 7 form a big-endian value that is divided by 51.2 and shown
						// truncated. For example, 0x0A00 = 2560 gives 50.0, shown as "50V".
						float voltage = (float)((((battery[0]&0xFF)<<8)|(battery[1]&0xFF))/51.2);
						TextView textView = (TextView)findViewById(R.id.battery_value);
					    textView.setText(((int)voltage)+"V");
						}
					}
				
				//max speed, wheel
				if (rawValue.length == 18) {
					 
					// An 18-byte frame that starts with 0xCC and ends with 0xDD carries max speed,
					// wheel diameter and both runtimes.
					if ((rawValue[0] & 0xFF) == 0xCC && (rawValue[17] & 0xFF) == 0xDD) {
						byte[] maxSpeedBytes= new byte[]{rawValue[1],rawValue[2]};
						// Bytes 1 and 2 form a big-endian value in tenths, truncated when cast:
						// 0x00FA = 250 gives 25.
						maxSpeed= (int) (0.1*(((maxSpeedBytes[0]&0xFF)<<8)|(maxSpeedBytes[1]&0xFF)));
						Log.i("masspeed", ""+maxSpeed);
					
						if(maxSpeed<0) maxSpeed=0;
						// The speed is capped at the bar's maximum for the current unit, 30 for Mi
						// and 50 for Km, matching the ranges set in onCheckedChanged.
						if(BluetoothCore.getInstance().getUnitSystem().equals(UnitSystem.Mi)){
							if(maxSpeed>30) maxSpeed=30;
						}else if(BluetoothCore.getInstance().getUnitSystem().equals(UnitSystem.Km)){
							if(maxSpeed > 50) maxSpeed=50;
						}
						Log.i("value_maxspeed---", ""+maxSpeed);
						((SeekBar)findViewById(R.id.seekBar_maxSpeed)).setProgress(maxSpeed);
						
						
						// Byte 3 is the diameter. Clamping it to 6..28 keeps showWheelDialog's
						// position within the 12 wheel sizes; for example, 30 becomes 28, position
						// 11.
						wheelDiameter =rawValue[3] & 0xFF;
						if(wheelDiameter>28) wheelDiameter=28;
						if(wheelDiameter< 6) wheelDiameter=6;
						Log.i("value_diameter", ""+wheelDiameter);
								//current runtime
								byte[] runtimes= new byte[]{rawValue[4],rawValue[5]};
								// Bytes 4 and 5 form a 16-bit big-endian value.
								currentRuntime= ((runtimes[0]&0xFF)<<8)|(runtimes[1]&0xFF);
							
								//total runtime
								byte[] totalRunB= new byte[]{rawValue[6],rawValue[7],rawValue[8]};
								// Bytes 6 to 8 form a 24-bit big-endian value; for example, 01 00
								// 02 gives 65538.
								totalRuntime= (((totalRunB[0]&0xFF)<<16)|(totalRunB[1]&0xFF)<<8|(totalRunB[2]&0xFF));
								
						
						}
					}
		}


	@Override
	public void onCharacteristicWritten(boolean success, BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, String message) {
		
		
	}

	@SuppressLint("ShowToast") @Override
	public void onDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
        // Every drop opens the disconnected dialog, which replaces any earlier one.
        showDisconnectedDialog();        
	}


	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Only the newly checked button acts; the unchecking callback is ignored. The Km button
		// opens the bar to 50 and shows the 40 and 50 marks, while the Mi button caps it at 30 and
		// hides them.
		if(isChecked) {
			switch(button.getId()) {
			case R.id.modle_old:
				bikeConnection.setUnitSystem(UnitSystem.Km);
				((SeekBar)findViewById(R.id.seekBar_maxSpeed)).setMax(50);
				findViewById(R.id.seekbar_40).setVisibility(View.VISIBLE);
				findViewById(R.id.seekbar_50).setVisibility(View.VISIBLE);
				break;
			case R.id.modle_free:
				bikeConnection.setUnitSystem(UnitSystem.Mi);
				((SeekBar)findViewById(R.id.seekBar_maxSpeed)).setMax(30);
				findViewById(R.id.seekbar_40).setVisibility(View.GONE);
				findViewById(R.id.seekbar_50).setVisibility(View.GONE);
				break;
			}
		}
		
	}
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
			
		case R.id.top_bar_switch:	
			finish();		
			break;
			
		case R.id.set_tableRow1: // device name
			 
			showNameDialog(1);
			break;
			
		case R.id.set_tableRow10: // security password
	            // The RC request below is sent whether or not the dialog opened, since
	            // showPasswordDialog only toasts while disconnected.
	            showPasswordDialog();

				BluetoothCore.getInstance().sendString(
						ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic, "RC");
			break;
			
		case R.id.setting_wheel:
			showWheelDialog();
			break;
			
		case R.id.set_tableRow3:// use timer
			Log.i("onclick", "");
			intent=new Intent();
			intent.setClass(SettingActivity.this, RuntimeActivity.class);
			Bundle b=new Bundle();
			// The values come from the last 18-byte frame, or are 0 if none has arrived. The total
			// is put as a long although it is held in an int.
			b.putInt("value_current_runtime", currentRuntime);
			b.putLong("value_total_runtime", totalRuntime);
			intent.putExtras(b);
			startActivity(intent);
			break;
			
		case R.id.set_tableRow9:// error codes
			intent = new Intent(this.getApplicationContext(),
					ErrorActivity.class);
			// If ErrorActivity is already in the task, CLEAR_TOP closes the screens above it
			// instead of stacking a new one; the same holds for VersionActivity below.
			this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
			
		case R.id.set_version: // version
			intent = new Intent(this.getApplicationContext(),
					VersionActivity.class);
			this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);

		findViewById(R.id.top_bar_switch).setOnClickListener(this);			
		((TextView) findViewById(R.id.topbar_title)).setText(getString(R.string.label_setting_title_set));
		((ImageView) findViewById(R.id.top_bar_switch)).setImageResource(R.drawable.top_bar_turnback_image);
		findViewById(R.id.top_bar_set).setVisibility(View.INVISIBLE);

        findViewById(R.id.top_bar_switch).setOnClickListener(this);      
		findViewById(R.id.set_tableRow1).setOnClickListener(this);
		findViewById(R.id.set_tableRow10).setOnClickListener(this);
        findViewById(R.id.setting_wheel).setOnClickListener(this);
		findViewById(R.id.set_tableRow3).setOnClickListener(this);
		findViewById(R.id.set_tableRow9).setOnClickListener(this);
		findViewById(R.id.set_version).setOnClickListener(this);
		((RadioButton)findViewById(R.id.modle_old)).setOnCheckedChangeListener(this);
		((RadioButton)findViewById(R.id.modle_free)).setOnCheckedChangeListener(this);
		((SeekBar)findViewById(R.id.seekBar_maxSpeed)).setOnSeekBarChangeListener(this);

		
		wheelSizes= new String[]{"6","8","10","12","14","16","18","20","22","24","26","28"};
		// Parallel to wheelSizes: entry i is for diameter 6 + 2i and carries that diameter in hex.
		// For example, entry 3 is "12" and "AA2F000CBB".
		wheelCommands = new String[]{"AA2F0006BB", "AA2F0008BB", "AA2F000ABB", "AA2F000CBB", "AA2F000EBB", "AA2F0010BB", "AA2F0012BB","AA2F0014BB", "AA2F0016BB", "AA2F0018BB", "AA2F001ABB", "AA2F001CBB"};                                                              
		
		// Created in onCreate on the main thread, so runnables posted from Bluetooth callbacks run
		// on the main thread.
		handler = new Handler();	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A closed screen hears no more from the shared core.
		BluetoothCore.getInstance().removeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	

	@Override
	protected void onStart() {
		super.onStart();	
		// The null guard registers the listener only on the first start, so returning to the
		// screen does not add it again; onDestroy removes it.
		if (bikeConnection == null) {
			bikeConnection = BluetoothCore.getInstance();
			bikeConnection.addListener(this);
		}										
		// Listeners were attached in onCreate, so setChecked fires onCheckedChanged whenever the
		// button's state changes, which applies the matching bar range.
		if (bikeConnection.getUnitSystem().equals(UnitSystem.Mi)) {
			((RadioButton) findViewById(R.id.modle_free)).setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.modle_old)).setChecked(true);
			Log.e("setture", "true");
		}
		
		//get current wheel diameter
		if(BluetoothCore.getInstance().getConnectionState()==ConnectionState.Connected){
		    bikeConnection.sendData(ServiceUuids.serviceUuid,
						BikeUuids.dataCharacteristic,
						"AA0FFFFFBB",true);
		}
		
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Runs once when the finger lifts, so one command goes out per drag rather than one per
	 * progress step.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {	
		switch(seekBar.getId()){
		case R.id.seekBar_maxSpeed:
			int speed= ((SeekBar)findViewById(R.id.seekBar_maxSpeed)).getProgress();
			// Speeds below 6 are raised to 6. Speed times ten is sent as four lowercase hex digits
			// after "AA1F", with a leading 0 added below 26. For example, 6 gives 60 = 3c and
			// "AA1F003cBB", and 26 gives 260 = 104 and "AA1F0104BB".
			if(speed<6) speed=6;
			if(speed<26){
				speedHex="0"+Integer.toHexString(speed*10);
			} else {
			    speedHex=Integer.toHexString(speed*10);
					
			}
			
			Log.i("str---------","AA1F0"+speedHex+"BB");
			bikeConnection.sendData(ServiceUuids.serviceUuid,
								BikeUuids.dataCharacteristic,
								"AA1F0"+speedHex+"BB",true);
			//cur prog
			SharedPreferences.Editor localEditor = AppConfig.getInstance().getPreferences().edit();
			// The clamped speed is stored under "max_speed" and committed synchronously.
			localEditor.putInt("max_speed", speed);
			localEditor.commit();
			break;
		}
	}
    
}
