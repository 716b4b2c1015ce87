package com.pelrevex.battle.commonviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, used in alert_dlg and v_checkin_btn. Its look comes from the layouts.
 */
public class BTextView extends TextView {

	public BTextView(Context context) {
		super(context);
	}

	public BTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
