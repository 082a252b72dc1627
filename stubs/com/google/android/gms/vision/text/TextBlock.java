/*
 * Stand-in for Mobile Vision's TextBlock (Google Play services, not served by any registry): one
 * block of recognised text.
 */
package com.google.android.gms.vision.text;

public class TextBlock {
	private final String value;

	public TextBlock(String value) {
		this.value = value;
	}

	/** The recognised text. */
	public String getValue() {
		return value;
	}
}
