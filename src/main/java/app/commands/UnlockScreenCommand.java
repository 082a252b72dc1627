/*
 * Builds the unlock-screen bundle and recognises it; its single required extra is the
 * show-when-locked flag.
 */
package app.commands;

import android.content.Context;
import android.os.Bundle;

public class UnlockScreenCommand extends Command {
	public UnlockScreenCommand() {
		super(ActionType.PERFORM_UNLOCK_SCREEN, EXTRA + "SHOW_WHEN_LOCKED");
	}

	public static Bundle newUnlockBundle(Context context, boolean showWhenLocked) {
		Bundle bundle = newBundle(ActionType.PERFORM_UNLOCK_SCREEN);
		bundle.putBoolean(EXTRA + "SHOW_WHEN_LOCKED", showWhenLocked);
		return bundle;
	}
}
