/*
 * Parcelable pair of a gesture type code and a display label, with equality based on the type. Two
 * items are equal when their types match, whatever their labels; the label counts only when both
 * types are null, and hashCode follows the same rule so equal items hash alike.
 */
package com.zenrotro.touchtask.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class SwipeGestureItem implements Parcelable {
    private Integer gestureType;
    private String label;

    public SwipeGestureItem() {
        // With no arguments the type is 0 and there is no label.
        this.gestureType = 0;
        this.label = null;
    }

    public SwipeGestureItem(int gestureType, String label) {
        this.gestureType = gestureType;
        this.label = label;
    }

    /**
     * Reads in the order writeToParcel writes: the int type, then the label.
     */
    protected SwipeGestureItem(Parcel in) {
        gestureType = in.readInt();
        label = in.readString();
    }

    public static final Creator<SwipeGestureItem> CREATOR = new Creator<SwipeGestureItem>() {
        @Override
        public SwipeGestureItem createFromParcel(Parcel in) {
            return new SwipeGestureItem(in);
        }

        @Override
        public SwipeGestureItem[] newArray(int size) {
            return new SwipeGestureItem[size];
        }
    };

    public Integer getGestureType() {
        return gestureType;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || SwipeGestureItem.class != o.getClass())
            return false;
        SwipeGestureItem item = (SwipeGestureItem) o;
        // E.g. (1, "Up") equals (1, "Down"): a set type decides alone.
        if (this.gestureType != null)
            return this.gestureType.equals(item.gestureType);
        else
            return (item.gestureType == null && (this.label != null ?
                        this.label.equals(item.label) : item.label == null));
    }

    @Override
    public int hashCode() {
        int result = gestureType != null ? gestureType.hashCode() : 0;
        // Adds the label's hash only when the type is null, matching equals.
        result = 31 * result + (gestureType == null && label != null ? label.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Returns the label, which may be null.
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unboxes the type, so it must be non-null here; each constructor shown sets one.
        dest.writeInt(gestureType);
        dest.writeString(label);
    }
}
