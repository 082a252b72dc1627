/*
 * Stand-in for Mobile Vision's Tracker (Google Play services, not served by any registry): told
 * when a tracked item first shows up and when it is updated.
 */
package b.b.a.a.g;

public abstract class f<T> {
	/** A new item with this id was found. */
	public void c(int id, T item) {
	}

	/** A tracked item was seen again. */
	public void d(b_2.a_2<T> detections, T item) {
	}
}
