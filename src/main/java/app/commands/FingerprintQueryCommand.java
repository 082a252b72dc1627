package app.commands;

import android.os.Bundle;

import java.util.ArrayList;

public class FingerprintQueryCommand extends b_2 {
	@Override
	ActionType type() {
		return ActionType.QUERY_FINGERPRINT;
	}

	@Override
	String[] keys() {
		return new String[]{EXTRA + "GESTURES"};
	}

	public static Bundle newFingerprintQueryBundle(ArrayList<String> codes) {
		Bundle bundle = newBundle(ActionType.QUERY_FINGERPRINT);
		bundle.putStringArrayList(EXTRA + "GESTURES", codes);
		return bundle;
	}
}
