/*
 * Stand-in for Mobile Vision's Tracker (Google Play services, not served by any registry): told
 * when a tracked item first shows up and when it is updated.
 */
package com.google.android.gms.vision;

public abstract class Tracker<T> {
	/** A new item with this id was found. */
	public void onNewItem(int id, T item) {
	}

	/** A tracked item was seen again. */
	public void onUpdate(Detector.Detections<T> detections, T item) {
	}
}
