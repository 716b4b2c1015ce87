/*
 * Stand-in for slideexpandable's SlideExpandableListAdapter: wraps a ListAdapter; each row has a
 * toggle view and an expandable view (given by id); a click on the toggle shows the row's
 * expandable part and hides the one open before, or hides it when it is the open one. At most one
 * row is open: lastOpenPosition (-1 when none). The stand-in shows and hides without sliding.
 */
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * A list adapter whose rows open and close.
 */
public class SlideExpandableListAdapter implements WrapperListAdapter {
	private final ListAdapter wrapped;
	private final int toggleButtonId;
	private final int expandableViewId;
	/** The open row's expandable view, while it still shows that row. */
	private View openView;

	/** Position of the open row, or -1. */
	public int lastOpenPosition = -1;

	public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
		this.wrapped = wrapped;
		this.toggleButtonId = toggleButtonId;
		this.expandableViewId = expandableViewId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = wrapped.getView(position, convertView, parent);
		View toggle = row.findViewById(toggleButtonId);
		final View expandable = row.findViewById(expandableViewId);
		if (toggle == null || expandable == null)
			throw new IllegalStateException("A row needs a toggle view and an expandable view (ids "
					+ toggleButtonId + ", " + expandableViewId + ")");

		expandable.setVisibility(position == lastOpenPosition ? View.VISIBLE : View.GONE);
		if (position == lastOpenPosition)
			openView = expandable;
		else if (expandable == openView)
			openView = null; // recycled for another row
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle(expandable, position);
			}
		});
		return row;
	}

	private void toggle(View expandable, int position) {
		if (position == lastOpenPosition) {
			expandable.setVisibility(View.GONE);
			lastOpenPosition = -1;
			openView = null;
			return;
		}
		if (openView != null)
			openView.setVisibility(View.GONE);
		expandable.setVisibility(View.VISIBLE);
		lastOpenPosition = position;
		openView = expandable;
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}
}
