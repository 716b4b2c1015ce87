/*
 * Static helpers that read and steer an Activity's soft keyboard. Visibility is inferred from how
 * much of the display the window's visible frame leaves uncovered. Whole-window hide and show go
 * through the soft input mode, while per-view calls use InputMethodManager.
 * registerForLayoutEvents reports that inferred visibility on each global layout of the root view.
 */
package fr.evtetra.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class DVKeyboardNFocus {
	public interface KeyboardEventListener {
		public void onKeyboardVisibilityChange(boolean visible);
	}

	static public boolean isKeyboardVisible(Activity activity) {
		//Activity needs to be used as context
		Rect r = new Rect();

		//r will be populated with the coordinates of your view that area still visible.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

		// A difference above 128 pixels counts as visible: a 1920 display with a 1100 visible
		// frame gives 820, so true.
		int display_height = activity.getWindowManager().getDefaultDisplay().getHeight();
		int heightDiff = display_height - r.height();

		//Check if there is a keyboard
		return (heightDiff > 128); // if more than 128 pixels, its probably a keyboard...
	}
	
	static public void hideKeyboardFromSubviewsOfView(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view must be attached, since its window token picks the window whose keyboard is
		// hidden.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	static public void hideKeyboard(Activity activity) {
		activity.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Resetting to unspecified right after requesting hidden leaves no forced mode on the
		// window.
		DVKeyboardNFocus.resetKeyboard(activity);
	}
	
	static public void showKeyboard(Activity activity) {
		activity.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	static public void resetKeyboard(Activity activity) {
		activity.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
	}
	
	static public void showKeyboardForView(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}
	
	static public void registerForLayoutEvents(final View v, final KeyboardEventListener listener) {
		final View activityRootView = v.getRootView();
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				// The view's context must be an Activity, or this cast fails; the listener may
				// receive the same value repeatedly.
				listener.onKeyboardVisibilityChange(isKeyboardVisible((Activity)v.getContext()));
			}
		});
	}
}
