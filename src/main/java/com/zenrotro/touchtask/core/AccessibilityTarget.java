package com.zenrotro.touchtask.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrotro.touchtask.R;

/**
 * Parcelable pair of a target kind (type code) and its value; equality and the hash use both
 * fields.
 */
public class AccessibilityTarget implements Parcelable {

	private String value;
	private int type;

	public AccessibilityTarget(String value, int type) {
		this.value = value;
		this.type = type;

	}

	public int getType() {
		return type;
	}

	/**
	 * Returns "" for a type code outside 0 to 4, so the label shows empty rather than failing.
	 */
	public String getLabel(Context context) {
		// type codes: 0 text, 1 id, 2 point, 3 focus, 4 list index
		switch (type) {
		case 4:
			return context.getString(R.string.by_list_index);
		case 3:
			return context.getString(R.string.by_focus);
		case 2:
			return context.getString(R.string.by_point);
		case 1:
			return context.getString(R.string.by_id);
		case 0:
			return context.getString(R.string.by_text);
		default:
			return "";
		}
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || AccessibilityTarget.class != object.getClass())
			return false;

		AccessibilityTarget thatAt = (AccessibilityTarget) object;

		if (type != thatAt.type)
			return false;
		// A null value equals only another null value, which keeps this consistent with hashCode.
		return value != null ? value.equals(thatAt.value)
				: thatAt.value == null;
	}

	@Override
	public int hashCode() {
		int result = type;
		result = 31 * result + (value != null ? value.hashCode() : 0);
		return result;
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
		// The write order (type, then value) must match the read order in the parcel constructor.
		dest.writeInt(this.type);
		dest.writeString(this.value);
	}

	public static final Creator<AccessibilityTarget> CREATOR = new Creator<AccessibilityTarget>() {
		@Override
		public AccessibilityTarget createFromParcel(Parcel source) {
			return new AccessibilityTarget(source);
		}

		@Override
		public AccessibilityTarget[] newArray(int size) {
			return new AccessibilityTarget[size];
		}
	};

	protected AccessibilityTarget(Parcel in) {

		this.type = in.readInt();
		this.value = in.readString();
	}
}
