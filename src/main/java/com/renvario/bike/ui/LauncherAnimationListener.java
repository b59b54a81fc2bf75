/*
 * Acts only when the launcher animation ends, first recording version info on LauncherActivity and
 * then opening the main activity; start and repeat events do nothing.
 */
package com.renvario.bike.ui;

import android.view.animation.Animation;

class LauncherAnimationListener implements Animation.AnimationListener {
	final LauncherActivity launcherActivity;
	LauncherAnimationListener(LauncherActivity launcherActivity) {
		this.launcherActivity = launcherActivity;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		launcherActivity.recordVersionInfo();
		launcherActivity.openMainActivity();	
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
