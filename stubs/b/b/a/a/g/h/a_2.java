/*
 * Stand-in for Mobile Vision's TextBlock (Google Play services, not served by any registry): one
 * block of recognised text.
 */
package b.b.a.a.g.h;

public class a_2 {
	private final String value;

	public a_2(String value) {
		this.value = value;
	}

	/** The recognised text. */
	public String a() {
		return value;
	}
}
