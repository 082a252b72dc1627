/*
 * Builds the key condition bundle, with the up, down or either ACTION and the KEYS list, and
 * recognises it; both keys must be present.
 */
package app.commands;

import android.os.Bundle;

import java.util.ArrayList;

/** ACTION 0 key up, 1 key down, 3 either. */
public class KeyQueryCommand extends Command {
	public KeyQueryCommand() {
		super(ActionType.QUERY_KEY, EXTRA + "ACTION", EXTRA + "KEYS");
	}

	public static Bundle newKeyQueryBundle(int action, ArrayList<String> keys) {
		Bundle bundle = newBundle(ActionType.QUERY_KEY);
		bundle.putInt(EXTRA + "ACTION", action);
		bundle.putStringArrayList(EXTRA + "KEYS", keys);
		return bundle;
	}
}
