package com.zenrotro.flipper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

/**
 * Stand-in for the storage-root library's helper (com.zenrotro.flipper, not served): asks for
 * document-tree grants on the primary storage and on an SD card, keeps each granted tree under a
 * name (such as "defroot" or "defsdcard") with a persistable permission, and finds it again.
 */
public class RootHelper {
	private final SharedPreferences roots;

	public RootHelper(Context context) {
		roots = context.getSharedPreferences("flipper_roots", Context.MODE_PRIVATE);
	}

	/** The root saved under name, or null. */
	public Root getRoot(String name) {
		String uri = roots.getString(name, null);
		return uri == null ? null : new Root(Uri.parse(uri));
	}

	/** Takes the persistable grant the tree picker returned and saves the tree under name. */
	public void saveRoot(Context context, String name, Intent data) {
		Uri tree = data == null ? null : data.getData();
		if (tree == null) return;
		int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		context.getContentResolver().takePersistableUriPermission(tree, flags);
		roots.edit().putString(name, tree.toString()).apply();
	}

	/** The request for a tree on the primary shared storage. */
	public Intent getPrimaryStorageIntent(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			StorageManager manager = context.getSystemService(StorageManager.class);
			return manager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
		}
		return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
	}

	/** The request for a tree on a mounted removable volume; null when there is none. */
	@SuppressWarnings("deprecation")
	public Intent getSdCardIntent(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;
		StorageManager manager = context.getSystemService(StorageManager.class);
		for (StorageVolume volume : manager.getStorageVolumes()) {
			if (!volume.isRemovable() || !Environment.MEDIA_MOUNTED.equals(volume.getState())) continue;
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? volume.createOpenDocumentTreeIntent()
					: volume.createAccessIntent(null);
		}
		return null;
	}

	/** Whether uri is a file path inside a saved tree still granted, to be reached through it. */
	public boolean resolveRoot(Context context, Uri uri) {
		return findRoot(context, uri) != null;
	}

	Root findRoot(Context context, Uri uri) {
		if (uri == null || uri.getPath() == null || (uri.getScheme() != null && !"file".equals(uri.getScheme())))
			return null;
		String path = new File(uri.getPath()).getAbsolutePath();
		for (String name : roots.getAll().keySet()) {
			Root root = getRoot(name);
			String base = root.directory().getAbsolutePath();
			if ((path.equals(base) || path.startsWith(base + "/")) && root.hasAccess(context)) return root;
		}
		return null;
	}
}
