/*
 * Memory-bounded, least-recently-used bitmap store keyed by T, with its budget and the size of
 * each entry both counted in kilobytes.
 */
package com.zenrotro.touchtask.ui.icons;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache<T> {

	private LruCache<T, Bitmap> cache;

	public BitmapCache() {
		final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// One eighth of the heap limit: a 256 MB limit gives 262144 KB, so the budget is 32768 KB,
		// and a 192×192 ARGB_8888 icon (147456 bytes) counts as 144 KB.
		final int cacheSize = maxMemoryKb / 8;
		cache = new LruCache<T, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(T key, Bitmap value) {
				return value.getByteCount() / 1024;
			}
		};
	}

	public void clear() {
		cache.evictAll();
	}

	public synchronized Bitmap get(T key) {
		return cache.get(key);
	}

	public synchronized void put(T key, Bitmap bmp) {
		cache.put(key, bmp);
	}
}
