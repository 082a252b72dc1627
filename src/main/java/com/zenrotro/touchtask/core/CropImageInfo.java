package com.zenrotro.touchtask.core;

import android.os.Parcel;
import android.os.Parcelable;

public class CropImageInfo implements Parcelable {

	private int x;
	private int y;
	private int width;
	private int height;

	public CropImageInfo(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/**
	 * Expects exactly four integers split on single spaces, e.g. "10 20 300 400" gives x=10, y=20,
	 * width=300, height=400.
	 */
	public static CropImageInfo parse(String command) {

		if (command == null) {
			return null;
		}

		String[] params = command.split(" ");
		// A doubled or leading space yields an empty token, so such input fails here or in parsing
		// and returns null.
		if (params.length != 4) {
			return null;
		}
		// Values past the int range and non-digits throw NumberFormatException and become null;
		// negative values pass unchecked.
		try {
			int x = Integer.parseInt(params[0]);
			int y = Integer.parseInt(params[1]);
			int width = Integer.parseInt(params[2]);
			int height = Integer.parseInt(params[3]);
			return new CropImageInfo(x, y, width, height);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/************************************************************/
	/* Codice per l'Implementazione dell'interfaccia Parcelable */
	/************************************************************/

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.x);
		dest.writeInt(this.y);
		dest.writeInt(this.width);
		dest.writeInt(this.height);
	}

	public static final Creator<CropImageInfo> CREATOR = new Creator<CropImageInfo>() {
		@Override
		public CropImageInfo createFromParcel(Parcel source) {
			return new CropImageInfo(source);
		}

		@Override
		public CropImageInfo[] newArray(int size) {
			return new CropImageInfo[size];
		}
	};

	protected CropImageInfo(Parcel in) {
		this.x = in.readInt();
		this.y = in.readInt();
		this.width = in.readInt();
		this.height = in.readInt();
	}
}
