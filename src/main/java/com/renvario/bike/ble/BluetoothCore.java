/*
 * Runs scanning, one GATT link and event delivery for the app as a singleton. Android's scan and
 * GATT callbacks may arrive off the UI thread. Each callback updates the shared state
 * (scannedDevices, connectionState, gatt, connectedDevice, savedDevices), then wraps its result in
 * a task posted with activity.runOnUiThread, and that task calls a notify method that loops over
 * the listeners. The required order is AppConfig.init, then getInstance, then init(activity), then
 * startScan. onLeScan records each new address and may post a ConnectTask that connects to the
 * first saved device. onConnectionStateChange then starts service discovery.
 */
package com.renvario.bike.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.renvario.bike.util.HexUtils;
import com.renvario.bike.util.TimeUtils;
import com.renvario.bike.util.UuidNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The class is its own GATT and LE scan callback, so this is passed to connectGatt, startLeScan
 * and stopLeScan.
 */
@SuppressLint("NewApi")
public class BluetoothCore extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {
	// singleton access
	private static BluetoothCore instance = null;

	// application wrapper
	private Activity activity;

	// bluetooth abstraction
	private BluetoothManager bluetoothManager;
	/**
	 * Package-private fields are read and written directly by the task classes in this package.
	 */
	BluetoothAdapter bluetoothAdapter;
	BluetoothGatt gatt;
	/**
	 * NotInitialized, then Connecting in connectToDevice, Connected on STATE_CONNECTED, and
	 * Disconnected on disconnect or link loss.
	 */
	ConnectionState connectionState;
	/**
	 * The scanned entry of the current link, whose connected flag is kept in step with the link
	 * state.
	 */
	ScannedDevice connectedDevice;
	private BluetoothGattCharacteristic dataCharacteristic;
	/**
	 * Addresses from the "device_saved" preference, reloaded in connectToDevice and onLeScan;
	 * ConnectTask checks scanned devices against it.
	 */
	Set<String> savedDevices;
	private boolean scanning;
	private UnitSystem unitSystem;

	// scanned devices
	List<ScannedDevice> scannedDevices;

	// listeners for scanner and connections
	private List<BluetoothListener> listeners;

	private Handler handler = new Handler();
	private int pendingIndex = -1;

	private SharedPreferences preferences;
	/**
	 * Static so getInstance can map it to a UnitSystem right after the constructor loads it.
	 */
	private static String unitState;
	private Set<String> subscriptions;


	private BluetoothCore() {
		// Synchronized because onLeScan adds entries from callback threads while UI-thread tasks
		// read and copy the list.
		scannedDevices = Collections.synchronizedList(new ArrayList<ScannedDevice>());
		listeners = new ArrayList<BluetoothListener>();

		// Needs AppConfig.init to have run, or preferences is null and the next line throws.
		preferences = AppConfig.getInstance().getPreferences();

		unitState = preferences.getString("unit_state", "");
		Log.e("unitstate", unitState);

		subscriptions = new HashSet<String>();

	}

	public static BluetoothCore getInstance() {
		if (instance == null) {
			instance = new BluetoothCore();
			instance.connectionState = ConnectionState.NotInitialized;

			// Matches the stored string against enum names: "Mi" gives Mi, and the default "" or
			// any other text gives NotInitialized.
			if (unitState.equals(UnitSystem.Km.toString())) {
				instance.unitSystem = UnitSystem.Km;
			} else if (unitState.equals(UnitSystem.Mi.toString())) {
				instance.unitSystem = UnitSystem.Mi;
			} else {
				instance.unitSystem = UnitSystem.NotInitialized;
			}
		}
		return instance;
	}

	// scanning callback
	void notifyDeviceFound(BluetoothDevice device) {
		// Listeners are called in the order they were added, on whichever thread runs the task,
		// which is the UI thread for every task posted here.
		for (BluetoothListener listener : Collections.synchronizedList(listeners)) {
			listener.onDeviceFound(device);
		}
	}

	// scan record callback
	void notifyDeviceData(BluetoothDevice device, int rssi, byte[] scanRecord) {
		for (BluetoothListener listener : Collections.synchronizedList(listeners)) {
			listener.onDeviceData(device, rssi, scanRecord);
		}
	}

