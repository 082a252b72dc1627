/*
 * Builds the fingerprint condition bundle and recognises it; the list of codes goes under the
 * GESTURES key, which a bundle must hold to be valid.
 */
package app.commands;

import android.os.Bundle;

import java.util.ArrayList;

public class FingerprintQueryCommand extends Command {
	public FingerprintQueryCommand() {
		super(ActionType.QUERY_FINGERPRINT, EXTRA + "GESTURES");
	}

	public static Bundle newFingerprintQueryBundle(ArrayList<String> codes) {
		Bundle bundle = newBundle(ActionType.QUERY_FINGERPRINT);
		bundle.putStringArrayList(EXTRA + "GESTURES", codes);
		return bundle;
	}
}
