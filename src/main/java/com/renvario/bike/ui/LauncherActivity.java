/*
 * Splash screen. onCreate initialises AppConfig with the application context and registers this
 * activity with it, and onStart fades the launcher image from 10% to full opacity over 3 s under a
 * LauncherAnimationListener. openMainActivity opens MainActivity and closes this screen.
 * recordVersionInfo copies the label, version name and version code of a fixed package name into
 * AppConfig.
 */
package com.renvario.bike.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.renvario.android.bike.R;
import com.renvario.bike.ble.AppConfig;

public class LauncherActivity extends Activity {
	
	
	
    final  void recordVersionInfo(){
        PackageInfo packageInfo;

        PackageManager packageManager = getPackageManager();
        try {
            // If that package is not found, the method returns without changing AppConfig.
            packageInfo = packageManager.getPackageInfo("com.renvario.bike", PackageManager.GET_ACTIVITIES);
            if (packageInfo == null) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) { 
            e.printStackTrace();
            return;
        }
        String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();

        String versionName =  packageInfo.versionName;
        int versionCode = packageInfo.versionCode;
        Log.i("vN", ""+versionCode);
        AppConfig.getInstance().setAppName(appName);
        AppConfig.getInstance().setVersionName(versionName);
        AppConfig.getInstance().setVersionCode(versionCode);
    }
    
    
	final void openMainActivity() {
		

		SharedPreferences prefs = AppConfig.getInstance().getPreferences();
		prefs.getString("first_launching", "true");
	
			// MainActivity opens whatever first_launching holds; CLEAR_TOP drops activities above
			// an existing MainActivity, and finish removes this screen from the back stack.
			Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AppConfig is initialised before the layout is set and before this activity registers
		// with it.
		AppConfig.getInstance().init(getApplicationContext());
		setContentView(R.layout.layout_launcher);
		AppConfig.getInstance().setMainActivity(LauncherActivity.this);
	
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		ImageView image = (ImageView)findViewById(R.id.launcher_image);
		AlphaAnimation alpha= new AlphaAnimation(0.1f,1.0f);
		alpha.setDuration(3000);
		alpha.setAnimationListener(new LauncherAnimationListener(this));
		image.setAnimation(alpha);
		
	}
	
	
	
}
