/*
 * Stand-in for Mobile Vision's LargestFaceFocusingProcessor (Google Play services, not served by
 * any registry): hands the largest face a detector finds to one tracker.
 */
package com.google.android.gms.vision.face;

import com.google.android.gms.vision.Tracker;

public class LargestFaceFocusingProcessor {
	private final FaceDetector detector;
	private final Tracker<Face> tracker;

	private LargestFaceFocusingProcessor(FaceDetector detector, Tracker<Face> tracker) {
		this.detector = detector;
		this.tracker = tracker;
	}

	/** Processor builder. */
	public static class Builder {
		private final FaceDetector detector;
		private final Tracker<Face> tracker;

		public Builder(FaceDetector detector, Tracker<Face> tracker) {
			this.detector = detector;
			this.tracker = tracker;
		}

		public LargestFaceFocusingProcessor build() {
			return new LargestFaceFocusingProcessor(detector, tracker);
		}
	}
}
