package com.pelrevex.battle.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Waiting dialog: a spinner and a message, shown while a request runs. Built in code, so it needs
 * no layout.
 */
public class ProgressHUD extends Dialog {

	public ProgressHUD(Context context) {
		super(context);
	}

	/**
	 * Shows a new HUD and returns it; the caller dismisses it. A cancelable HUD closes on Back or on
	 * a touch outside it, and then calls cancelListener (which may be null).
	 */
	public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		ProgressHUD hud = new ProgressHUD(context);
		hud.requestWindowFeature(Window.FEATURE_NO_TITLE);

		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);

		ProgressBar spinner = new ProgressBar(context);
		spinner.setIndeterminate(indeterminate);
		layout.addView(spinner);

		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setPadding(0, padding / 2, 0, 0);
		if (TextUtils.isEmpty(message)) {
			text.setVisibility(View.GONE);
		} else {
			text.setText(message);
		}
		layout.addView(text);

		hud.setContentView(layout);
		hud.setCancelable(cancelable);
		hud.setCanceledOnTouchOutside(cancelable);
		hud.setOnCancelListener(cancelListener);
		hud.show();
		return hud;
	}
}
