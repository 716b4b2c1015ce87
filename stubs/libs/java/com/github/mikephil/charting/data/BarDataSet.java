/*
 * Stand-in for MPAndroidChart 2.x's BarDataSet: a series of bars with their colours, the space
 * between bars, the shadow colour and how their values are written.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of bars.
 */
public class BarDataSet {
	private final List<BarEntry> yVals;
	private final String label;
	private int[] colors = {0xff8cc4e8};
	private int barShadowColor = 0xffd7d7d7;
	private float valueTextSize = 7f;
	private float barSpace = 0.15f;
	private ValueFormatter valueFormatter;

	public BarDataSet(List<BarEntry> yVals, String label) {
		this.yVals = new ArrayList<BarEntry>(yVals);
		this.label = label;
	}

	/** Colour drawn over the bar's whole height behind it. */
	public void setBarShadowColor(int color) {
		barShadowColor = color;
	}

	/** Bar i takes colour i, in turn (colours are reused when there are fewer). */
	public void setColors(int[] colors) {
		this.colors = colors.clone();
	}

	/** Size of the value texts, in dp. */
	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	/** Space left around a bar, in percent of its slot. */
	public void setBarSpacePercent(float percent) {
		barSpace = percent / 100f;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		valueFormatter = formatter;
	}

	public List<BarEntry> getYVals() {
		return yVals;
	}

	public String getLabel() {
		return label;
	}

	public int getColor(int index) {
		return colors.length == 0 ? 0 : colors[index % colors.length];
	}

	public int getBarShadowColor() {
		return barShadowColor;
	}

	public float getValueTextSize() {
		return valueTextSize;
	}

	/** Space around a bar, as a fraction of its slot. */
	public float getBarSpace() {
		return barSpace;
	}

	/**
	 * Null when the values are written as they are.
	 */
	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}
}
