/*
 * Stand-in for Mobile Vision's Face (Google Play services, not served by any registry): the
 * eye-open probabilities of a detected face, -1 when not computed.
 */
package com.google.android.gms.vision.face;

public class Face {
	private final float leftEyeOpen;
	private final float rightEyeOpen;

	public Face(float leftEyeOpen, float rightEyeOpen) {
		this.leftEyeOpen = leftEyeOpen;
		this.rightEyeOpen = rightEyeOpen;
	}

	/** Probability that the left eye is open. */
	public float getIsLeftEyeOpenProbability() {
		return leftEyeOpen;
	}

	/** Probability that the right eye is open. */
	public float getIsRightEyeOpenProbability() {
		return rightEyeOpen;
	}
}
