package fr.evtetra.android.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DVViewHelper {

	/**
	 * The first view of the given type in the activity's view tree, searched depth first from the
	 * window's root view (a parent before its children, children in order), or null.
	 */
	public static <T> T getFirstViewOfTypeDepthFirst(Class<T> type, Activity activity) {
		return getFirstViewOfTypeDepthFirst(type, activity.getWindow().getDecorView());
	}

	private static <T> T getFirstViewOfTypeDepthFirst(Class<T> type, View view) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = getFirstViewOfTypeDepthFirst(type, group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
