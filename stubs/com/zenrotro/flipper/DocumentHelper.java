package com.zenrotro.flipper;

import androidx.documentfile.provider.DocumentFile;

/** Stand-in for the storage-root library's document helper (com.zenrotro.flipper, not served). */
public class DocumentHelper {
	/** The sub-folder name of parent, made when missing. */
	public static DocumentFile ensureDirectory(DocumentFile parent, String name) throws StorageException {
		DocumentFile dir = parent.findFile(name);
		if (dir == null) dir = parent.createDirectory(name);
		if (dir == null || !dir.isDirectory()) throw new StorageException("no folder " + name + " in " + parent.getUri());
		return dir;
	}

	/** A new file named name of type mime in dir. */
	public static DocumentFile createFile(DocumentFile dir, String name, String mime) throws StorageException {
		DocumentFile file = dir.createFile(mime, name);
		if (file == null) throw new StorageException("cannot create " + name + " in " + dir.getUri());
		return file;
	}
}
