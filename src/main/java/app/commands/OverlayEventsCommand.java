package app.commands;

import android.os.Bundle;

import java.util.ArrayList;

/** An empty name is left out, so the condition matches an overlay of any name. */
public class OverlayEventsCommand extends Command {
	public OverlayEventsCommand() {
		super(ActionType.OVERLAY_EVENTS, EXTRA + "EVENTS");
	}

	public static Bundle newOverlayEventsBundle(String name, ArrayList<String> events) {
		Bundle bundle = newBundle(ActionType.OVERLAY_EVENTS);
		putOptional(bundle, EXTRA + "NAME", name);
		bundle.putStringArrayList(EXTRA + "EVENTS", events);
		return bundle;
	}
}
