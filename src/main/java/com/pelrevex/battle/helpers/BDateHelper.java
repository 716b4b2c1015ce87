package com.pelrevex.battle.helpers;

import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;

import org.joda.time.DateTime;

/**
 * Dates as the time elapsed since them, in French ("il y a 5 minutes").
 */
public class BDateHelper {

	/**
	 * Counts whole minutes, then hours, days, months (30 days) and years (365 days), using the
	 * largest unit that reaches 1. Less than a minute, or a date in the future, gives
	 * date_ago_now. A null date gives "".
	 */
	public static String dateAgo(DateTime date) {
		if (date == null) {
			return "";
		}
		long minutes = (System.currentTimeMillis() - date.getMillis()) / 60000;
		long hours = minutes / 60;
		long days = hours / 24;

		if (minutes < 1) {
			return BApplication.getStr(R.string.date_ago_now);
		} else if (hours < 1) {
			return BApplication.getPlural(R.plurals.date_ago_minutes, (int) minutes);
		} else if (days < 1) {
			return BApplication.getPlural(R.plurals.date_ago_hours, (int) hours);
		} else if (days < 30) {
			return BApplication.getPlural(R.plurals.date_ago_days, (int) days);
		} else if (days < 365) {
			return BApplication.getPlural(R.plurals.date_ago_months, (int) (days / 30));
		}
		return BApplication.getPlural(R.plurals.date_ago_years, (int) (days / 365));
	}
}
