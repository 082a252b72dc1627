/*
 * Builds the OCR action bundle with the image path, the rotation and the text-or-barcode TYPE, and
 * recognises it; all three extras are required.
 */
package app.commands;

import android.content.Context;
import android.os.Bundle;

/** TYPE 0 reads text, 1 reads barcodes. */
public class OcrAction extends Command {
	public OcrAction() {
		super(ActionType.PERFORM_OCR, EXTRA + "FILE_PATH", EXTRA + "ROTATION", EXTRA + "TYPE");
	}

	public static Bundle createOcrBundle(Context context, String path, int rotation, int type) {
		Bundle bundle = newBundle(ActionType.PERFORM_OCR);
		bundle.putString(EXTRA + "FILE_PATH", path);
		bundle.putInt(EXTRA + "ROTATION", rotation);
		bundle.putInt(EXTRA + "TYPE", type);
		return bundle;
	}
}
