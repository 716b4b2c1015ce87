/*
 * Stand-in for MPAndroidChart 2.x's BarData: the x labels and the bar series of a bar chart, with
 * the space between groups of bars.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What a BarChart shows.
 */
public class BarData {
	private final List<String> xVals;
	private final List<BarDataSet> dataSets = new ArrayList<BarDataSet>();
	private float groupSpace = 0.8f;

	/**
	 * One label per x index, and one series.
	 */
	public BarData(List<String> xVals, BarDataSet dataSet) {
		this.xVals = new ArrayList<String>(xVals);
		dataSets.add(dataSet);
	}

	/**
	 * Space between two groups of bars, in percent of a bar's width.
	 */
	public void setGroupSpace(float percent) {
		groupSpace = percent / 100f;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<BarDataSet> getDataSets() {
		return dataSets;
	}

	/**
	 * Space between two groups, as a fraction of a bar's width.
	 */
	public float getGroupSpace() {
		return groupSpace;
	}
}
