/*
 * Plain stand-in for Mobile Vision's TextRecognizer (Google Play services, not served by any
 * registry). Text recognition is a model that no served package provides: this recognizer runs
 * and finds no text blocks.
 */
package b.b.a.a.g.h;

import android.content.Context;
import android.util.SparseArray;

import b.b.a.a.g.d;

public class b_2 extends b.b.a.a.g.b_2<a_2> {
	@Override
	public SparseArray<b.b.a.a.g.h.a_2> a(d frame) {
		return new SparseArray<>();
	}

	/** Text recognizer builder. */
	public static class a_2 {
		public a_2(Context context) {
		}

		public b_2 a() {
			return new b_2();
		}
	}
}
