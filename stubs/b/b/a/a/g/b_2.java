/*
 * Stand-in for Mobile Vision's Detector (Google Play services, not served by any registry): finds
 * items of type T in a frame.
 */
package b.b.a.a.g;

import android.util.SparseArray;

public abstract class b_2<T> {
	/** The items found in the frame, keyed by id. */
	public abstract SparseArray<T> a(d frame);

	/** Whether the detector can run. */
	public boolean b() {
		return true;
	}

	/** The items a detector found in one frame. */
	public static class a_2<T> {
	}
}
