/*
 * Builds the global-action bundle and recognises it. Its TYPE key uses the fingertask prefix
 * rather than the touchtask one, and a bundle is valid only when it holds that key.
 */
package app.commands;

import android.content.Context;
import android.os.Bundle;

public class GlobalAction extends Command {
	public GlobalAction() {
		super(ActionType.PERFORM_GLOBAL_ACTION, FINGER_EXTRA + "TYPE");
	}

	/** globalAction is one of AccessibilityService.GLOBAL_ACTION_*. */
	public static Bundle createGlobalActionBundle(Context context, int globalAction) {
		Bundle bundle = newBundle(ActionType.PERFORM_GLOBAL_ACTION);
		bundle.putInt(FINGER_EXTRA + "TYPE", globalAction);
		return bundle;
	}
}
