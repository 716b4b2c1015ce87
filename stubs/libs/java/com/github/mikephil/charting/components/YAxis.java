/*
 * Stand-in for MPAndroidChart 2.x's YAxis: a value axis on one side of the chart.
 */
package com.github.mikephil.charting.components;

/**
 * A y axis (left or right).
 */
public class YAxis extends ComponentBase {
}
