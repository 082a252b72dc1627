/*
 * Builds the perform-gesture bundle for a swipe or a pinch and recognises it. Both builders go
 * through newGestureBundle, which writes the type, the first point, the duration and the
 * wait-for-text options. Each builder then adds its own keys. Only the fingertask TYPE key is
 * needed for validity.
 */
package app.commands;

import android.content.Context;
import android.os.Bundle;

/** TYPE 0 swipes from POINT1 to POINT2, 1 pinches around POINT1. */
public class PerformGestureAction extends Command {
	public PerformGestureAction() {
		super(ActionType.PERFORM_GESTURE, FINGER_EXTRA + "TYPE");
	}

	public static Bundle createSwipeBundle(Context context, String start, String end, String duration,
			String waitText, boolean regex) {
		// The swipe keeps its start in POINT1 and adds only the end point as POINT2.
		Bundle bundle = newGestureBundle(0, start, duration, waitText, regex);
		bundle.putString(FINGER_EXTRA + "POINT2", end);
		return bundle;
	}

	public static Bundle createPinchBundle(Context context, String point, String startSpacing, String endSpacing,
			String orientation, String duration, String waitText, boolean regex) {
		Bundle bundle = newGestureBundle(1, point, duration, waitText, regex);
		bundle.putString(FINGER_EXTRA + "START_SPACING", startSpacing);
		bundle.putString(FINGER_EXTRA + "END_SPACING", endSpacing);
		bundle.putString(FINGER_EXTRA + "ORIENTATION", orientation);
		return bundle;
	}

	/**
	 * The wait text and regex flag use the touchtask prefix, while the gesture keys use the
	 * fingertask one; readers must look them up the same way.
	 */
	private static Bundle newGestureBundle(int type, String point, String duration, String waitText, boolean regex) {
		Bundle bundle = newBundle(ActionType.PERFORM_GESTURE);
		bundle.putInt(FINGER_EXTRA + "TYPE", type);
		bundle.putString(FINGER_EXTRA + "POINT1", point);
		bundle.putString(FINGER_EXTRA + "DURATION", duration);
		bundle.putString(EXTRA + "WAIT_TEXT", waitText);
		bundle.putBoolean(EXTRA + "WAIT_REGEX", regex);
		return bundle;
	}
}
