/*
 * Shows the bike's software and firmware versions. On every start it registers with the shared
 * Bluetooth core if not yet registered and sends a hex request on the data characteristic. Any
 * 14-byte frame that starts with 0xAA and ends with 0xBB is then decoded into the two version
 * labels. When services are discovered it schedules VersionConnectionCheckTask 1.5 s later on its
 * handler. The back button finishes the screen, and onDestroy unregisters the listener.
 */
package com.renvario.bike.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.BluetoothCore;
import com.renvario.bike.ble.BluetoothListener;
import com.renvario.bike.ble.ServiceUuids;

public class VersionActivity extends Activity implements View.OnClickListener,BluetoothListener{
	BluetoothCore bikeConnection;
	private Handler handler;
	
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
		handler.postDelayed(new VersionConnectionCheckTask(this), 1500);
	}

	@Override
	public void onConnected(BluetoothGatt gatt, BluetoothDevice device) {
		
	}


	@Override
	public void onCharacteristicData(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, String hexData,
			int type, byte[] rawValue, String time,
			int state) {
				
		if (rawValue.length == 14 ) {
			
		    if ((rawValue[0] & 0xFF) == 0xAA && (rawValue[13] & 0xFF) == 0xBB) {
				
				// Bytes 10 and 11 each hold a version as two hex digits, major then minor. For
				// example, 0x12 gives "1.2", and 0x05 gives "5", padded to "05" and shown as
				// "0.5". A byte is 0..255, so its hex has at most two digits and the padding makes
				// exactly two.
				int software= rawValue[10] & 0xFF;
				int firmware =rawValue[11] & 0xFF;	
			
				String softwareHex=Integer.toHexString(software);
				String firmwareHex=Integer.toHexString(firmware);
				if (softwareHex.length()<2) softwareHex="0"+softwareHex;
				if (firmwareHex.length()<2) firmwareHex="0"+firmwareHex;
				
				String softwareMajor=softwareHex.substring(0, 1);
				String softwareMinor=softwareHex.substring(1, 2);
				
				String firmwareMajor=firmwareHex.substring(0, 1);	
				String firmwareMinor=firmwareHex.substring(1, 2);
				
			    TextView softwareView = (TextView) findViewById(R.id.set_detai_software);
				softwareView.setText(softwareMajor+"."+softwareMinor);	
				
				TextView firmwareView = (TextView) findViewById(R.id.set_detai_firmware);
				firmwareView.setText(firmwareMajor+"."+firmwareMinor);	
			}		
		}
	}
	
	@Override
	public void onCharacteristicWritten(boolean success, BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, String message) {
			
			}
	@Override
	public void onDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
		
	}
	

	/**
	 * Only the back button is given this listener, so any click that reaches it finishes the
	 * screen.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_version);
		((TextView) findViewById(R.id.topbar_title)).setText(getString(R.string.label_main_menu_version));
		
		findViewById(R.id.top_bar_switch).setOnClickListener(this);
		findViewById(R.id.top_bar_set).setVisibility(View.INVISIBLE);
		((ImageView) findViewById(R.id.top_bar_switch)).setImageResource(R.drawable.top_bar_turnback_image);
		
		// Created on the main thread, so the task posted from onServicesDiscovered runs there.
		handler = new Handler();

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A closed screen hears no more from the shared core.
		BluetoothCore.getInstance().removeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The guard adds the listener only once, while the request below goes out on every start
		// with no connection-state check.
		if (bikeConnection == null) {
			bikeConnection = BluetoothCore.getInstance();
			bikeConnection.addListener(this);
		}
			bikeConnection.sendData(ServiceUuids.serviceUuid,
					BikeUuids.dataCharacteristic,
				 	"AA0FFFFFBB",true);
	}

}
