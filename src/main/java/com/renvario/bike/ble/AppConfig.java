/*
 * Holds one app-wide instance with the context, the SharedPreferences file "Bike+", and user,
 * position and version fields that other classes read and set. init must run before any preference
 * access, because getPreferences returns null until then. BluetoothCore's constructor reads
 * "unit_state" from these preferences, so init has to come before the first
 * BluetoothCore.getInstance. On disconnect, BluetoothCore reads latitude, longitude and
 * latestPosition and saves them only when both coordinates are non-null.
 */
package com.renvario.bike.ble;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {

	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static AppConfig instance = new AppConfig();
	private boolean initialized = false;

	private Context context;
	private SharedPreferences preferences;
	private Activity mainActivity;
	private String userName;
	private String userEmail;
	private Double latitude;
	private Double longitude;
	private String latestPosition;
	private String positionTime;
	private String appName;
	private String versionName;
	private int versionCode;

	// access to class
	public static AppConfig getInstance() {
		return instance;
	}

	private AppConfig() {
	}

	/**
	 * Stores the context and opens the private preference file that every getPreferences caller
	 * shares.
	 */
	public void init(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("Bike+", Context.MODE_PRIVATE);

		instance.initialized = true;
	}

	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	// access preferences
	public SharedPreferences getPreferences() {
		return preferences;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public void setPositionTime(String positionTime) {
		this.positionTime = positionTime;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getLatestPosition() {
		return latestPosition;
	}
}
