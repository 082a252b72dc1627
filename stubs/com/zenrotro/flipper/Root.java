package com.zenrotro.flipper;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Stand-in for the storage-root library's root (com.zenrotro.flipper, not served): a document
 * tree the user granted, saved by RootHelper under a name.
 */
public class Root {
	private final Uri treeUri;

	Root(Uri treeUri) {
		this.treeUri = treeUri;
	}

	/** Whether the persisted read and write grant on the tree is still held. */
	public boolean hasAccess(Context context) {
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
			if (permission.getUri().equals(treeUri) && permission.isReadPermission()
					&& permission.isWritePermission()) return true;
		}
		return false;
	}

	/** The tree as a DocumentFile, or null without access. */
	public DocumentFile toDocumentFile(Context context) {
		return hasAccess(context) ? DocumentFile.fromTreeUri(context, treeUri) : null;
	}

	/**
	 * The file system folder the tree stands for: the tree's document id is "volume:path", the
	 * volume "primary" being the shared storage and any other one mounted under /storage.
	 */
	File directory() {
		String id = DocumentsContract.getTreeDocumentId(treeUri);
		int colon = id.indexOf(':');
		String volume = colon < 0 ? id : id.substring(0, colon);
		File base = "primary".equals(volume) ? Environment.getExternalStorageDirectory()
				: new File("/storage", volume);
		return colon < 0 || colon == id.length() - 1 ? base : new File(base, id.substring(colon + 1));
	}
}
