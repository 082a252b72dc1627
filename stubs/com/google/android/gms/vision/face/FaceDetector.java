/*
 * Plain stand-in for Mobile Vision's FaceDetector (Google Play services, not served by any
 * registry). Face finding is a model that no served package provides: this detector finds no
 * faces. Its settings are taken and not used.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class FaceDetector extends Detector<Face> {
	private LargestFaceFocusingProcessor processor;

	@Override
	public SparseArray<Face> detect(Frame frame) {
		return new SparseArray<>();
	}

	/** Sets the processor that hands detected faces to a tracker. */
	public void setProcessor(LargestFaceFocusingProcessor processor) {
		this.processor = processor;
	}

	/** Face detector builder. */
	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setClassificationType(int classificationType) {
			return this;
		}

		public Builder setLandmarkType(int landmarkType) {
			return this;
		}

		public Builder setMinFaceSize(float minFaceSize) {
			return this;
		}

		public Builder setMode(int mode) {
			return this;
		}

		public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
			return this;
		}

		public Builder setTrackingEnabled(boolean trackingEnabled) {
			return this;
		}

		public FaceDetector build() {
			return new FaceDetector();
		}
	}
}
