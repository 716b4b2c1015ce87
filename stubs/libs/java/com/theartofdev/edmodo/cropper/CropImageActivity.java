/*
 * Stand-in for Android-Image-Cropper 2.x's CropImageActivity: the crop screen. It loads the image,
 * shows it in a CropImageView with the options of CropImage.ActivityBuilder, and on "Valider"
 * writes the window's part at the requested size into the app's cache and answers RESULT_OK with
 * its Uri (CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error when loading or writing fails);
 * "Annuler" or Back answer RESULT_CANCELED. Its view is built in code (no layout resource); the
 * buttons have the ids android.R.id.button1 (Valider) and android.R.id.button2 (Annuler).
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen.
 */
public class CropImageActivity extends Activity {
	/**
	 * onCreate sets the view options from the launching intent and builds the screen, while
	 * cropAndAnswer reads the size and format extras only when Valider is pressed; each ending
	 * (cancel, written crop, error) sets its result before finish.
	 */
	private CropImageView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		cropView = new CropImageView(this);
		cropView.setGuidelines(CropImageView.Guidelines.valueOf(intent.getStringExtra(CropImage.EXTRA_GUIDELINES)));
		cropView.setFixedAspectRatio(intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false));
		cropView.setInitialCropWindowPaddingRatio(intent.getFloatExtra(CropImage.EXTRA_PADDING, 0.1f));

		Button cancel = new Button(this);
		cancel.setId(android.R.id.button2);
		cancel.setText("Annuler");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button crop = new Button(this);
		crop.setId(android.R.id.button1);
		crop.setText("Valider");
		crop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cropAndAnswer();
			}
		});

		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(crop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xff000000);
		root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		try {
			// The image is decoded here on the main thread before onCreate returns, unlike the
			// library, which loads it asynchronously; a failure ends the screen at once with the
			// error answer.
			cropView.setImageBitmap(load((Uri) intent.getParcelableExtra(CropImage.EXTRA_SOURCE)));
		} catch (Exception e) {
			answerError(e);
		}
	}

	private Bitmap load(Uri source) throws IOException {
		if (source == null)
			throw new IOException("Aucune image à recadrer");
		InputStream in = getContentResolver().openInputStream(source);
		if (in == null)
			throw new IOException("Image introuvable : " + source);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null)
				throw new IOException("Image illisible : " + source);
			return bitmap;
		} finally {
			in.close();
		}
	}

	private void cropAndAnswer() {
		Intent intent = getIntent();
		try {
			Bitmap cropped = cropView.getCroppedImage(intent.getIntExtra(CropImage.EXTRA_WIDTH, 0), intent.getIntExtra(CropImage.EXTRA_HEIGHT, 0));
			Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(intent.getStringExtra(CropImage.EXTRA_FORMAT));
			String extension = (format == Bitmap.CompressFormat.PNG) ? ".png" : (format == Bitmap.CompressFormat.JPEG) ? ".jpg" : ".webp";
			File file = File.createTempFile("cropped", extension, getCacheDir());
			OutputStream out = new FileOutputStream(file);
			try {
				cropped.compress(format, 90, out);
			} finally {
				out.close();
			}
			Intent answer = new Intent();
			answer.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(file), null));
			setResult(RESULT_OK, answer);
			finish();
		} catch (Exception e) {
			answerError(e);
		}
	}

	private void answerError(Exception error) {
		Intent answer = new Intent();
		answer.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(null, error));
		setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, answer);
		finish();
	}
}
