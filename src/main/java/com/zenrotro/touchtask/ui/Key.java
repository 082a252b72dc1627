/*
 * A parcelable pair of an integer code and a label. toString returns the label, so lists of keys
 * display it. The parcel form is the code, then the label, and the parcel constructor reads them
 * back in that order.
 */
package com.zenrotro.touchtask.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class Key implements Parcelable {

    public static final Parcelable.Creator<Key> CREATOR = new Parcelable.Creator<Key>() {
        @Override
        public Key createFromParcel(Parcel source) {
            return new Key(source);
        }

        @Override
        public Key[] newArray(int size) {
            return new Key[size];
        }
    };
    private Integer code = 0;
    private String label = null;

    public Key() {
    }

    public Integer getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Key.class != o.getClass()) return false;

        Key key = (Key) o;

        // When the code is non-null, only codes are compared, so Key(5, "A") equals Key(5, "B").
        // Labels count only when both codes are null.
        return code != null ? code.equals(key.code) : key.code == null && (label != null ? label.equals(key.label) : key.label == null);

    }

    @Override
    public int hashCode() {
        int result = code != null ? code.hashCode() : 0;
        // The label enters the hash only when the code is null, matching equals so that equal keys
        // hash alike.
        result = 31 * result + (code == null && label != null ? label.hashCode() : 0);
        return result;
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
        // The write order must match the reads in the parcel constructor.
        dest.writeInt(this.code);
        dest.writeString(this.label);
    }

    public Key(int code, String label) {
        this.code = code;
        this.label = label;
    }

    protected Key(Parcel in) {
        this.code = in.readInt();
        this.label = in.readString();
    }
}
