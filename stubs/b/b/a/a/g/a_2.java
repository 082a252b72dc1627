/*
 * Plain stand-in for Mobile Vision's CameraSource (Google Play services, not served by any
 * registry). A camera is a device that is not rebuilt here: this source opens none and so hands
 * its detector no frames; a face detection that waits on it runs into its timeout.
 */
package b.b.a.a.g;

import android.content.Context;

import java.io.IOException;

public class a_2 {
	/** Starts the camera preview: there is no camera to open. */
	public void a() throws IOException {
	}

	/** Stops the camera preview. */
	public void b() {
	}

	/** Camera source builder. */
	public static class a_3 {
		public a_3(Context context, b_2<?> detector) {
		}

		public a_3 b(boolean autoFocus) {
			return this;
		}

		public a_3 c(int facing) {
			return this;
		}

		public a_3 d(float fps) {
			return this;
		}

		public a_2 a() {
			return new a_2();
		}
	}
}
