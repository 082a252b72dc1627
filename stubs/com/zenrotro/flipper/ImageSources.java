package com.zenrotro.flipper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Stand-in for the storage-root library's image sources (com.zenrotro.flipper, not served): turns
 * the path or URI string a task names into a document to read.
 */
public class ImageSources {
	/**
	 * A content URI becomes a single document; a file path becomes the document under the saved
	 * tree that holds it when underRoot (see RootHelper.resolveRoot), else a plain file. Null when
	 * the string is empty or the tree has no such document.
	 */
	public static DocumentFile resolve(Context context, String source, boolean underRoot) {
		if (TextUtils.isEmpty(source)) return null;
		Uri uri = Uri.parse(source);
		if (uri.getScheme() != null && !"file".equals(uri.getScheme()))
			return DocumentFile.fromSingleUri(context, uri);
		File file = new File(uri.getPath());
		Root root = underRoot ? new RootHelper(context).findRoot(context, uri) : null;
		if (root == null) return DocumentFile.fromFile(file);
		DocumentFile document = root.toDocumentFile(context);
		String relative = file.getAbsolutePath().substring(root.directory().getAbsolutePath().length());
		for (String part : relative.split("/")) {
			if (document == null) return null;
			if (!part.isEmpty()) document = document.findFile(part);
		}
		return document;
	}
}
