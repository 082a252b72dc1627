/*
 * Builds the gesture condition bundle with its codes under GESTURES. It shares that key with the
 * fingerprint condition, so only the operation ordinal tells the two apart.
 */
package app.commands;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class GestureQueryCommand extends Command {
	public GestureQueryCommand() {
		super(ActionType.QUERY_GESTURE, EXTRA + "GESTURES");
	}

	public static Bundle newGestureQueryBundle(Context context, ArrayList<String> codes) {
		Bundle bundle = newBundle(ActionType.QUERY_GESTURE);
		bundle.putStringArrayList(EXTRA + "GESTURES", codes);
		return bundle;
	}
}
