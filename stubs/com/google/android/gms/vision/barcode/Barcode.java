/*
 * Stand-in for Mobile Vision's Barcode (Google Play services, not served by any registry): one
 * decoded barcode.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
	/** The barcode's raw value. */
	public String rawValue;

	public Barcode(String rawValue) {
		this.rawValue = rawValue;
	}
}
