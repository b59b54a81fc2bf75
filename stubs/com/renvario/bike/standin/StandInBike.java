/*
 * Stand-in for the bike's BLE controller, a device that is not rebuilt here. It advertises to the
 * LE scans on Robolectric's shadow adapter, serves each gatt the app opens to it with the bike's
 * service, and answers what the app writes from its own state, every callback later through the
 * main looper as a radio would.
 */
package com.renvario.bike.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.renvario.bike.ble.BikeUuids;
import com.renvario.bike.ble.DescriptorUuids;
import com.renvario.bike.ble.ServiceUuids;
import com.renvario.bike.util.HexUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInBike {
	public final BluetoothDevice device;
	public String name;
	public String password;
	/** What the app wrote on the data characteristic: text as text, frames as upper-case hex. */
	public final List<String> received = new ArrayList<>();

	public int gear;
	public int pullMode;
	public int lamp;
	public int started;
	public int voltageLevel = 36;
	public int maxSpeedTenths = 250;
	public int diameter = 20;
	public int software = 0x21;
	public int firmware = 0x13;
	private int errorCode;
	private int speed;
	private int voltageRaw;
	private int currentRuntime;
	private int totalRuntime;
	private int tripTurns;
	private int totalTurns;

	/** How many reads of the config characteristic the app asked for. */
	public int reads;
	/** While set, each link the app opens fails, as one out of reach does. */
	public boolean refuseLink;
	/** While set, the replies to a write come back to back from the radio's binder thread. */
	public boolean fromBinderThread;

	private final Handler radio = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private Radio link;

	public StandInBike(String address, String name, String password) {
		this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		this.name = name;
		this.password = password;
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::serve);
		setVoltage(40f);
	}

	public void setSpeed(int kmh) {
		speed = kmh;
	}

	public void setErrorCode(int code) {
		errorCode = code;
	}

	public void setVoltage(float volts) {
		voltageRaw = Math.round(volts * 51.2f);
	}

	public void setRuntimes(int current, int total) {
		currentRuntime = current;
		totalRuntime = total;
	}

	public void setTurns(int trip, int total) {
		tripTurns = trip;
		totalTurns = total;
	}

	/** One advertisement to every LE scan running on the adapter. */
	public void advertise() {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		byte[] record = new byte[nameBytes.length + 2];
		record[0] = (byte) (nameBytes.length + 1);
		record[1] = 0x09;
		System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			scan.onLeScan(device, -60, record);
		}
	}

	/** Rides out of range: the link drops and the app hears STATE_DISCONNECTED. */
	public void dropLink() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public boolean isLinked() {
		return link != null && link.linked;
	}

	private void serve(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		BluetoothGattService service = new BluetoothGattService(ServiceUuids.serviceUuid,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BikeUuids.dataCharacteristic,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic config = new BluetoothGattCharacteristic(BikeUuids.configCharacteristic,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		config.setValue(new byte[0]);
		config.addDescriptor(new BluetoothGattDescriptor(DescriptorUuids.clientConfigDescriptor,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(data);
		service.addCharacteristic(config);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(config);
		link = new Radio(shadow.getGattCallback(), config);
		shadow.setGattCallback(link);
		if (refuseLink) {
			link.onConnectionStateChange(newGatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
		} else {
			newGatt.connect();
		}
	}

	/**
	 * The app's callback behind a radio: each call arrives later on the main looper. The bike
	 * notifies once the app has switched notifications on through the 0x2902 descriptor.
	 */
	private class Radio extends BluetoothGattCallback {
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic config;
		boolean linked;
		boolean notifying;

		Radio(BluetoothGattCallback app, BluetoothGattCharacteristic config) {
			this.app = app;
			this.config = config;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			linked = newState == BluetoothProfile.STATE_CONNECTED;
			radio.post(() -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			radio.post(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			radio.post(() -> app.onDescriptorWrite(g, descriptor, status));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
			reads++;
			radio.post(() -> app.onCharacteristicRead(g, ch, value, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			byte[] written = ch.getValue().clone();
			radio.post(() -> app.onCharacteristicWrite(g, ch, status));
			if (linked && ch.getUuid().equals(BikeUuids.dataCharacteristic)) {
				for (byte[] reply : answer(written)) {
					Runnable notify = () -> {
						config.setValue(reply);
						if (notifying) {
							app.onCharacteristicChanged(g, config, reply);
						}
					};
					if (fromBinderThread) {
						binder(notify);
					} else {
						radio.post(notify);
					}
				}
			}
		}

		/** Runs the call on a thread of its own and waits for it, as the radio's binder would. */
		void binder(Runnable call) {
			Thread thread = new Thread(call, "binder");
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The replies to one write, computed from the bike's state. */
	private List<byte[]> answer(byte[] written) {
		List<byte[]> replies = new ArrayList<>();
		String text = new String(written, StandardCharsets.UTF_8);
		boolean isText = text.chars().allMatch(c -> c == '\n' || (c >= 0x20 && c < 0x7F));
		received.add(isText ? text : HexUtils.bytesToHex(written));
		if (isText) {
			if (text.startsWith("CODE=")) {
				replies.add(bytes(text.substring(5).equals(password) ? "CODE_OK" : "CODE_NG"));
			} else if (text.equals("RC")) {
				replies.add(bytes("CODE=" + password));
			} else if (text.startsWith("SC+")) {
				password = text.substring(3);
			} else if (text.startsWith("SN+")) {
				name = text.substring(3);
				shadowOf(device).setName(name);
			}
		} else if (written.length == 5 && (written[0] & 0xFF) == 0xAA && (written[4] & 0xFF) == 0xBB) {
			int value = (written[2] & 0xFF) << 8 | (written[3] & 0xFF);
			switch (written[1] & 0xFF) {
			case 0x0F:
				replies.add(statusFrame());
				replies.add(odometerFrame());
				break;
			case 0x1F:
				maxSpeedTenths = value;
				break;
			case 0x2F:
				diameter = value;
				break;
			case 0x3F:
				gear = value;
				break;
			case 0x4F:
				lamp = value;
				break;
			case 0x5F:
				started = value;
				break;
			case 0x6F:
				pullMode = value;
				break;
			}
		}
		return replies;
	}

	private byte[] statusFrame() {
		int period = speed == 0 ? 0 : diameter * 288 / speed;
		return new byte[] {(byte) 0xAA, (byte) gear, (byte) pullMode, (byte) (started * 16 + lamp),
				(byte) errorCode, (byte) voltageLevel, (byte) (voltageRaw >> 8), (byte) voltageRaw,
				(byte) (period >> 8), (byte) period, (byte) software, (byte) firmware, 0, (byte) 0xBB};
	}

	private byte[] odometerFrame() {
		return new byte[] {(byte) 0xCC, (byte) (maxSpeedTenths >> 8), (byte) maxSpeedTenths, (byte) diameter,
				(byte) (currentRuntime >> 8), (byte) currentRuntime,
				(byte) (totalRuntime >> 16), (byte) (totalRuntime >> 8), (byte) totalRuntime,
				(byte) (tripTurns >> 16), (byte) (tripTurns >> 8), (byte) tripTurns,
				(byte) (totalTurns >> 24), (byte) (totalTurns >> 16), (byte) (totalTurns >> 8), (byte) totalTurns,
				0, (byte) 0xDD};
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
