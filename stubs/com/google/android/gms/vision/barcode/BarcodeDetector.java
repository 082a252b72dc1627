/*
 * Stand-in for Mobile Vision's BarcodeDetector (Google Play services, not served by any
 * registry). It hands the frame's image to ZXing (com.google.zxing:core), which finds and decodes
 * every barcode of any format in it.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.Collections;

public class BarcodeDetector extends Detector<Barcode> {
	@Override
	public SparseArray<Barcode> detect(Frame frame) {
		Bitmap bitmap = frame.getUprightBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		SparseArray<Barcode> barcodes = new SparseArray<>();
		try {
			Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
					.decodeMultiple(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
			for (int i = 0; i < results.length; i++) {
				barcodes.put(i, new Barcode(results[i].getText()));
			}
		} catch (NotFoundException none) {
			// no barcode in the image
		}
		return barcodes;
	}

	/** Barcode detector builder. */
	public static class Builder {
		public Builder(Context context) {
		}

		public BarcodeDetector build() {
			return new BarcodeDetector();
		}
	}
}
