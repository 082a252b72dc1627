/*
 * Shows a floating window, added straight to the WindowManager, that holds an image or text drawn
 * to a bitmap, and reports touches on it as plug-in query broadcasts. build picks the image
 * constructor when a URI is set and the text constructor otherwise. show and hide add and remove
 * the window, guarded by the attached flag. onTouch feeds each event to a GestureDetector, drags
 * the window, and broadcasts down and move points, while GestureHandler broadcasts taps, double
 * taps, long presses and flings. showImage and showText rebuild an existing overlay's layout and
 * content.
 */
package com.zenrotro.touchtask.ui.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import net.dinglisch.android.tasker.TaskerPlugin;

import com.zenrotro.touchtask.services.OverlayManager;
import com.zenrotro.touchtask.ui.QueryOverlay;

/**
 * A view that is added to the WindowManager with an image or text in order to be
 * drawn by the system
 * 
 */
@SuppressLint("ViewConstructor")
public class OverlayView extends ImageView implements View.OnTouchListener {

	/**
	 * Receives each touch event from onTouch before the drag handling, and calls back into
	 * GestureHandler.
	 */
	private GestureDetector gestureDetector;
	private WindowManager windowManager;
	/**
	 * Window size, position and type for this overlay; onTouch changes its x and y in place while
	 * dragging.
	 */
	private WindowManager.LayoutParams layoutParams;
	private boolean showOverKeyguard = false;
	private OverlayManager overlayManager;
	private String taskId;
	/**
	 * Window position and raw touch point captured on ACTION_DOWN; each move sets the position to
	 * these plus the finger's offset since then.
	 */
	private int downWindowX;
	private int downWindowY;
	private float downRawX;
	private float downRawY;
	/**
	 * Count of quick successive double taps; once it passes 10 the overlay removes itself.
	 */
	private int tapCount = 0;
	private long lastTapTime = 0;
	private Context context;
	/**
	 * Whether the view is currently added to the window manager; show and hide check it so that
	 * repeated calls do nothing.
	 */
	private boolean attached = false;

	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Returning true on down lets the detector go on to report taps, long presses and flings
		 * for the same gesture.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * Sends a query-request broadcast that names QueryOverlay as the activity and attaches the
		 * gesture code and this overlay's task ID as the plug-in data bundle.
		 */
		private void broadcastGestureCode(int code) {
			final Bundle bundle = new Bundle();
			bundle.putInt("com.bald.touchtask.extra.GESTURE_CODE", code);
			bundle.putString("com.bald.touchtask.extra.ID", taskId);

			Intent queryIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
					.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
							QueryOverlay.class.getName());
			TaskerPlugin.QueryData.addBundle(queryIntent, bundle);
			context.sendBroadcast(queryIntent);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap within 400 ms of the previous one, or the very first one, adds to
			// tapCount; a slower one sets it back to 0. Eleven quick double taps in a row
			// therefore remove the overlay from the manager and the screen instead of broadcasting
			// code 1.
			final long now = System.currentTimeMillis();

			if (now - lastTapTime < 400 || lastTapTime == 0) {
				tapCount++;
			} else {
				tapCount = 0;
			}
			lastTapTime = now;

			if (tapCount > 10) {
				overlayManager.removeOverlay(taskId);
				hide();
			} else {
				broadcastGestureCode(1);
			}

