/*
 * Serves a folder on disk as Android's external-storage documents provider inside a Robolectric
 * test, and records a granted tree on it, so code using the storage access framework reads and
 * writes real files. grant() points the shared static base at the folder, registers the provider
 * under the documents authority and saves the tree through RootHelper. file() and id() then
 * convert between document ids and files in both directions, and query, call and openFile answer
 * through them. grant must run before any other member, since all of them resolve against base.
 */
package com.zenrotro.touchtask;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import com.zenrotro.flipper.RootHelper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plays Android's shared-storage documents provider over a folder, and the user who grants the
 * app a tree of it: document ids are "primary:" + the path under the folder.
 */
public class StorageTree extends ContentProvider {
	static final String AUTHORITY = "com.android.externalstorage.documents";
	/**
	 * Static so that the provider instance Robolectric creates and the static helpers share one
	 * folder; it stays null until grant() sets it.
	 */
	static File base;

	/** Serves folder as the shared storage and saves its tree, granted, as the app's root name. */
	public static Uri grant(Context context, File folder, String name) {
		base = folder;
		Robolectric.buildContentProvider(StorageTree.class).create(AUTHORITY);
		// The document id "primary:" names the folder itself, since file() keeps only the empty
		// text after the colon.
		Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:");
		Intent picked = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		// The intent carries the read, write and persistable grant flags a document picker result
		// would, and RootHelper stores it under name.
		new RootHelper(context).saveRoot(context, name, picked);
		return tree;
	}

	/** The file behind a document URI. */
	public static File file(Uri document) {
		return file(DocumentsContract.getDocumentId(document));
	}

	static File file(String id) {
		// Keeps everything after the first colon, so "primary:Docs/a.txt" becomes base/Docs/a.txt;
		// an id with no colon is taken whole, because indexOf gives -1 and the substring starts at
		// 0.
		return new File(base, id.substring(id.indexOf(':') + 1));
	}

	static String id(File file) {
		// A directory's URI ends in a slash, which the regex drops: a folder Docs under base gives
		// "primary:Docs", and base itself gives "primary:".
		return "primary:" + base.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(columns(projection));
		File file = file(uri);
		// A URI ending in "/children" lists the folder's entries; any other URI gives a single row
		// for the document itself. listFiles() returns null for a plain file or a missing path,
		// which leaves the cursor empty.
		File[] rows = uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file};
		if (rows != null) for (File row : rows) row(cursor, row);
		return cursor;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
		// For creation, EXTRA_URI holds the parent folder and the display name holds the name of
		// the new entry.
		File file = new File(file(parent), String.valueOf(extras.getString(Document.COLUMN_DISPLAY_NAME)));
		Bundle out = new Bundle();
		if ("android:deleteDocument".equals(method)) {
			// For deletion, EXTRA_URI is the document itself, so that file is what gets removed.
			file(parent).delete();
		} else if ("android:createDocument".equals(method)) {
			try {
				// A folder MIME type makes a directory and any other type an empty file. If the
				// entry already exists or creation throws, the bundle comes back with no URI in
				// it.
				if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file.mkdir() : file.createNewFile())
					out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id(file)));
			} catch (IOException ignored) {
			}
		}
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private static String[] columns(String[] projection) {
		// These columns are used when the caller passes no projection.
		return projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
				Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
	}

	private static void row(MatrixCursor cursor, File file) {
		String name = file.getName();
		String mime = file.isDirectory() ? Document.MIME_TYPE_DIR
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
		MatrixCursor.RowBuilder row = cursor.newRow();
		row.add(Document.COLUMN_DOCUMENT_ID, id(file));
		row.add(Document.COLUMN_DISPLAY_NAME, name);
		row.add(Document.COLUMN_MIME_TYPE, mime != null ? mime : "application/octet-stream");
		// Every row claims write, delete and child-creation support, for files and folders alike.
		row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
				| Document.FLAG_DIR_SUPPORTS_CREATE);
		row.add(Document.COLUMN_SIZE, file.length());
		row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
	}
}
