/*
 * Stand-in for Mobile Vision's Face (Google Play services, not served by any registry): the
 * eye-open probabilities of a detected face, -1 when not computed.
 */
package b.b.a.a.g.g;

public class b_2 {
	private final float leftEyeOpen;
	private final float rightEyeOpen;

	public b_2(float leftEyeOpen, float rightEyeOpen) {
		this.leftEyeOpen = leftEyeOpen;
		this.rightEyeOpen = rightEyeOpen;
	}

	/** Probability that the left eye is open. */
	public float b() {
		return leftEyeOpen;
	}

	/** Probability that the right eye is open. */
	public float c() {
		return rightEyeOpen;
	}
}