			return true;
		}

		/**
		 * Codes sent by this class: 0 single tap, 1 double tap, 2 long press and 5 fling from
		 * here, plus 4 down and 3 move from onTouch.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			broadcastGestureCode(0);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			broadcastGestureCode(5);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			broadcastGestureCode(2);
		}

	}

	/**
	 * Collects overlay settings. An unset width or height stays 0, which the constructors replace
	 * with a default, and unset colors stay 0.
	 */
	public static class Builder {

		private Context context;
		private OverlayManager overlayManager;
		private String text;
		private int textColor = 0;
		private int backgroundColor = 0;
		private Uri imageUri;
		private Point position;
		private String taskId;
		private int width;
		private int height;

		public Builder(Context context, OverlayManager overlayManager) {
			this.context = context;
			this.overlayManager = overlayManager;
		}

		/**
		 * An image URI wins: when one is set, text and colors are ignored, and the image
		 * constructor throws IllegalArgumentException if the URI gives no drawable.
		 */
		public OverlayView build() {
			if (imageUri != null) {
				return new OverlayView(context, overlayManager, width, height,
						position, imageUri, taskId);
			} else {
				return new OverlayView(context, overlayManager, width, height,
						position, text, textColor, backgroundColor, taskId);
			}
		}

		public Builder setBackgroundColor(int color) {
			this.backgroundColor = color;
			return this;
		}

		public Builder setSize(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public Builder setImage(Uri uri) {
			this.imageUri = uri;
			return this;
		}

		public Builder setTaskId(String taskId) {
			this.taskId = taskId;
			return this;
		}

		public Builder setPosition(Point position) {
			this.position = position;
			return this;
		}

		public Builder setText(String text) {
			this.text = text;
			return this;
		}

		public Builder setTextColor(int color) {
			this.textColor = color;
			return this;
		}

	}

	/**
	 * Raises the text size one unit at a time until the measured width reaches targetWidth, then
	 * steps back two. For example, if a label first reaches 200 px at size 31, the result is 29.
	 * Empty text, or text that is already at least as wide as the target at size 1, gives 0.
	 */
	private int fitTextSize(String text, float targetWidth) {
		if (TextUtils.isEmpty(text)) {
			return 0;
		}
		Paint paint = new Paint();
		int currentSize = 0;
		do {
			paint.setTextSize(++currentSize);
		} while (paint.measureText(text) < targetWidth);
		return currentSize > 1 ? currentSize - 2 : 0;
	}

	private void renderText(String label, int textColor, int backgroundColor) {

		// Single-line text is sized to the window width and drawn centered on a bitmap filled with
		// the background color.
		if (!label.contains("\n")) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			int textSize = fitTextSize(label, layoutParams.width);
			paint.setTextSize(textSize);
			paint.setColor(textColor);
			paint.setTextAlign(Paint.Align.CENTER);
			Bitmap bmp = Bitmap.createBitmap(layoutParams.width + 1,
					layoutParams.height + 1, Bitmap.Config.ARGB_8888);

			bmp.eraseColor(backgroundColor);
			Canvas canvas = new Canvas(bmp);

			Rect rect = new Rect();
			paint.getTextBounds(label, 0, label.length(), rect);
			// Center alignment puts x at mid-width, and the baseline sits half the text bounds'
			// height below the middle so the glyphs look vertically centered.
			canvas.drawText(label, canvas.getWidth() / 2,
					canvas.getHeight() / 2 + Math.abs(rect.height() / 2), paint);

			setImageBitmap(bmp);
		} else {

			TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

			// Multi-line text uses the smallest positive fitted size across all lines, so the
			// widest line fits; StaticLayout then centers each line horizontally.
			int textSize = Integer.MAX_VALUE;
			int lineSize;
			for (String line : label.split("\n")) {
				lineSize = fitTextSize(line, layoutParams.width);
				if (lineSize > 0 && lineSize < textSize) {
					textSize = lineSize;
				}
			}

			paint.setTextSize(textSize);
			paint.setColor(textColor);

			Bitmap bmp = Bitmap.createBitmap(layoutParams.width,
					layoutParams.height, Bitmap.Config.ARGB_8888);

			bmp.eraseColor(backgroundColor);
			Canvas canvas = new Canvas(bmp);

			StaticLayout l = new StaticLayout(label, paint, canvas.getWidth(),
					Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
			canvas.save();
			int textHeight = l.getHeight();
			// The vertical offset centers the whole text block: with a 200 px bitmap and 120 px of
			// text, drawing starts 40 px down. The horizontal offset is 0 because the layout width
			// equals the bitmap width.
			canvas.translate((bmp.getWidth() - canvas.getWidth()) / 2,
					(bmp.getHeight() - textHeight) / 2);

			l.draw(canvas);
			canvas.restore();
			setImageBitmap(bmp);
		}
	}

	/**
	 * Works like broadcastGestureCode, but also attaches the raw screen point of the touch, cut to
	 * whole pixels.
	 */
	private void broadcastGesture(float x, float y, int action) {

		final Bundle bundle = new Bundle();
		bundle.putInt("com.bald.touchtask.extra.GESTURE_CODE", action);
		bundle.putString("com.bald.touchtask.extra.ID", taskId);
		bundle.putParcelable("com.bald.touchtask.extra.POINT",
				new Point((int) x, (int) y));

		Intent queryIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra(
				"com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryOverlay.class.getName());
		TaskerPlugin.QueryData.addBundle(queryIntent, bundle);
		context.sendBroadcast(queryIntent);

	}

	public void show() {
		if (!attached) {
			windowManager.addView(this, layoutParams);
			attached = true;
		}
	}

	public void hide() {
		if (attached) {
			windowManager.removeView(this);
			attached = false;
		}
	}

	public boolean isShowOverKeyguard() {
		return showOverKeyguard;
	}

	public boolean isShowing() {
		return attached;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		gestureDetector.onTouchEvent(event);

		WindowManager.LayoutParams params = layoutParams;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			downWindowX = params.x;
			downWindowY = params.y;
			downRawX = event.getRawX();
			downRawY = event.getRawY();
			broadcastGesture(event.getRawX(), event.getRawY(), 4);
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves the window by the finger's travel since down. A window at (100, 50) with down
			// at raw (300, 400) and a move to (320, 390) goes to (120, 40); each move also
			// broadcasts code 3 before the layout update.
			params.x = downWindowX + (int) (event.getRawX() - downRawX);
			params.y = downWindowY + (int) (event.getRawY() - downRawY);
			broadcastGesture(event.getRawX(), event.getRawY(), 3);
			windowManager.updateViewLayout(this, params);
			break;
		}
		return false;
	}

	/**
	 * Replaces the layout params, so earlier drag offsets are lost. With no position given, the
	 * view's current screen location is used, and non-positive sizes become 200 px.
	 */
	public void configureLayout(int width, int height, Point position) {

		// From API 26 the window uses the application overlay type; older versions use the system
		// error type with in-screen layout. Not-touch-modal lets touches outside the window pass
		// to windows behind it, and not-focusable keeps key input away from the overlay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);
		} else {
			layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSPARENT);
		}

		// Top-start gravity makes x and y offsets from the screen's top-left corner.
		layoutParams.gravity = Gravity.TOP | Gravity.START;
		if (position != null) {
			layoutParams.x = position.x;
			layoutParams.y = position.y;
		} else {
			int[] coordinates = new int[2];
			getLocationOnScreen(coordinates);
			layoutParams.x = coordinates[0];
			layoutParams.y = coordinates[1];
		}

		if (height > 0) {
			layoutParams.height = height;
		} else {
			layoutParams.height = 200;
		}

		if (width > 0) {
			layoutParams.width = width;
		} else {
			layoutParams.width = 200;
		}
	}

	public void showImage(int width, int height, Point position, Uri uri) {
		configureLayout(width, height, position);
		setImageURI(uri);

		// An image that fails to load removes the overlay from the manager and the screen.
		// Otherwise an attached window gets the new layout, and a detached one is added.
		if (getDrawable() == null) {
			overlayManager.removeOverlay(taskId);
			hide();
		} else if (isShowing()) {
			windowManager.updateViewLayout(this, layoutParams);
		} else {
			show();
		}

	}

	public void showText(int width, int height, Point position, String text,
			int textColor, int backgroundColor) {
		configureLayout(width, height, position);

		// Empty text shows only the background color.
		if (TextUtils.isEmpty(text)) {
			ColorDrawable d = new ColorDrawable(backgroundColor);
			setImageDrawable(d);
		} else {
			renderText(text, textColor, backgroundColor);
		}

		if (isShowing()) {
			windowManager.updateViewLayout(this, layoutParams);
		} else {
			show();
		}
	}

	public void setShowOverKeyguard(boolean showOverKeyguard) {
		this.showOverKeyguard = showOverKeyguard;
	}

	private OverlayView(Context context, OverlayManager overlayManager, int width,
			int height, Point position, Uri imageUri, String taskId) {
		super(context);
		this.overlayManager = overlayManager;
		this.context = context;
		this.setOnTouchListener(this);

		// The image is loaded before any window setup, so a URI that gives no drawable fails
		// construction with IllegalArgumentException.
		this.setImageURI(imageUri);

		if (getDrawable() == null) {
			throw new IllegalArgumentException();
		}

		gestureDetector = new GestureDetector(context, new GestureHandler());
		this.windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);
		} else {
			layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSPARENT);
		}

		layoutParams.gravity = Gravity.TOP | Gravity.START;
		if (position != null) {
			layoutParams.x = position.x;
			layoutParams.y = position.y;
		}

		// Non-positive sizes wrap the image's content here, while the text constructor and
		// configureLayout use 200 px.
		if (height > 0) {
			layoutParams.height = height;
		} else {
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}

		if (width > 0) {
			layoutParams.width = width;
		} else {
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		}

		this.taskId = taskId;
	}

	private OverlayView(Context context, OverlayManager overlayManager, int width,
			int height, Point position, String text, int textColor,
			int backgroundColor, String taskId) {
		super(context);
		this.overlayManager = overlayManager;
		this.context = context;
		this.setOnTouchListener(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);
		} else {
			layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSPARENT);
		}

		layoutParams.gravity = Gravity.TOP | Gravity.START;
		if (position != null) {
			layoutParams.x = position.x;
			layoutParams.y = position.y;
		}

		if (height > 0) {
			layoutParams.height = height;
		} else {
			layoutParams.height = 200;
		}

		if (width > 0) {
			layoutParams.width = width;
		} else {
			layoutParams.width = 200;
		}

		// Text is drawn only after the layout params exist, because renderText reads their width
		// and height.
		if (TextUtils.isEmpty(text)) {
			ColorDrawable drawable = new ColorDrawable(backgroundColor);
			setImageDrawable(drawable);
		} else {
			renderText(text, textColor, backgroundColor);
		}

		gestureDetector = new GestureDetector(context, new GestureHandler());
		this.windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		this.taskId = taskId;
	}
}
