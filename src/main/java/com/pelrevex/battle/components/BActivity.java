package com.pelrevex.battle.components;

import android.app.Activity;
import android.os.Bundle;

import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.manager.BLocationManager;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base activity of the app. It is BApplication's current activity from onCreate and each onResume
 * until its onDestroy, so a permission request made while it is paused (the permission dialog
 * pauses it) still finds it. Permission results go through EasyPermissions, and a granted location
 * permission starts location again.
 */
public class BActivity extends Activity implements EasyPermissions.PermissionCallbacks {

	/**
	 * Set by startLocationManager; null until then.
	 */
	protected BLocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BApplication.setActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to an older activity makes it current again.
		BApplication.setActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Clears only if no newer activity registered meanwhile.
		BApplication.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Starts location updates with the 70 m accuracy the login uses. Without the location
	 * permission, BLocationManager asks for it and onPermissionsGranted calls this again.
	 */
	protected void startLocationManager() {
		locationManager = BLocationManager.inst();
		locationManager.start(70);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions calls back onPermissionsGranted or onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		if (requestCode == BLocationManager.LOCATION_PERMISSION_REQUEST_CODE) {
			startLocationManager();
		}
	}

	/**
	 * Location stays off; the screens that need a fix report the missing location themselves.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
	}
}
