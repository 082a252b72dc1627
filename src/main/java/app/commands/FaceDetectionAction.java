/*
 * Builds the face-detection action bundle and recognises it; its one required extra is the camera
 * facing int that the caller passes in.
 */
package app.commands;

import android.os.Bundle;

public class FaceDetectionAction extends Command {
	public FaceDetectionAction() {
		super(ActionType.PERFORM_FACE_DETECTION, EXTRA + "CAMERA");
	}

	public static Bundle createBundle(int cameraFacing) {
		Bundle bundle = newBundle(ActionType.PERFORM_FACE_DETECTION);
		bundle.putInt(EXTRA + "CAMERA", cameraFacing);
		return bundle;
	}
}
