/*
 * Shows the tutorial as swipeable pages from BTutorialAdapter, with a dot indicator tied to the
 * pager, and records the screen view.
 */
package com.pelrevex.battle.fragments.game.tutorial;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.helpers.BTracking;
import com.viewpagerindicator.CirclePageIndicator;

public class BTutorialFragment extends BFragment {

	private ViewPager pager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.f_tutorial, container, false);
		pager = (ViewPager) v.findViewById(R.id.pager);
		pager.setAdapter(new BTutorialAdapter(getActivity()));
		// Keeps one built page on each side of the current page.
		pager.setOffscreenPageLimit(1);
		CirclePageIndicator pIndicator = (CirclePageIndicator) v.findViewById(R.id.pagerIndicator);
		// The adapter must already be set, because the indicator reads the page count and position
		// from the pager's adapter.
		pIndicator.setViewPager(pager);

		BTracking.trackScreen(getScreenName());
		return v;
	}

	@Override
	protected String getScreenName() {
		return "Tutorial";
	}
	
}
