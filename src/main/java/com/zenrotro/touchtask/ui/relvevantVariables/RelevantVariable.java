package com.zenrotro.touchtask.ui.relvevantVariables;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A variable offered to an edit field. Hosts give entries as "%name", or as "%name\nlabel\ndescription";
 * only the "%name" part is inserted.
 */
public class RelevantVariable implements Parcelable {
	private final String name;
	private final String label;

	public RelevantVariable(String name, String label) {
		this.name = name.split("\n", 2)[0];
		String[] lines = label.split("\n");
		this.label = lines.length > 1 && !lines[1].isEmpty() ? lines[0] + " - " + lines[1] : lines[0];
	}

	private RelevantVariable(Parcel in) {
		name = in.readString();
		label = in.readString();
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(label);
	}

	public static final Creator<RelevantVariable> CREATOR = new Creator<RelevantVariable>() {
		@Override
		public RelevantVariable createFromParcel(Parcel in) {
			return new RelevantVariable(in);
		}

		@Override
		public RelevantVariable[] newArray(int size) {
			return new RelevantVariable[size];
		}
	};
}
