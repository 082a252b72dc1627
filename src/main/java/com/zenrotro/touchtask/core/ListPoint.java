package com.zenrotro.touchtask.core;

import android.os.Parcel;
import android.os.Parcelable;

public class ListPoint implements Parcelable {

	private String name;
	private int x;
	private int y;

	public ListPoint() {
		this.name = "";
		this.x = 0;
		this.y = 0;
	}

	public int getY() {
		return y;
	}

	public int getX() {
		return x;
	}

	public String getName() {
		return name;
	}

	/************************************************************/
	/* Codice per l'Implementazione dell'interfaccia Parcelable */
	/************************************************************/

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes x, y then the name; the parcel constructor must read them in this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.x);
		dest.writeInt(this.y);
		dest.writeString(this.name);
	}

	public static final Creator<ListPoint> CREATOR = new Creator<ListPoint>() {
		@Override
		public ListPoint createFromParcel(Parcel source) {
			return new ListPoint(source);
		}

		@Override
		public ListPoint[] newArray(int size) {
			return new ListPoint[size];
		}
	};

	/**
	 * A null name is stored as "" so getName does not return null for points built here.
	 */
	public ListPoint(String name, int x, int y) {
		if (name != null) {
			this.name = name;
		} else {
			this.name = "";
		}
		this.x = x;
		this.y = y;
	}

	public ListPoint(int x, int y) {
		this.name = "";
		this.x = x;
		this.y = y;
	}

	protected ListPoint(Parcel in) {
		this.x = in.readInt();
		this.y = in.readInt();
		this.name = in.readString();
	}
}
