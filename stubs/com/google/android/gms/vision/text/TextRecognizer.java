/*
 * Plain stand-in for Mobile Vision's TextRecognizer (Google Play services, not served by any
 * registry). Text recognition is a model that no served package provides: this recognizer runs
 * and finds no text blocks.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class TextRecognizer extends Detector<TextBlock> {
	@Override
	public SparseArray<TextBlock> detect(Frame frame) {
		return new SparseArray<>();
	}

	/** Text recognizer builder. */
	public static class Builder {
		public Builder(Context context) {
		}

		public TextRecognizer build() {
			return new TextRecognizer();
		}
	}
}
