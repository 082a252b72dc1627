package app.commands;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/** TYPE 0 tap, 1 long tap, 3 scroll, 2 any; a null package list matches any app. */
public class UiActionQueryCommand extends Command {
	public UiActionQueryCommand() {
		super(ActionType.QUERY_UI_ACTION, EXTRA + "TYPE");
	}

	public static Bundle newUiActionQueryBundle(Context context, int type, ArrayList<String> packages) {
		Bundle bundle = newBundle(ActionType.QUERY_UI_ACTION);
		bundle.putInt(EXTRA + "TYPE", type);
		if (packages != null) bundle.putStringArrayList(EXTRA + "PACKAGES", packages);
		return bundle;
	}
}
