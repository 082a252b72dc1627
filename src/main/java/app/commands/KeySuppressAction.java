/*
 * Builds the key suppression bundle and recognises it; only ACTION is required for validity.
 */
package app.commands;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/** ACTION 0 suppresses the listed key codes, 1 stops suppressing (no list). */
public class KeySuppressAction extends Command {
	public KeySuppressAction() {
		super(ActionType.PERFORM_KEY_SUPPRESS, EXTRA + "ACTION");
	}

	public static Bundle createBundle(Context context, int type, ArrayList<String> keyCodes) {
		Bundle bundle = newBundle(ActionType.PERFORM_KEY_SUPPRESS);
		bundle.putInt(EXTRA + "ACTION", type);
		// A null list is left out, as when stopping, which is why KEYS is not among the required
		// keys.
		if (keyCodes != null) bundle.putStringArrayList(EXTRA + "KEYS", keyCodes);
		return bundle;
	}
}
