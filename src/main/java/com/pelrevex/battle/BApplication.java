/*
 * Keeps the one application instance in a static field set in onCreate, so static helpers can post
 * work to the main thread, read the package version, load strings and plurals, and track the
 * current BActivity. Every static helper dereferences sharedApplication, so none of them may run
 * before onCreate has assigned it.
 */
package com.pelrevex.battle;

import android.app.Application;
import android.os.Handler;

import com.pelrevex.battle.components.BActivity;
import com.pelrevex.battle.push.BPush;

public class BApplication extends Application {

	public static BApplication sharedApplication;

	private Handler mainHandler = null;

	public static final void runOnMainThread(Runnable runnable) {
		sharedApplication.mainHandler.post(runnable);
	}

	public static final void runDelayed(Runnable runnable, long delay) {
		sharedApplication.mainHandler.postDelayed(runnable, delay);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sharedApplication = this;

		// The handler is bound to the main looper, so runnables posted from any thread run on the
		// UI thread.
		mainHandler = new Handler(getMainLooper());

		BPush.init(getApplicationContext());
	}

	/* Version */
	public static String getAppVersion() {
		String v = "";
		// If the package lookup throws, the empty string is returned.
		try {
			v = sharedApplication.getPackageManager().getPackageInfo(sharedApplication.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return v;
	}

	public static int getAppVersionCode() {
		int code = 0;
		try {
			code = sharedApplication.getPackageManager().getPackageInfo(sharedApplication.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		return code;
	}

	public static final String getStr(int resId) {
		return sharedApplication.getString(resId);
	}

	public static final String getPlural(int resId, int amount) {
		// amount both selects the plural form and fills the format argument, so a quantity string
		// such as "%d points" with amount 3 gives "3 points".
		return sharedApplication.getResources().getQuantityString(resId, amount, amount);
	}

	public static void setActivity(BActivity a) {
		sharedApplication.currentActivity = a;
	}

	public static void removeActivity(BActivity a) {
		// The field is cleared only if a is still the current activity, so a late call from an old
		// activity cannot clear a newer one.
		if (sharedApplication.currentActivity == a) {
			sharedApplication.currentActivity = null;
		}
	}

	public static BActivity getActivity() {
		return sharedApplication.currentActivity;
	}

	private BActivity currentActivity;
}
