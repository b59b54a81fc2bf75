/*
 * Shows the error code reported by the bike. On each start it sends a fixed request on the data
 * characteristic through the shared BluetoothCore, registering with the core only once per
 * instance. Any 14-byte reply framed by 0xAA and 0xBB has its byte 4 shown in error_core, which
 * onPause clears. onDestroy removes the listener.
 */
package com.renvario.bike.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.BluetoothCore;
import com.renvario.bike.ble.BluetoothListener;
import com.renvario.bike.ble.ServiceUuids;

public class ErrorActivity extends Activity implements View.OnClickListener, BluetoothListener {
	BluetoothCore bleManager;
	
	private boolean clicked;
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
		// ErrorConnectionCheckTask runs 1.5 s after service discovery.
		handler.postDelayed(new ErrorConnectionCheckTask(this), 1500);
	}
	
	@Override
	public void onConnected(BluetoothGatt gatt, BluetoothDevice device) {

	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCharacteristicData(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic,
			String hexData, int type, byte[] rawData, String time, int state) {
		
		Log.e("error", "error");
		// 14-byte frame framed by 0xAA ... 0xBB, error code in byte 4
		if(rawData.length==14){
			if((rawData[0]&0xff)==0xAA&& (rawData[13]&0xff)==0xbb){
				int errorCode = rawData[4]&0xff;
				((TextView) findViewById(R.id.error_core)).setText(errorCode+"");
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
	public void onClick(View v) {
		// Only top_bar_switch has this listener, so its click closes the screen.
		clicked = false;
		finish();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_loginfo);
		handler = new Handler();
		((TextView)findViewById(R.id.topbar_title)).setText(R.string.label_main_menu_errorcore);

		findViewById(R.id.top_bar_switch).setOnClickListener(this);
		findViewById(R.id.top_bar_set).setVisibility(View.INVISIBLE);
		((ImageView)findViewById(R.id.top_bar_switch)).setImageResource(R.drawable.top_bar_turnback_image);
		((TextView) findViewById(R.id.error_core)).setText("");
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
		((TextView) findViewById(R.id.error_core)).setText("");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The null check registers the listener only on this instance's first onStart, while the
		// request below goes out on every start.
		if (bleManager == null) {
			bleManager = BluetoothCore.getInstance();
			bleManager.addListener(this);
		}
		bleManager.sendData(ServiceUuids.serviceUuid, BikeUuids.dataCharacteristic, "AA0FFFFFBB", true);
		
	}
	
	



}
