/*
 * Stand-in for Android-Image-Cropper 2.x's CropImage: starts the crop screen (CropImageActivity)
 * with the options given, and reads its answer (the cropped image's Uri or the error).
 */
package com.theartofdev.edmodo.cropper;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Entry points of the crop screen.
 */
public final class CropImage {
	/** Request code the crop screen's answer comes back with. */
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	/** Result code of a crop that failed; the answer's getError() says why. */
	public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

	static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
	static final String EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES";
	static final String EXTRA_FORMAT = "CROP_IMAGE_EXTRA_FORMAT";
	static final String EXTRA_WIDTH = "CROP_IMAGE_EXTRA_WIDTH";
	static final String EXTRA_HEIGHT = "CROP_IMAGE_EXTRA_HEIGHT";
	static final String EXTRA_FIX_ASPECT = "CROP_IMAGE_EXTRA_FIX_ASPECT";
	static final String EXTRA_PADDING = "CROP_IMAGE_EXTRA_PADDING";
	static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

	private CropImage() {
	}

	/**
	 * Options for cropping the image at uri.
	 */
	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/**
	 * The crop screen's answer in the result intent, or null when there is none (cancelled).
	 */
	public static ActivityResult getActivityResult(Intent data) {
		return (data != null) ? (ActivityResult) data.getParcelableExtra(EXTRA_RESULT) : null;
	}

	/**
	 * The crop options; start() opens the crop screen with them.
	 */
	public static final class ActivityBuilder {
		private final Uri source;
		private CropImageView.Guidelines guidelines = CropImageView.Guidelines.OFF;
		private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		private int width = 0;
		private int height = 0;
		private boolean fixAspectRatio = false;
		private float paddingRatio = 0.1f;

		private ActivityBuilder(Uri source) {
			this.source = source;
		}

		/** Whether the crop window shows its rule-of-thirds lines. */
		public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
			this.guidelines = guidelines;
			return this;
		}

		/** Format of the written image. */
		public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
			this.format = format;
			return this;
		}

		/** Size of the written image, in pixels (0 keeps the cropped size). */
		public ActivityBuilder setRequestedSize(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		/** True keeps the crop window square. */
		public ActivityBuilder setFixAspectRatio(boolean fix) {
			fixAspectRatio = fix;
			return this;
		}

		/** Share of the image left outside the first crop window on each side. */
		public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
			paddingRatio = ratio;
			return this;
		}

		/**
		 * Opens the crop screen; the answer comes to the fragment's onActivityResult with
		 * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
		 */
		public void start(Context context, Fragment fragment) {
			Intent intent = new Intent(context, CropImageActivity.class);
			intent.putExtra(EXTRA_SOURCE, source);
			intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
			intent.putExtra(EXTRA_FORMAT, format.name());
			intent.putExtra(EXTRA_WIDTH, width);
			intent.putExtra(EXTRA_HEIGHT, height);
			intent.putExtra(EXTRA_FIX_ASPECT, fixAspectRatio);
			intent.putExtra(EXTRA_PADDING, paddingRatio);
			fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	/**
	 * The crop screen's answer: the written image, or the error.
	 */
	public static final class ActivityResult implements Parcelable {
		private final Uri uri;
		private final Exception error;

		ActivityResult(Uri uri, Exception error) {
			this.uri = uri;
			this.error = error;
		}

		/** The cropped image, or null after an error. */
		public Uri getUri() {
			return uri;
		}

		/** Why the crop failed, or null. */
		public Exception getError() {
			return error;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(uri, flags);
			dest.writeSerializable(error);
		}

		public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
			@Override
			public ActivityResult createFromParcel(Parcel in) {
				Uri uri = in.readParcelable(Uri.class.getClassLoader());
				Exception error = (Exception) in.readSerializable();
				return new ActivityResult(uri, error);
			}

			@Override
			public ActivityResult[] newArray(int size) {
				return new ActivityResult[size];
			}
		};
	}
}
