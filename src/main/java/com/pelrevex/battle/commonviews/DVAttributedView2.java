/*
 * Same attribute-gathering base as DVAttributedView, but for RelativeLayout subclasses that build
 * their own children and inflate no layout.
 */
package com.pelrevex.battle.commonviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.HashMap;

public abstract class DVAttributedView2 extends RelativeLayout {
	
	/**
	 * Arrays are used as keys by reference, so getAttrRef needs the same styleable array instance
	 * used when the attributes were collected.
	 */
	private HashMap<int[], TypedArray> attrs = new HashMap<>();

	public DVAttributedView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		treatAttributes(context, attrs);
	}

	public DVAttributedView2(Context context) {
		super(context);
	}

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

		// The map is dropped after recycling, so attribute lookups are valid only during
		// onFinishInflate(boolean).
		attrs = null;
	}

	protected void onFinishInflate(boolean attributed) {
		
	}
	
	/**
	 * Returns the resource ID of the attribute, or 0 when it is unset.
	 */
	protected int getAttrRef(int[] attrGroup, int attr) {
		return attrs.get(attrGroup).getResourceId(attr, 0);
	}
}
