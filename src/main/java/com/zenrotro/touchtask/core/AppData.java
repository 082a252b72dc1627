package com.zenrotro.touchtask.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

public class AppData implements Parcelable{

	private String label;
	private String packageName;

	private int iconResId;

	public AppData() {
		this.label = "";
		this.packageName = "";
		this.iconResId = 0;
	}

	/**
	 * Returns null when the package is not installed, so callers must handle a missing label.
	 */
	public static String getAppLabel(Context context, String packageName){
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInformation;
		try {
			applicationInformation = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return packageManager.getApplicationLabel(applicationInformation).toString();
	}

	public int getIconResId(){
		return iconResId;
	}

	public String getLabel(){
		return label;
	}

	public String getPackageName(){
		return packageName ;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	/**
	 * Identity is the package name alone; label and icon id are ignored, so two entries for one
	 * package are equal.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || AppData.class != object.getClass()) return false;

		AppData appData = (AppData) object;

		return packageName.equals(appData.packageName);

	}

	/**
	 * A null label is ignored and the previous label is kept.
	 */
	public void setLabel(CharSequence label){
		if(label != null)
			this.label = label.toString();
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public int hashCode() {
		return packageName.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order label, iconResId, packageName must stay in step with the parcel constructor.
		dest.writeString(this.label);
		dest.writeInt(this.iconResId);
		dest.writeString(this.packageName);
	}

	public static final Creator<AppData> CREATOR = new Creator<AppData>() {
		@Override
		public AppData createFromParcel(Parcel source) {
			return new AppData(source);
		}

		@Override
		public AppData[] newArray(int size) {
			return new AppData[size];
		}
	};

	protected AppData(Parcel in) {
		this.label = in.readString();
		this.iconResId = in.readInt();
		this.packageName = in.readString();
	}
}
