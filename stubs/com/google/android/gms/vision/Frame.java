/*
 * Stand-in for Mobile Vision's Frame (Google Play services, not served by any registry): an image
 * with its rotation (0..3 quarter turns clockwise that make it upright), handed to a detector.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Frame {
	private final Bitmap bitmap;
	private final int rotation;

	private Frame(Bitmap bitmap, int rotation) {
		this.bitmap = bitmap;
		this.rotation = rotation;
	}

	/** The image turned upright. */
	public Bitmap getUprightBitmap() {
		if (rotation % 4 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(90 * (rotation % 4));
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}

	/** Frame builder. */
	public static class Builder {
		private Bitmap bitmap;
		private int rotation;

		public Builder setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			return this;
		}

		public Builder setRotation(int rotation) {
			this.rotation = rotation;
			return this;
		}

		public Frame build() {
			return new Frame(bitmap, rotation);
		}
	}
}
