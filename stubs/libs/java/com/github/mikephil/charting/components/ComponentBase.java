/*
 * Stand-in for MPAndroidChart 2.x's ComponentBase: a part of a chart (axis, legend) that can be
 * switched off.
 */
package com.github.mikephil.charting.components;

/**
 * A part of a chart that is drawn only when enabled.
 */
public abstract class ComponentBase {
	private boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
