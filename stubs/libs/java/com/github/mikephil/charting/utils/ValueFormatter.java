/*
 * Stand-in for MPAndroidChart 2.x's ValueFormatter: turns a bar's value into the text drawn above
 * it.
 */
package com.github.mikephil.charting.utils;

/**
 * Formats drawn values.
 */
public interface ValueFormatter {
	String getFormattedValue(float value);
}
