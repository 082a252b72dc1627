package com.zenrotro.touchtask.core;

import android.graphics.Color;
import android.os.Build;

public class ColorWrapper {

	private Color color;

	private ColorWrapper(Color color){
		this.color = color;
	}

	public static ColorWrapper wrap(Color color){
		return new ColorWrapper(color);
	}

	/**
	 * Returns the color encoded as an ARGB integer.
	 * @return the ARGB integer representation of the color
	 */
	public int getArgb(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			return color.toArgb();
		}else{
			// Each 0..1 channel is scaled to 0..255 and rounded, e.g. red 0.5 gives 128; casts
			// bind before the shifts, so alpha 1.0 sets the top byte.
			return (int) (color.alpha() * 255.0f + 0.5f) << 24 |
					(int) (color.red() * 255.0f + 0.5f) << 16 |
					(int) (color.green() * 255.0f + 0.5f) << 8 |
					(int) (color.blue() * 255.0f + 0.5f);
		}
	}
}
