package com.pelrevex.battle.commonviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button: the root of btn_big_blue, btn_big_grey and btn_small_red, and the popups'
 * ok/no buttons. Its look comes from the layouts.
 */
public class BButton extends Button {

	public BButton(Context context) {
		super(context);
	}

	public BButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
