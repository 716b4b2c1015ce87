/*
 * Stand-in for slideexpandable's ActionSlideExpandableListView: a ListView whose adapter is
 * wrapped in a SlideExpandableListAdapter, so each row opens and closes. The rows' toggle and
 * expandable views are the app's ids named "expandable_toggle_button" and "expandable".
 */
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows open and close.
 */
public class ActionSlideExpandableListView extends ListView {

	public ActionSlideExpandableListView(Context context) {
		super(context);
	}

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionSlideExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the adapter's rows wrapped in a SlideExpandableListAdapter (what getAdapter() returns).
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		String pkg = getContext().getPackageName();
		int toggleId = getResources().getIdentifier("expandable_toggle_button", "id", pkg);
		int expandableId = getResources().getIdentifier("expandable", "id", pkg);
		super.setAdapter(new SlideExpandableListAdapter(adapter, toggleId, expandableId));
	}
}
