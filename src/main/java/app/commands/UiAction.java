package app.commands;

import android.os.Bundle;

/**
 * TYPE is the AccessibilityNodeInfo action id; SEL_METHOD 0 text, 1 view id, 2 point, 3 focus,
 * 4 list index. Text fields stay as entered so that the host can replace variables in them.
 */
public class UiAction extends Command {
	public UiAction() {
		super(ActionType.PERFORM_ACTION, EXTRA + "TYPE", EXTRA + "SEL_METHOD");
	}

	public static Bundle createUiActionBundle(int type, int selMethod, String selection, String text, String tapNum,
			String tapDelay, String waitText, boolean regex) {
		Bundle bundle = newBundle(ActionType.PERFORM_ACTION);
		bundle.putInt(EXTRA + "TYPE", type);
		bundle.putInt(EXTRA + "SEL_METHOD", selMethod);
		bundle.putString(EXTRA + "SELECTION", selection);
		bundle.putString(EXTRA + "TEXT", text);
		bundle.putString(EXTRA + "TAP_NUM", tapNum);
		bundle.putString(EXTRA + "TAP_DELAY", tapDelay);
		bundle.putString(EXTRA + "WAIT_TEXT", waitText);
		bundle.putBoolean(EXTRA + "WAIT_REGEX", regex);
		return bundle;
	}
}
