package com.zenrotro.flipper;

/** Stand-in for the storage-root library's error (com.zenrotro.flipper, not served). */
public class StorageException extends Exception {
	public StorageException(String message) {
		super(message);
	}
}
