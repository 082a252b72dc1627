package app.commands;

import android.content.Context;
import android.os.Bundle;

public class GlobalAction extends b_2 {
	@Override
	ActionType type() {
		return ActionType.PERFORM_GLOBAL_ACTION;
	}

	@Override
	String[] keys() {
		return new String[]{FINGER_EXTRA + "TYPE"};
	}

	/** globalAction is one of AccessibilityService.GLOBAL_ACTION_*. */
	public static Bundle createGlobalActionBundle(Context context, int globalAction) {
		Bundle bundle = newBundle(ActionType.PERFORM_GLOBAL_ACTION);
		bundle.putInt(FINGER_EXTRA + "TYPE", globalAction);
		return bundle;
	}
}
