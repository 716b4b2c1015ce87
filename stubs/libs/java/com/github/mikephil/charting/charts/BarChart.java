/*
 * Stand-in for MPAndroidChart 2.x's BarChart: a plain view that keeps its BarData and draws it
 * plainly: one bar per entry in its series colour, the formatted value above it, the grid
 * background, borders, axes and legend when switched on, the description, and animateY growing
 * the bars.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * A bar chart.
 */
public class BarChart extends View {
	private BarData data;
	private String noDataText = "Aucune donnée";
	private String description = "";
	private boolean touchEnabled = true;
	private boolean drawBorders = false;
	private boolean drawGridBackground = true;
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final XAxis xAxis = new XAxis();
	private final Legend legend = new Legend();
	/** Share of their height the bars are drawn at (grows during animateY). */
	private float phaseY = 1f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Text shown while there is no data. */
	public void setNoDataText(String text) {
		noDataText = text;
	}

	/** Text written in the bottom right corner. */
	public void setDescription(String desc) {
		description = desc;
	}

	/**
	 * The chart has no gestures; with touch off it leaves touches to its parents.
	 */
	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void setDrawBorders(boolean enabled) {
		drawBorders = enabled;
	}

	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setData(BarData data) {
		this.data = data;
		invalidate();
	}

	/**
	 * The data shown, or null.
	 */
	public BarData getData() {
		return data;
	}

	/**
	 * Grows the bars from the bottom over the given time.
	 */
	public void animateY(int durationMillis) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMillis);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				phaseY = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	/**
	 * Unlike MPAndroidChart's bar chart, which handles drag, pinch zoom and tap highlighting, this
	 * stub has no gestures of its own. With touch on, it answers touches as a plain View does;
	 * with touch off, it takes none and leaves them to its parents.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return touchEnabled && super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float dp = getResources().getDisplayMetrics().density;
		paint.setTextSize(10 * dp);
		paint.setTextAlign(Paint.Align.CENTER);

		int groups = 0;
		float max = 0;
		if (data != null) {
			groups = data.getXVals().size();
			for (BarDataSet set : data.getDataSets()) {
				for (BarEntry e : set.getYVals()) {
					groups = Math.max(groups, e.getXIndex() + 1);
					max = Math.max(max, e.getVal());
				}
			}
		}
		if (groups == 0) {
			paint.setColor(0xff404040);
			canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
			return;
		}
		if (max <= 0)
			max = 1;

		float left = axisLeft.isEnabled() ? 30 * dp : 0;
		float right = getWidth() - (axisRight.isEnabled() ? 30 * dp : 0);
		float top = 16 * dp;
		float bottom = getHeight() - (xAxis.isEnabled() ? 14 * dp : 0) - (legend.isEnabled() ? 16 * dp : 0);

		if (drawGridBackground) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xfff0f0f0);
			canvas.drawRect(left, top, right, bottom, paint);
		}

		// Each x index is a group of one bar per series, with groupSpace bar widths between groups.
		int sets = data.getDataSets().size();
		float gap = data.getGroupSpace();
		float unit = (right - left) / (groups * (sets + gap));
		for (int j = 0; j < sets; j++) {
			BarDataSet set = data.getDataSets().get(j);
			float space = unit * set.getBarSpace() / 2;
			for (int k = 0; k < set.getYVals().size(); k++) {
				BarEntry e = set.getYVals().get(k);
				float x0 = left + e.getXIndex() * (sets + gap) * unit + gap * unit / 2 + j * unit + space;
				float x1 = x0 + unit - 2 * space;
				float y = bottom - Math.max(0, e.getVal()) / max * (bottom - top) * phaseY;

				paint.setStyle(Paint.Style.FILL);
				paint.setColor(set.getBarShadowColor());
				canvas.drawRect(x0, top, x1, bottom, paint);
				paint.setColor(set.getColor(k));
				canvas.drawRect(x0, y, x1, bottom, paint);

				String text = (set.getValueFormatter() != null)
						? set.getValueFormatter().getFormattedValue(e.getVal()) : String.valueOf(e.getVal());
				paint.setColor(0xff404040);
				paint.setTextSize(set.getValueTextSize() * dp);
				canvas.drawText(text, (x0 + x1) / 2, y - 3 * dp, paint);
				paint.setTextSize(10 * dp);
			}
		}

		paint.setColor(0xff404040);
		paint.setStrokeWidth(dp);
		if (xAxis.isEnabled()) {
			canvas.drawLine(left, bottom, right, bottom, paint);
			for (int i = 0; i < data.getXVals().size(); i++)
				canvas.drawText(data.getXVals().get(i), left + (i + 0.5f) * (sets + gap) * unit, bottom + 11 * dp, paint);
		}
		// Unlike MPAndroidChart, which draws each y axis with several labelled steps and grid
		// lines, this stub draws only the axis line and the largest value at its top.
		if (axisLeft.isEnabled()) {
			canvas.drawLine(left, top, left, bottom, paint);
			canvas.drawText(String.valueOf(max), left / 2, top + 4 * dp, paint);
		}
		if (axisRight.isEnabled()) {
			canvas.drawLine(right, top, right, bottom, paint);
			canvas.drawText(String.valueOf(max), (right + getWidth()) / 2, top + 4 * dp, paint);
		}
		if (drawBorders) {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(left, top, right, bottom, paint);
			paint.setStyle(Paint.Style.FILL);
		}
		if (legend.isEnabled()) {
			paint.setTextAlign(Paint.Align.LEFT);
			float x = 4 * dp;
			for (BarDataSet set : data.getDataSets()) {
				paint.setColor(set.getColor(0));
				canvas.drawRect(x, getHeight() - 12 * dp, x + 8 * dp, getHeight() - 4 * dp, paint);
				paint.setColor(0xff404040);
				canvas.drawText(set.getLabel(), x + 12 * dp, getHeight() - 4 * dp, paint);
				x += 20 * dp + paint.measureText(set.getLabel());
			}
		}
		if (description.length() > 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setColor(0xff404040);
			canvas.drawText(description, getWidth() - 4 * dp, getHeight() - 4 * dp, paint);
		}
	}
}
