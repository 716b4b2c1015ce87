/*
 * Stand-in for AppRater (org.codechimp.apprater): counts the app's launches and the days since
 * the first one in SharedPreferences and, once both reach the numbers given, asks the user to rate
 * the app: Rate opens its store page, Later starts the count again with the remind numbers, No
 * never asks again.
 */
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks for a rating after some use.
 */
public class AppRater {
	private static final String PREFS = "apprater";
	private static final String KEY_LAUNCHES = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
	private static final String KEY_REMIND = "remind_later";
	private static final String KEY_NEVER = "dont_show_again";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static boolean lightTheme = false;

	private AppRater() {
	}

	/**
	 * The question uses the light dialog theme.
	 */
	public static void setLightTheme() {
		lightTheme = true;
	}

	/**
	 * Counts this launch, then asks when the launches and the days since the first counted launch
	 * both reach their numbers: the first ones, or after a Later the remind ones.
	 */
	public static void app_launched(Context context, int daysUntilPrompt, int launchesUntilPrompt, int daysForRemind, int launchesForRemind) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_NEVER, false))
			return;

		long now = System.currentTimeMillis();
		long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		if (firstLaunch == 0)
			firstLaunch = now;
		prefs.edit().putLong(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();

		boolean remind = prefs.getBoolean(KEY_REMIND, false);
		int days = remind ? daysForRemind : daysUntilPrompt;
		int launchesNeeded = remind ? launchesForRemind : launchesUntilPrompt;
		if (launches >= launchesNeeded && now >= firstLaunch + days * DAY)
			showRateDialog(context, prefs);
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		int theme = lightTheme ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : android.R.style.Theme_DeviceDefault_Dialog_Alert;
		new AlertDialog.Builder(context, theme)
				.setTitle("Noter " + appName)
				.setMessage("Vous aimez " + appName + " ? Prenez un moment pour lui donner une note. Merci de votre soutien !")
				.setPositiveButton("Noter", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_NEVER, true).commit();
						openStorePage(context);
					}
				})
				.setNeutralButton("Plus tard", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong(KEY_LAUNCHES, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
								.putBoolean(KEY_REMIND, true).commit();
					}
				})
				.setNegativeButton("Non merci", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_NEVER, true).commit();
					}
				})
				.show();
	}

	/**
	 * The store app's page of this app, or its web page when no store app is there.
	 */
	private static void openStorePage(Context context) {
		String id = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
		}
	}
}
