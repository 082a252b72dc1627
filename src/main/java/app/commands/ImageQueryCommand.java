/*
 * Builds the image query bundle and recognises it. FILE and PALETTE are always written and are
 * required. CROP, PIXEL and COMPARE are written only when not empty, so their absence means not
 * set.
 */
package app.commands;

import android.os.Bundle;

public class ImageQueryCommand extends Command {
	public ImageQueryCommand() {
		super(ActionType.QUERY_IMAGE, EXTRA + "FILE", EXTRA + "PALETTE");
	}

	public static Bundle newImageQueryBundle(String file, String crop, String pixel, String compare, boolean palette) {
		Bundle bundle = newBundle(ActionType.QUERY_IMAGE);
		bundle.putString(EXTRA + "FILE", file);
		putOptional(bundle, EXTRA + "CROP", crop);
		putOptional(bundle, EXTRA + "PIXEL", pixel);
		putOptional(bundle, EXTRA + "COMPARE", compare);
		bundle.putBoolean(EXTRA + "PALETTE", palette);
		return bundle;
	}
}
