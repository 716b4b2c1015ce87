/*
 * Stand-in for MPAndroidChart 2.x's Legend: the colour and label of each series under the chart.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's legend.
 */
public class Legend extends ComponentBase {
}
