/*
 * Stand-in for the colour picker view of the rarepebble colorpicker library (not served by any
 * registry). Written from the app's callers: a view that holds a colour (setColor/getColor) and
 * lets the user pick one. The top band picks the hue, the middle band the tone (black, pure hue,
 * white), the bottom band shows the colour. The alpha given to setColor is kept.
 */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
	private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA,
			Color.RED};
	private final Paint paint = new Paint();
	private int color = Color.BLACK;
	private float hue;

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		invalidate();
	}

	/** Tone 0 is black, 0.5 the pure hue, 1 white. */
	private int toneColor(float tone) {
		float[] hsv = tone < 0.5f ? new float[]{hue, 1, tone * 2} : new float[]{hue, 2 - tone * 2, 1};
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec);
		setMeasuredDimension(width, resolveSize((int) (144 * getResources().getDisplayMetrics().density), heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float band = getHeight() / 3f;
		paint.setShader(new LinearGradient(0, 0, getWidth(), 0, HUES, null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), band, paint);
		paint.setShader(new LinearGradient(0, 0, getWidth(), 0, new int[]{toneColor(0), toneColor(0.5f), toneColor(1)},
				null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, band, getWidth(), band * 2, paint);
		paint.setShader(null);
		paint.setColor(color);
		canvas.drawRect(0, band * 2, getWidth(), getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getWidth() == 0 || getHeight() == 0)
			return false;
		float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
		int row = (int) (event.getY() * 3 / getHeight());
		if (row == 0) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			hue = x * 360 % 360;
			hsv[0] = hue;
			// A grey has no hue to change, so picking one gives the pure hue.
			if (hsv[1] == 0)
				hsv[1] = hsv[2] = 1;
			color = Color.HSVToColor(Color.alpha(color), hsv);
		} else if (row == 1) {
			color = toneColor(x);
		}
		invalidate();
		return true;
	}
}
