package com.zenrotro.touchtask.core.filters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

/**
 * Tells whether a text is the one looked for: equal to a plain text, or found by a regular
 * expression. Parcelable, so that it travels as an intent extra.
 */
public class TextFilter implements Parcelable {

    private final String text;
    private final boolean regex;
    private Pattern pattern;

    TextFilter(String text, boolean regex) {
        this.text = text;
        this.regex = regex;
    }

    public boolean matches(String value) {
        if (!regex) {
            return text.equals(value);
        }
        if (pattern == null) {
            pattern = Pattern.compile(text);
        }
        return pattern.matcher(value).find();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeByte((byte) (regex ? 1 : 0));
    }

    public static final Creator<TextFilter> CREATOR = new Creator<TextFilter>() {
        @Override
        public TextFilter createFromParcel(Parcel source) {
            return new TextFilter(source.readString(), source.readByte() != 0);
        }

        @Override
        public TextFilter[] newArray(int size) {
            return new TextFilter[size];
        }
    };
}
