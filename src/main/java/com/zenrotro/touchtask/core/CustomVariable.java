package com.zenrotro.touchtask.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Name/value pair passed through parcels; either string may be null.
 */
public class CustomVariable implements Parcelable {
	private String name;
	private String value;

	public CustomVariable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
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
		// Written as name then value; the parcel constructor reads in the same order.
		dest.writeString(this.name);
		dest.writeString(this.value);
	}

	public static final Creator<CustomVariable> CREATOR = new Creator<CustomVariable>() {
		@Override
		public CustomVariable createFromParcel(Parcel source) {
			return new CustomVariable(source);
		}

		@Override
		public CustomVariable[] newArray(int size) {
			return new CustomVariable[size];
		}
	};

	protected CustomVariable(Parcel in) {
		this.name = in.readString();
		this.value = in.readString();
	}
}
