/*
 * Shows the current and total runtime, in minutes, passed in by the starting intent. onCreate
 * reads total_runtime from preferences, but onStart overwrites totalRuntime from the extras before
 * display, so the extras decide what is shown.
 */
package com.renvario.bike.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.AppConfig;

public class RuntimeActivity extends Activity implements View.OnClickListener {

	private long totalRuntime;
	private long currentRuntime;

	private SharedPreferences prefs;

	private void loadRuntimeExtras() {
		// Requires the starting intent to carry extras. The current value is read as an int and
		// the total as a long, so a key that is missing or stored with another type reads as 0.
		Bundle extras = getIntent().getExtras();

		this.currentRuntime = extras.getInt("value_current_runtime");
		this.totalRuntime = extras.getLong("value_total_runtime");
	}

	@Override
	public void onClick(View view) {
		// Only the top-bar button, shown as a back arrow, does anything: it closes the screen.
		switch (view.getId()) {
		case R.id.top_bar_switch:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_runtime);
		((TextView) findViewById(R.id.topbar_title)).setText(R.string.label_main_menu_runtime);
		((ImageButton) findViewById(R.id.top_bar_switch)).setImageResource(R.drawable.top_bar_turnback_image);
		findViewById(R.id.top_bar_switch).setOnClickListener(this);
		findViewById(R.id.top_bar_set).setVisibility(View.INVISIBLE);

		prefs = AppConfig.getInstance().getPreferences();
		totalRuntime = prefs.getInt("total_runtime", 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		loadRuntimeExtras();

		((TextView) findViewById(R.id.current_runtime_value))
				.setText(currentRuntime + "min");
		((TextView) findViewById(R.id.total_runtime_value))
				.setText(totalRuntime + "min");
	}
}
