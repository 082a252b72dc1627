/*
 * Builds the create, delete-one and delete-all overlay bundles and recognises them. Only TYPE is
 * required, so a bundle of any of the three kinds counts as valid.
 */
package app.commands;

import android.os.Bundle;

/** TYPE 0 creates or updates a named overlay, 1 deletes one by name, 2 deletes them all. */
public class OverlayAction extends Command {
	public OverlayAction() {
		super(ActionType.MANAGE_OVERLAY, EXTRA + "TYPE");
	}

	public static Bundle createOverlayBundle(String name, String coord, String dim, String image, boolean keyguard,
			String textColor, String backColor) {
		// Starts from the delete-one bundle to get the header and NAME, then overwrites its TYPE 1
		// with 0, so these two steps must stay in this order.
		Bundle bundle = createNamedOverlayBundle(name);
		bundle.putInt(EXTRA + "TYPE", 0);
		bundle.putString(EXTRA + "COORD", coord);
		bundle.putString(EXTRA + "DIM", dim);
		bundle.putString(EXTRA + "IMAGE", image);
		bundle.putBoolean(EXTRA + "KEUGUARD", keyguard);
		bundle.putString(EXTRA + "TEXT_COLOR", textColor);
		bundle.putString(EXTRA + "BCK_COLOR", backColor);
		return bundle;
	}

	public static Bundle createNamedOverlayBundle(String name) {
		Bundle bundle = newBundle(ActionType.MANAGE_OVERLAY);
		bundle.putInt(EXTRA + "TYPE", 1);
		bundle.putString(EXTRA + "NAME", name);
		return bundle;
	}

	/**
	 * No name is written, since TYPE 2 removes every overlay.
	 */
	public static Bundle createDeleteAllBundle() {
		Bundle bundle = newBundle(ActionType.MANAGE_OVERLAY);
		bundle.putInt(EXTRA + "TYPE", 2);
		return bundle;
	}
}
