/*
 * Puts application icons into ImageViews without blocking the main thread. display shows a cached
 * bitmap at once; otherwise it tags the view with the package name, shows the system default app
 * icon, and submits a LoadTask to a five-thread pool. The task turns the package's icon into a
 * bitmap, stores it in the shared cache, and posts a BitmapSetter to the main thread. The setter
 * applies the result only if the view still exists and still carries that package's tag, so a view
 * reused for another app keeps the right icon.
 */
package com.zenrotro.touchtask.ui.icons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IconLoader {

	private PackageManager packageManager;
	private ExecutorService executor;
	private Handler mainHandler;
	private BitmapCache<String> cache;

	public IconLoader(Context context, BitmapCache<String> cache) {
		this.packageManager = context.getPackageManager();
		this.executor = Executors.newFixedThreadPool(5);
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.cache = cache;

	}

	/**
	 * Bitmap drawables are used as they are, while vector icons (API 21+) and adaptive icons (API
	 * 26+) are drawn at their intrinsic size onto a new ARGB_8888 bitmap. Any other drawable type,
	 * or any exception such as an unknown package, gives null, and the default icon stays in
	 * place.
	 */
	private Bitmap loadIcon(String packageName) {
		try {
			Bitmap bmp = null;
			Drawable icon = packageManager.getApplicationIcon(packageName);
			if (icon instanceof BitmapDrawable) {
				BitmapDrawable d = (BitmapDrawable) icon;
				bmp = d.getBitmap();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					&& icon instanceof VectorDrawable) {
				VectorDrawable d = (VectorDrawable) icon;

				bmp = Bitmap.createBitmap(d.getIntrinsicWidth(),
						d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				d.draw(canvas);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					&& icon instanceof AdaptiveIconDrawable) {
				AdaptiveIconDrawable d = (AdaptiveIconDrawable) icon;
				bmp = Bitmap.createBitmap(d.getIntrinsicWidth(),
						d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				d.draw(canvas);
			}
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Interrupts running loads and drops queued ones; any later submit is rejected, and display
	 * then just shows the default icon.
	 */
	public void shutdown() {
		executor.shutdownNow();
	}

	public void display(String packageName, ImageView imageView) {
		Bitmap cachedBmp = cache.get(packageName);
		if (cachedBmp != null) {
			// Tagged too, so a load still pending for the view's previous package is not applied.
			imageView.setTag(packageName);
			imageView.setImageBitmap(cachedBmp);
		} else {
			imageView.setTag(packageName);
			Request request = new Request(packageName, imageView);
			// Submission errors, such as rejection after shutdown, are swallowed, and the view
			// still gets the placeholder below.
			try {
				executor.submit(new LoadTask(request));
			} catch (Exception | OutOfMemoryError e) {
			}
			imageView.setImageResource(android.R.drawable.sym_def_app_icon);
		}
	}

	/**
	 * The view is held weakly so that a queued or running load does not keep a discarded view in
	 * memory.
	 */
	private static class Request {
		public String packageName;
		public final WeakReference<ImageView> viewRef;

		public Request(String packageName, ImageView view) {
			this.packageName = packageName;
			this.viewRef = new WeakReference<>(view);
		}
	}

	private class BitmapSetter implements Runnable {

		Bitmap bitmap;
		Request request;

		public BitmapSetter(Bitmap bmp, Request request) {
			this.bitmap = bmp;
			this.request = request;
		}

		@Override
		public void run() {
			ImageView image = request.viewRef.get();
			// The tag check drops results meant for a view that display has since pointed at
			// another package.
			if (image != null && image.getTag().equals(request.packageName)) {
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
				} else {
					image.setImageResource(android.R.drawable.sym_def_app_icon);
				}
			}
		}
	}

	private class LoadTask implements Runnable {

		private Request request;

		public LoadTask(Request request) {
			this.request = request;
		}

		@Override
		public void run() {

			Bitmap bitmap = loadIcon(request.packageName);
			// Null results are not cached, so the next display of that package tries the load
			// again.
			if (bitmap != null)
				cache.put(request.packageName, bitmap);
			mainHandler.post(new BitmapSetter(bitmap, request));
		}
	};
}
