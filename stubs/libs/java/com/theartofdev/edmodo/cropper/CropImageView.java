/*
 * Stand-in for Android-Image-Cropper 2.x's CropImageView: shows the image with its crop window
 * (the whole image less a padding share on each side, as the largest centred square when the
 * aspect is fixed), the outside dimmed and, with Guidelines.ON, the rule-of-thirds lines; it cuts
 * out the window's part of the image at the size asked. The window cannot be moved.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * An image with a crop window.
 */
public class CropImageView extends View {

	/**
	 * Whether the crop window shows its rule-of-thirds lines.
	 */
	public enum Guidelines {
		OFF, ON
	}

	private Bitmap bitmap;
	private Guidelines guidelines = Guidelines.OFF;
	private boolean fixAspectRatio = false;
	private float paddingRatio = 0.1f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CropImageView(Context context) {
		super(context);
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	public void setGuidelines(Guidelines guidelines) {
		this.guidelines = guidelines;
		invalidate();
	}

	public void setFixedAspectRatio(boolean fix) {
		fixAspectRatio = fix;
		invalidate();
	}

	public void setInitialCropWindowPaddingRatio(float ratio) {
		paddingRatio = ratio;
		invalidate();
	}

	/**
	 * The window's part of the image, scaled to width x height (0 keeps its size); null without
	 * an image.
	 */
	public Bitmap getCroppedImage(int width, int height) {
		if (bitmap == null)
			return null;
		Rect window = cropWindow();
		Bitmap cropped = Bitmap.createBitmap(bitmap, window.left, window.top, window.width(), window.height());
		if (width > 0 && height > 0 && (width != cropped.getWidth() || height != cropped.getHeight()))
			cropped = Bitmap.createScaledBitmap(cropped, width, height, true);
		return cropped;
	}

	/**
	 * The crop window in image pixels.
	 */
	private Rect cropWindow() {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int padX = Math.round(w * paddingRatio);
		int padY = Math.round(h * paddingRatio);
		Rect window = new Rect(padX, padY, Math.max(padX + 1, w - padX), Math.max(padY + 1, h - padY));
		if (fixAspectRatio) {
			int side = Math.min(window.width(), window.height());
			int left = window.left + (window.width() - side) / 2;
			int top = window.top + (window.height() - side) / 2;
			window.set(left, top, left + side, top + side);
		}
		return window;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null || getWidth() == 0 || getHeight() == 0)
			return;
		// The image is fitted inside the view, centred.
		float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
		float left = (getWidth() - bitmap.getWidth() * scale) / 2;
		float top = (getHeight() - bitmap.getHeight() * scale) / 2;
		RectF image = new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
		canvas.drawBitmap(bitmap, null, image, null);

		Rect w = cropWindow();
		RectF window = new RectF(left + w.left * scale, top + w.top * scale, left + w.right * scale, top + w.bottom * scale);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x99000000);
		canvas.drawRect(image.left, image.top, image.right, window.top, paint);
		canvas.drawRect(image.left, window.bottom, image.right, image.bottom, paint);
		canvas.drawRect(image.left, window.top, window.left, window.bottom, paint);
		canvas.drawRect(window.right, window.top, image.right, window.bottom, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffffffff);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		canvas.drawRect(window, paint);
		if (guidelines == Guidelines.ON) {
			paint.setStrokeWidth(getResources().getDisplayMetrics().density);
			for (int i = 1; i < 3; i++) {
				float x = window.left + window.width() * i / 3;
				float y = window.top + window.height() * i / 3;
				canvas.drawLine(x, window.top, x, window.bottom, paint);
				canvas.drawLine(window.left, y, window.right, y, paint);
			}
		}
	}
}
