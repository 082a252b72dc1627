/*
 * Plain stand-in for Mobile Vision's FaceDetector (Google Play services, not served by any
 * registry). Face finding is a model that no served package provides: this detector finds no
 * faces. Its settings are taken and not used.
 */
package b.b.a.a.g.g;

import android.content.Context;
import android.util.SparseArray;

import b.b.a.a.g.d;

public class c extends b.b.a.a.g.b_2<b_2> {
	private e processor;

	@Override
	public SparseArray<b_2> a(d frame) {
		return new SparseArray<>();
	}

	/** Sets the processor that hands detected faces to a tracker. */
	public void f(e processor) {
		this.processor = processor;
	}

	/** Face detector builder. */
	public static class a_2 {
		public a_2(Context context) {
		}

		public a_2 b(int classificationType) {
			return this;
		}

		public a_2 c(int landmarkType) {
			return this;
		}

		public a_2 d(float minFaceSize) {
			return this;
		}

		public a_2 e(int mode) {
			return this;
		}

		public a_2 f(boolean prominentFaceOnly) {
			return this;
		}

		public a_2 g(boolean trackingEnabled) {
			return this;
		}

		public c a() {
			return new c();
		}
	}
}
