/*
 * Feeds a ViewPager with tutorial pages: getCount is the length of IMAGES, and instantiateItem
 * pairs the picture and the string at the same position in one inflated page. The inflated view is
 * also the page's key, so isViewFromObject compares by identity and destroyItem removes that same
 * view from the container.
 */
package com.pelrevex.battle.fragments.game.tutorial;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrevex.battle.R;

/**
 * Pages of the tutorial, each a picture and a text from the tutorial_pages array.
 */
public class BTutorialAdapter extends PagerAdapter {

	/**
	 * One picture per entry of tutorial_pages, in the same order.
	 */
	private static final int[] IMAGES = {
			R.drawable.menu_map,
			R.drawable.menu_checkin,
			R.drawable.heart_full,
			R.drawable.menu_camp,
			R.drawable.menu_ranking
	};

	private final Activity activity;
	private final String[] texts;

	public BTutorialAdapter(Activity activity) {
		this.activity = activity;
		// The strings are read once here, and tutorial_pages needs at least as many entries as
		// IMAGES, because getCount counts IMAGES alone and texts is indexed by the same position.
		texts = activity.getResources().getStringArray(R.array.tutorial_pages);
	}

	@Override
	public int getCount() {
		return IMAGES.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = activity.getLayoutInflater().inflate(R.layout.v_tutorial_page, container, false);
		((ImageView) v.findViewById(R.id.tutorialImage)).setImageResource(IMAGES[position]);
		((TextView) v.findViewById(R.id.tutorialText)).setText(texts[position]);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
