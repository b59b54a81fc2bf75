/*
 * Feeds DiscoverActivity's device list from the scanned-device list held by bleManager, which is
 * read again on every call rather than copied. getView inflates item_bluetooth_device only when no
 * row is offered for reuse, caches the row's views in a DeviceViewHolder stored as the view tag,
 * then fills in the name, the address and the connected check mark for position i.
 */
package com.renvario.bike.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.ScannedDevice;

/**
 * 準備進行搜尋使用的
 */
class DiscoverDeviceAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	final DiscoverActivity discoverActivity;

	DiscoverDeviceAdapter(DiscoverActivity activity, Context context) {
		this.discoverActivity = activity;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Rows come straight from bleManager.getScannedDevices(); call notifyDataSetChanged whenever that
		// list changes.
		return discoverActivity.bleManager.getScannedDevices().size();
	}

	@Override
	public Object getItem(int i) {
		return discoverActivity.bleManager.getScannedDevices().get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position is also the id, so an id follows the list order rather than a particular
		// device.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		DeviceViewHolder holder;
		// A null view means there is no row to recycle; a recycled row already carries its holder
		// as its tag.
		if (view == null) {
			view = inflater.inflate(R.layout.item_bluetooth_device, null);
			holder = new DeviceViewHolder();
			holder.addressView = (TextView) view
					.findViewById(R.id.device_address);
			holder.nameView = (TextView) view.findViewById(R.id.device_name);
			holder.rssiView = (TextView) view.findViewById(R.id.device_rssi);
			holder.scanResultView = (TextView) view
					.findViewById(R.id.scan_result);
			holder.checkView = (ImageView) view.findViewById(R.id.img_check);
			view.setTag(holder);
		} else {
			holder = (DeviceViewHolder) view.getTag();
		}

		ScannedDevice scannedDevice = discoverActivity.bleManager
				.getScannedDevices().get(i);
		final String deviceName;

		// An alias takes priority over the advertised name, and the advertised name may itself be
		// null.
		if (scannedDevice.getAlias() == null) {
			deviceName = scannedDevice.getDevice().getName();
		} else {
			deviceName = scannedDevice.getAlias();
		}
		if (scannedDevice.isConnected()) {
			holder.checkView.setVisibility(View.VISIBLE);
		} else {
			holder.checkView.setVisibility(View.GONE);
		}
		// A null name and an empty name both show the unknown_device string.
		if (deviceName != null && deviceName.length() > 0) {
			holder.nameView.setText(deviceName);
		} else {
			holder.nameView.setText(R.string.unknown_device);
		}

		holder.addressView.setText(scannedDevice.getDevice().getAddress());

		return view;
	}

}
