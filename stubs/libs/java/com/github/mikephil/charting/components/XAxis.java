/*
 * Stand-in for MPAndroidChart 2.x's XAxis: the chart's base line and x labels.
 */
package com.github.mikephil.charting.components;

/**
 * The x axis.
 */
public class XAxis extends ComponentBase {
}
