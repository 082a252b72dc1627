/*
 * Stand-in for Mobile Vision's LargestFaceFocusingProcessor (Google Play services, not served by
 * any registry): hands the largest face a detector finds to one tracker.
 */
package b.b.a.a.g.g;

import b.b.a.a.g.f;

public class e {
	private final c detector;
	private final f<b_2> tracker;

	private e(c detector, f<b_2> tracker) {
		this.detector = detector;
		this.tracker = tracker;
	}

	/** Processor builder. */
	public static class a_2 {
		private final c detector;
		private final f<b_2> tracker;

		public a_2(c detector, f<b_2> tracker) {
			this.detector = detector;
			this.tracker = tracker;
		}

		public e a() {
			return new e(detector, tracker);
		}
	}
}
