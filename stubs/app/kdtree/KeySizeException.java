/*
 * Stand-in for the kd-tree library's key error (the library is not served by any registry):
 * thrown when a key's size does not match the tree's dimensions.
 */
package app.kdtree;

public class KeySizeException extends Exception {
	public KeySizeException(String message) {
		super(message);
	}
}