	// connection callback
	void notifyServicesDiscovered(BluetoothGatt gatt) {
		for (BluetoothListener listener : Collections.synchronizedList(listeners)) {
			listener.onServicesDiscovered(gatt);
		}
	}

	// connection callback
	final void notifyDataReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
	                              String hexData, int type, byte[] data, String time, int state) {
		for (BluetoothListener listener : Collections.synchronizedList(listeners)) {
			listener.onCharacteristicData(
					gatt,
					gatt.getDevice(),
					characteristic.getService(),
					characteristic,
					hexData,
					type,
					data,
					time,
					state);
		}

	}

	// connection status callback
	void notifyConnectionChanged(boolean connected, BluetoothGatt gatt, BluetoothDevice device) {
		for (BluetoothListener listener : Collections.synchronizedList(listeners)) {
			if (connected) {
				listener.onConnected(gatt, device);
			} else {
				listener.onDisconnected(gatt, device);
			}
		}
	}

	// write call callback
	final void notifyCharacteristicWritten(boolean success, BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service, BluetoothGattCharacteristic characteristic, String msg) {
		for (BluetoothListener listener : Collections.synchronizedList(listeners)) {
			listener.onCharacteristicWritten(success, gatt, device, service, characteristic, msg);
		}
	}

	// scaning started callback
	final void notifyScanStarted() {
		for (BluetoothListener listener : Collections.synchronizedList(listeners)) {
			listener.onScanStarted();
		}
	}

	/**
	 * Returns this when Bluetooth LE is usable and null otherwise, so callers must check the
	 * result before chaining calls.
	 */
	public BluetoothCore init(Activity activity) {

		this.activity = activity;

		connectionState = ConnectionState.NotInitialized;

		if (initBluetooth()) {
			if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
				// Asks the user to turn the adapter on, with request code 1; the result goes to
				// the activity's onActivityResult.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(enableBtIntent, 1);
			}
			return this;
		}
		return null;
	}

	// callback function for discovered services and characteristics - Read from device with BLE

	public void notifyCharacteristicValue(BluetoothGattCharacteristic characteristic, int state) {
		// Drops values that arrive with no adapter or link, so listeners never get a null gatt.
		if ((bluetoothAdapter == null) || (gatt == null) || (characteristic == null)) {
			return;
		}

		// The task keeps the value the characteristic holds now, at callback time.
		activity.runOnUiThread(new CharacteristicChangedTask(this, characteristic, state));
	}


	/**
	 * Persists the enum name under "unit_state", which the constructor reads back on the next
	 * process start. commit writes synchronously.
	 */
	public void setUnitSystem(UnitSystem unitState) {
		unitSystem = unitState;
		Log.e("unitstate", "" + unitSystem);
		SharedPreferences.Editor editor = AppConfig.getInstance().getPreferences().edit();
		editor.putString("unit_state", instance.getUnitSystem().toString());
		editor.commit();

	}

	/**
	 * The list does not dedupe, so a listener added twice gets every event twice until it is
	 * removed twice.
	 */
	public void addListener(BluetoothListener listener) {
		listeners.add(listener);
	}

	public void removeListener(BluetoothListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Backed by a HashSet, so adding an item that is already present changes nothing.
	 */
	public void addSubscription(String item) {
		subscriptions.add(item);
	}

	/**
	 * Works in two steps. setCharacteristicNotification lets this side deliver
	 * onCharacteristicChanged, and the descriptor write tells the remote device to send
	 * notifications. If the first step fails, it is only logged and the descriptor is still
	 * written. The call returns silently when the service, characteristic or descriptor is
	 * missing. The write's completion reaches onDescriptorWrite, which only logs it.
	 */
	public void setNotificationEnabled(UUID service, UUID characteristicId, boolean enabled) {
		if ((bluetoothAdapter == null) || (gatt == null)) {
			return;
		}
		BluetoothGattService gattService = gatt.getService(service);
		if (gattService != null) {
			BluetoothGattCharacteristic characteristic =
					gattService.getCharacteristic(characteristicId);
			if (characteristic != null) {
				if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
					Log.e("BluetoothCore --- ","Setting proper notification status for characteristic failed!");
				}
				BluetoothGattDescriptor descriptor =
						characteristic.getDescriptor(DescriptorUuids.clientConfigDescriptor);
				if (descriptor != null) {
					if (enabled) {
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					} else {
						descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					}
					gatt.writeDescriptor(descriptor);
				}
			}
		}
	}

	/**
	 * Returns true once a connection attempt has started, not when the link is up; the link state
	 * arrives later in onConnectionStateChange.
	 */
	public boolean connectToDevice(int idx) {

		preferences = AppConfig.getInstance().getPreferences();

		savedDevices = new HashSet<String>();
		savedDevices = preferences.getStringSet("device_saved", savedDevices);

		// Accepts 0 to size-1: with three scanned devices, 2 connects and 3 or -1 returns false.
		if ((idx >= 0) && (idx <= (scannedDevices.size() - 1))) {

			// Drops the old link first. Its STATE_DISCONNECTED callback comes later and is
			// filtered in onConnectionStateChange.
			disconnectDevice();

			ScannedDevice scannedDevice = scannedDevices.get(idx);
			connectedDevice = scannedDevice;
			// Set before replacing gatt, so the old link's disconnect, which carries a gatt
			// different from this.gatt, does not reset the state or clear the new device.
			connectionState = ConnectionState.Connecting;

			// autoConnect false makes a direct attempt; every callback for the new link arrives on
			// this object.
			gatt = scannedDevice.getDevice().connectGatt(activity, false, this);

			return true;
		} else {
			return false;
		}

	}

	/**
	 * Reopens the link to the device of the last gatt, found by address in the scanned list.
	 * false when there is no such device.
	 */
	public boolean connect() {
		if (gatt == null) {
			return false;
		}
		// The probe has rssi 0 and no record, but ScannedDevice equality compares only addresses.
		// A miss gives -1, which connectToDevice rejects.
		return connectToDevice(scannedDevices.indexOf(new ScannedDevice(gatt.getDevice(), 0, null)));
	}

	/**
	 * Asks the device for the characteristic's value, which arrives in onCharacteristicRead. With
	 * notify, its notifications are switched on too.
	 */
	public void readCharacteristic(UUID target, UUID characteristicUUID, boolean notify) {
		if (gatt != null) {
			BluetoothGattService service = gatt.getService(target);
			// Does nothing when there is no link or either UUID is not found among the discovered
			// services.
			if (service != null && service.getCharacteristic(characteristicUUID) != null) {
				gatt.readCharacteristic(service.getCharacteristic(characteristicUUID));
				if (notify) {
					setNotificationEnabled(target, characteristicUUID, true);
				}
			}
		}
	}

	/**
	 * Sends the string as UTF-8 bytes.
	 */
	public boolean sendString(UUID target, UUID characteristic, String data) {
		return sendData(target, characteristic, data, false);
	}

	/**
	 * With null data, or if encoding fails, bytesToSend stays null and writeCharacteristic writes
	 * the characteristic's current value again.
	 */
	public boolean sendData(UUID target, UUID characteristic, String data, boolean hexData) {
		byte[] bytesToSend = null;
		if (data != null) {
			if (hexData) {
				bytesToSend = HexUtils.hexToBytes(data);

			} else {
				// getBytes with a charset name throws a checked exception, so the catch is needed
				// to compile.
				try {
					bytesToSend = data.getBytes("utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return writeCharacteristic(target, characteristic, bytesToSend);
	}

	/**
	 * Returns true when the write was handed to gatt, even if gatt.writeCharacteristic itself
	 * reports false. The real outcome arrives in onCharacteristicWrite and reaches listeners
	 * through CharacteristicWriteTask.
	 */
	public boolean writeCharacteristic(UUID target, UUID characteristicUUID, byte[] bytesToSend) {
		boolean result = false;
		if (gatt != null) {
			BluetoothGattService service = gatt.getService(target);
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
				if (characteristic != null) {
					if (bytesToSend != null) {
						characteristic.setValue(bytesToSend);

						Log.d("BluetoothCore --- ", "uuid[" + characteristicUUID + "] send data-> " + HexUtils.bytesToHex(bytesToSend));
					}

					gatt.writeCharacteristic(characteristic);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Needs activity set, which init does first. Returns true only when the manager, the adapter
	 * and the BLE feature are all present.
	 */
	public boolean initBluetooth() {
		bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			return false;
		} else {
			bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter == null) {
				return false;
			} else
				return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}
	}

	/**
	 * The scanning flag stops a second start. Clearing the list lets devices from the last scan
	 * count as new again and trigger DeviceFoundTask and ConnectTask.
	 */
	public void startScan() {
		if (!scanning) {
			Log.d("BluetoothCore --- ", "Starting scan " + ". " + " on thread:---" + Thread.currentThread().getName());

			scanning = true;
			scannedDevices.clear();

			activity.runOnUiThread(new ScanTask(this));
		}
	}

	/**
	 * Ignored when no scan is running, so it is safe to call twice.
	 */
	public void stopScan() {
		if (scanning) {
			Log.d("BluetoothCore --- ", "Stopping scan ");
			bluetoothAdapter.stopLeScan(this);
			scanning = false;

		}
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * Leaves connectionState alone, since connectToDevice sets Connecting right after. gatt is
	 * kept for connect(), and closing happens when the disconnect callback arrives.
	 */
	public void disconnectDevice() {
		//disconnect at connectToDevice
		if (gatt != null) {
			gatt.disconnect();
			if (connectedDevice != null) {
				connectedDevice.setConnected(false);
				connectedDevice = null;
			}
		}

	}

	/**
	 * Marks Disconnected at once, before the callback confirms it, and keeps gatt so connect() can
	 * reopen the link.
	 */
	public void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
			if (connectedDevice != null) {
				connectedDevice.setConnected(false);
				connectedDevice = null;
			}
		}
		connectionState = ConnectionState.Disconnected;
	}


	/**
	 * Returns the live synchronized list; a caller that iterates it must hold the list's own lock.
	 */
	public List<ScannedDevice> getScannedDevices() {
		return scannedDevices;
	}

	public UnitSystem getUnitSystem() {
		return unitSystem;
	}

	public Set<String> getSubscriptions() {
		return subscriptions;
	}

// interface implementation

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// State 1 marks a pushed notification, as opposed to 0 for a read.
		notifyCharacteristicValue(characteristic, 1); // new value notification


	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Log.d("BluetoothCore --- ", "onCharacteristicRead" + " on thread:---" + Thread.currentThread().getName());
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Failed reads reach no listener.
			notifyCharacteristicValue(characteristic, 0); // value read successfully;
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Log.d("BluetoothCore --- ", "onCharacteristicWrite" + " on thread:---" + Thread.currentThread().getName());

		// Builds a readable label from the device name and the names UuidNames gives for the
		// lowercased service and characteristic UUIDs.
		final String msg = "Device: " + gatt.getDevice().getName() +
				" Service: "
				+ UuidNames.serviceName(
				characteristic.getService().getUuid().toString().toLowerCase(Locale.getDefault()))
				+ " Characteristic: "
				+ UuidNames.characteristicName(
				characteristic.getUuid().toString().toLowerCase(Locale.getDefault()));

		// Posted for every status; the task turns the status into a success flag.
		activity.runOnUiThread(new CharacteristicWriteTask(this, status, characteristic, msg));
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Log.d("BluetoothCore --- ", "Connection changed for a device: " + gatt.getDevice().getName() + ", status changed to " + newState + " on thread:---" + Thread.currentThread().getName());
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			connectionState = ConnectionState.Connected;
			// connectedDevice is the entry chosen in connectToDevice before connectGatt.
			connectedDevice.setConnected(true);
			Log.i("BluetoothCore --- ", "Attempting to start service discovery:"

			);
			// The result arrives in onServicesDiscovered.
			gatt.discoverServices();

		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// A link that has ended is closed, so its client slot is freed.
			gatt.close();
			// Skipped while Connecting for the link replaced in connectToDevice, but not for a
			// failed attempt of the current one.
			if (connectionState != ConnectionState.Connecting || gatt == this.gatt) {
				connectionState = ConnectionState.Disconnected;
				connectedDevice = null;
				AppConfig appConfig = AppConfig.getInstance();
				// Saves the last position only when both coordinates are known. floatValue narrows
				// each double to a float, which keeps about seven significant digits.
				if (appConfig.getLatitude() != null && appConfig.getLongitude() != null) {
					SharedPreferences.Editor save = appConfig.getPreferences().edit();
					save.putFloat("latitude", appConfig.getLatitude().floatValue());
					save.putFloat("longitude", appConfig.getLongitude().floatValue());
					save.putString("latestPosition", appConfig.getLatestPosition());
					save.putString("latestPositionTime", TimeUtils.now());

					save.commit();
				}

			}
		}
		// Posted for every state change, including the disconnect of a replaced link, so listeners
		// also get onDisconnected for old gatt objects.
		activity.runOnUiThread(new ConnectionStateTask(this, newState, gatt));
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		Log.d("BluetoothCore --- ", "onDescriptorRead" + " on thread:---" + Thread.currentThread().getName());
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		Log.d("BluetoothCore --- ", "onDescriptorWrite" + " on thread:---" + Thread.currentThread().getName());
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		ScannedDevice sd = new ScannedDevice(device, rssi, scanRecord);

		// Reloaded on each result so the ConnectTask posted below sees the current saved set.
		preferences = AppConfig.getInstance().getPreferences();

		savedDevices = new HashSet<String>();
		savedDevices = preferences.getStringSet("device_saved", savedDevices);


		// Equality by address means each device is handled once per scan, however many
		// advertisements it sends.
		if (!scannedDevices.contains(sd)) {
			Log.d("BluetoothCore --- ", "Found a new device: " + device.getName() + " >>>on thread:---" + Thread.currentThread().getName());

			// Looks up a user alias stored under "Alias-" plus the device name.
			String deviceAlias = AppConfig.getInstance().getPreferences().getString("Alias-" + device.getName(), null);
			if (deviceAlias != null) sd.setAlias(deviceAlias);

			scannedDevices.add(sd);
			activity.runOnUiThread(new DeviceFoundTask(this, device, rssi, scanRecord));

			// Auto-connect is tried only while no link is being made or held; ConnectTask picks
			// the first saved device in the list.
			if (!((connectionState == ConnectionState.Connecting) || (connectionState == ConnectionState.Connected))) {

				Log.d("BluetoothCore --- ", "Connecting to a device: " + device.getName() + " >>>on thread:---" + Thread.currentThread().getName());

				activity.runOnUiThread(new ConnectTask(this, device));
			}

		}
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		Log.d("BluetoothCore --- ", "onReliableWriteCompleted" + " on thread:---" + Thread.currentThread().getName());
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.d("BluetoothCore --- ", "Services discovered" + " on thread:---" + Thread.currentThread().getName());

		// On success, walks every characteristic of every service and keeps the data
		// characteristic for later use; the config one is only logged.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			for (BluetoothGattService service : gatt.getServices()) {
				// iterate through services and pick desired one
				Log.d("BluetoothCore --- ", "Service:" + service.getUuid().toString());

				List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

				if (characteristics.isEmpty()) {
					Log.d("BluetoothCore --- ", "getCharacteristics is Empty!");
				} else {
					Log.d("BluetoothCore --- ", "getCharacteristics isn't Empty!");
				}

				Iterator<BluetoothGattCharacteristic> iterator = characteristics.iterator();

				while (iterator.hasNext()) {
					BluetoothGattCharacteristic characteristic = iterator.next();

					UUID uuid = characteristic.getUuid();

					Log.d("BluetoothCore --- ", "Characteristic:" + uuid.toString());


					if (uuid.equals(BikeUuids.dataCharacteristic)) {

						Log.d("BluetoothCore --- ", "DATA Characteristic:" + uuid.toString());
						dataCharacteristic = characteristic;
					} else if (uuid.equals(BikeUuids.configCharacteristic)) {

						Log.d("BluetoothCore --- ", "CONFIG Characteristic:" + uuid.toString());
					}


				}

			}
		}

		// Posted whatever the status, so listeners also hear about a failed discovery.
		activity.runOnUiThread(new ServicesDiscoveredTask(this, gatt));
	}
}
