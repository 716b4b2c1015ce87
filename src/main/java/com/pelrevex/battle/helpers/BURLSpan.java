package com.pelrevex.battle.helpers;

import android.text.style.URLSpan;
import android.view.View;

/**
 * Link of the news HTML that opens a game screen. The href names the kind of target as its
 * scheme and the target as a path encoded like BHtmlHelper.encode:
 * "district://Name", "user://Name", "medal://Name" or "medal://Name/grade".
 * Any other link opens as a plain URLSpan does.
 */
public class BURLSpan extends URLSpan {

	private static final String DISTRICT = "district://";
	private static final String USER = "user://";
	private static final String MEDAL = "medal://";

	private BURLSpanListener listener;

	public BURLSpan(String url, BURLSpanListener listener) {
		super(url);
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		String url = getURL();
		if (url.startsWith(DISTRICT)) {
			listener.onDistrictClicked(BHtmlHelper.decode(url.substring(DISTRICT.length())));
		} else if (url.startsWith(USER)) {
			listener.onUserClicked(BHtmlHelper.decode(url.substring(USER.length())));
		} else if (url.startsWith(MEDAL)) {
			listener.onMedalClicked(BHtmlHelper.decode(url.substring(MEDAL.length())));
		} else {
			super.onClick(widget);
		}
	}
}
