/*
 * Stand-in for Mobile Vision's Detector (Google Play services, not served by any registry): finds
 * items of type T in a frame.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
	/** The items found in the frame, keyed by id. */
	public abstract SparseArray<T> detect(Frame frame);

	/** Whether the detector can run. */
	public boolean isOperational() {
		return true;
	}

	/** The items a detector found in one frame. */
	public static class Detections<T> {
	}
}
