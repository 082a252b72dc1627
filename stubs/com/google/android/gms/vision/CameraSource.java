/*
 * Plain stand-in for Mobile Vision's CameraSource (Google Play services, not served by any
 * registry). A camera is a device that is not rebuilt here: this source opens none and so hands
 * its detector no frames; a face detection that waits on it runs into its timeout.
 */
package com.google.android.gms.vision;

import android.content.Context;

import java.io.IOException;

public class CameraSource {
	/** Starts the camera preview: there is no camera to open. */
	public void start() throws IOException {
	}

	/** Stops the camera preview. */
	public void stop() {
	}

	/** Camera source builder. */
	public static class Builder {
		public Builder(Context context, Detector<?> detector) {
		}

		public Builder setAutoFocusEnabled(boolean autoFocus) {
			return this;
		}

		public Builder setFacing(int facing) {
			return this;
		}

		public Builder setRequestedFps(float fps) {
			return this;
		}

		public CameraSource build() {
			return new CameraSource();
		}
	}
}
