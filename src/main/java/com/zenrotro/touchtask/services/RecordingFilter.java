/*
 * Records which gesture kinds are to be captured as six flags and carries them between components
 * as a Parcelable. A filter is made with the no-argument constructor's defaults, through the
 * Builder, or by reading a parcel. writeToParcel and the parcel constructor must keep the same
 * field order, since each flag is one byte with no tag.
 */
package com.zenrotro.touchtask.services;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordingFilter implements Parcelable {

    private boolean taps;
    private boolean scrolls;
    private boolean longPresses;
    private boolean swipes;
    private boolean pinches;
    private boolean drags;

    /**
     * Long presses and drags are not looked at, so taps with drags still count as taps only.
     */
    public boolean isTapsOnly() {
        return taps && !swipes && !pinches && !scrolls;
    }

    public boolean getPinches() {
        return pinches;
    }

    public boolean getTaps() {
        return taps;
    }

    public boolean getSwipes() {
        return swipes;
    }

    public boolean getScrolls() {
        return scrolls;
    }

    public boolean getLongPresses() {
        return longPresses;
    }

    public boolean getDrags() {
        return drags;
    }

    public static final Creator<RecordingFilter> CREATOR = new Creator<RecordingFilter>() {
        @Override
        public RecordingFilter createFromParcel(Parcel in) {
            return new RecordingFilter(in);
        }

        @Override
        public RecordingFilter[] newArray(int size) {
            return new RecordingFilter[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Byte order is scrolls, taps, longPresses, swipes, pinches, drags; the parcel constructor
        // reads in this same order, and changing one without the other swaps flags.
        parcel.writeByte((byte)(scrolls  ? 1 : 0));
        parcel.writeByte((byte)(taps     ? 1 : 0));
        parcel.writeByte((byte)(longPresses ? 1:0));
        parcel.writeByte((byte)(swipes   ? 1:0));
        parcel.writeByte((byte)(pinches  ? 1:0));
        parcel.writeByte((byte)(drags  ? 1:0));
    }

    /**
     * Defaults: taps, scrolls, swipes and pinches on; long presses and drags off.
     */
    public RecordingFilter() {
        taps = true;
        scrolls = true;
        longPresses = false;
        swipes = true;
        pinches = true;
        drags = false;
    }

    private RecordingFilter(boolean taps, boolean scrolls, boolean longPresses,
                            boolean swipes, boolean pinches, boolean drags) {
        this.taps = taps;
        this.scrolls = scrolls;
        this.longPresses = longPresses;
        this.pinches = pinches;
        this.swipes = swipes;
        this.drags = drags;
    }

    /**
     * Any non-zero byte reads as true.
     */
    protected RecordingFilter(Parcel in) {
        scrolls = in.readByte() != 0;
        taps = in.readByte() != 0;
        longPresses = in.readByte() != 0;
        swipes = in.readByte() != 0;
        pinches = in.readByte() != 0;
        drags = in.readByte() != 0;
    }

    /**
     * Every flag starts false, and each with method turns one on and marks the builder configured;
     * nothing turns a flag back off.
     */
    public static final class Builder {

        private boolean taps = false;
        private boolean scrolls = false;
        private boolean longPresses = false;
        private boolean pinches = false;
        private boolean swipes = false;
        private boolean configured = false;
        private boolean drags = false;

        public RecordingFilter build() {
            // With no with call, build gives the defaults instead of a filter with every flag off.
            if (configured) {
                // Arguments follow the private constructor's order: taps, scrolls, longPresses,
                // swipes, pinches, drags.
                return new RecordingFilter(taps, scrolls, longPresses, swipes, pinches, drags);
            }
            else {
                return new RecordingFilter();
            }
        }

        public Builder withLongPresses() {
            longPresses = true;
            configured = true;
            return this;
        }

        public Builder withPinches() {
            pinches = true;
            configured = true;
            return this;
        }

        public Builder withTaps() {
            taps = true;
            configured = true;
            return this;
        }

        public Builder withDrags() {
            drags = true;
            configured = true;
            return this;
        }

        public Builder withSwipes() {
            swipes = true;
            configured = true;
            return this;
        }

        public Builder withScrolls() {
            scrolls = true;
            configured = true;
            return this;
        }
    }
}
