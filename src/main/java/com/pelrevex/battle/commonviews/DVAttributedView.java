/*
 * Base for custom views that wrap one inflated layout inside a FrameLayout and read custom XML
 * attributes. The constructor collects one TypedArray per attribute group that the subclass
 * declares, then inflates its layout. onFinishInflate passes control to the subclass hook, then
 * recycles all of them.
 */
package com.pelrevex.battle.commonviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

public abstract class DVAttributedView extends FrameLayout {
	
	/**
	 * Keys are the styleable arrays themselves and are compared by reference, so getAttrRef must
	 * receive the same R.styleable array returned by getStylableAttributesGroups.
	 */
	private HashMap<int[], TypedArray> attrs = new HashMap<>();
	
	public View encapsulatedView;
	
	public DVAttributedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		treatAttributes(context, attrs);
		createView();
	}

	public DVAttributedView(Context context) {
		super(context);
		createView();
	}

	protected void createView() {
		// The layout is inflated without a parent and then added as the only child, filling the
		// width and wrapping the height.
		encapsulatedView = inflate(getContext(), getLayoutId(), null);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(encapsulatedView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	}
	
	protected abstract int getLayoutId();
	protected abstract int[][] getStylableAttributesGroups();
	
	void treatAttributes(Context context, AttributeSet attrs) {
		for (int[] attrGroup : getStylableAttributesGroups()) {
			this.attrs.put(attrGroup, context.getTheme().obtainStyledAttributes(
					attrs,
					attrGroup,
					0, 0));
		}
	}
	
	@Override
	protected final void onFinishInflate() {
		super.onFinishInflate();
		
		onFinishInflate(attrs != null);

		for (TypedArray typedArray : attrs.values()) {
			typedArray.recycle();
		}

		// After recycling, attrs is null, so getAttrRef works only inside
		// onFinishInflate(boolean).
		attrs = null;
	}

	protected void onFinishInflate(boolean attributed) {
		
	}
	
	/**
	 * Returns 0 when the attribute is absent or holds no resource reference.
	 */
	protected int getAttrRef(int[] attrGroup, int attr) {
		return attrs.get(attrGroup).getResourceId(attr, 0);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		encapsulatedView.setOnClickListener(l);
	}
}
