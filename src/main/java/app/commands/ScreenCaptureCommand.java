/*
 * Builds the screen capture bundle and recognises it, to start a recording, stop it or take a
 * screenshot; only TYPE is required. The recording and screenshot builders both start from
 * newStopBundle and then overwrite its TYPE.
 */
package app.commands;

import android.content.Context;
import android.os.Bundle;

/**
 * TYPE 0 starts a video, 1 stops it, 2 takes a screenshot.
 */
public class ScreenCaptureCommand extends Command {
	public ScreenCaptureCommand() {
		super(ActionType.PERFORM_SCREEN_CAPTURE, EXTRA + "TYPE");
	}

	public static Bundle newRecordBundle(Context context, String duration, boolean audio, int resolution) {
		// Reuses the stop bundle for its header and then replaces TYPE 1 with 0, so a recording
		// bundle ends with TYPE 0, not 1.
		Bundle bundle = newStopBundle(context);
		bundle.putInt(EXTRA + "TYPE", 0);
		bundle.putString(EXTRA + "DURATION", duration);
		bundle.putBoolean(EXTRA + "AUDIO", audio);
		bundle.putInt(EXTRA + "RESOLUTION", resolution);
		return bundle;
	}

	public static Bundle newCaptureBundle(Context context, String crop, String pixel, String compare, boolean palette) {
		Bundle bundle = newStopBundle(context);
		bundle.putInt(EXTRA + "TYPE", 2);
		putOptional(bundle, EXTRA + "CROP", crop);
		putOptional(bundle, EXTRA + "PIXEL", pixel);
		putOptional(bundle, EXTRA + "COMPARE", compare);
		bundle.putBoolean(EXTRA + "PALETTE", palette);
		return bundle;
	}

	public static Bundle newStopBundle(Context context) {
		Bundle bundle = newBundle(ActionType.PERFORM_SCREEN_CAPTURE);
		bundle.putInt(EXTRA + "TYPE", 1);
		return bundle;
	}
}
