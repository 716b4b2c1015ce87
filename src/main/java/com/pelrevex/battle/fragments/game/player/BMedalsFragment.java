/*
 * Shows the medals list as a grid of icon and name cells. Tapping a cell opens BMedalFragment with
 * that medal's name and level. Nothing here fetches medals: the adapter reads the public medals
 * field, and a null value gives an empty grid.
 */
package com.pelrevex.battle.fragments.game.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pelrevex.battle.R;
import com.pelrevex.battle.components.BFragment;
import com.pelrevex.battle.fragments.game.medal.BMedalFragment;
import com.pelrevex.battle.helpers.BTracking;
import com.pelrevex.battle.model.BMedalModel;

import java.util.ArrayList;

public class BMedalsFragment
	extends BFragment
	{

	public class MedalGridAdapter
		extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// A null medals list counts as zero cells.
			return medals == null ? 0 : medals.size();
		}
		@Override
		public BMedalModel getItem(int position)
		{
			return medals.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			// Every cell gets id 0. The click handler uses position instead.
			return 0;
		}
		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			// A recycled cell is reused, and both of its fields are overwritten below.
			if (v == null)
				v = View.inflate(getActivity(), R.layout.v_profil_medal_cell, null);

			BMedalModel medal = getItem(position);

			TextView tv = (TextView) v.findViewById(R.id.name);
			tv.setText(medal.name);

			ImageView iv = (ImageView) v.findViewById(R.id.icon);
			// imageUrl is used as given, unlike friend avatars, which go through
			// BNetwork.buildImageUrl.
			UrlImageViewHelper.setUrlDrawable(iv, medal.imageUrl, R.drawable.loading);
			return v;
		}
	}

	private GridView			grid;
	private MedalGridAdapter	adapter;

	/**
	 * Set from outside this class. The adapter reads it on every getCount and getItem.
	 */
	public ArrayList<BMedalModel>	medals;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.f_profil_medals, container, false);
		v.setClickable(true);

		grid = (GridView) v.findViewById(R.id.gridview);
		adapter = new MedalGridAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				BMedalModel medal = adapter.getItem(position);
				BMedalFragment fragment = new BMedalFragment();
				fragment.name = medal.name;
				// The medal's level is handed over as the grade field.
				fragment.grade = medal.level;
				switchTo(fragment);
			}
		});

		BTracking.trackScreen(getScreenName());
		return v;
	}
	
	@Override
	protected String getScreenName()
	{
		return "Player's medals";
	}
}
