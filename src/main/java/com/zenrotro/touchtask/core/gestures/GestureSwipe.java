/*
 * Describes a one-finger swipe for GestureDispatcher as a single path from the start point, kept
 * in the inherited point field, to end, drawn over the whole duration.
 */
package com.zenrotro.touchtask.core.gestures;

import android.graphics.Path;
import android.graphics.Point;
import android.os.Parcel;

import com.zenrotro.touchtask.core.actions.GestureAction;

/** One finger moving in a straight line from one point to another. */
public class GestureSwipe extends GestureAction {

    private final Point end;

    public GestureSwipe(Point start, Point end, long duration) {
        // A swipe runs once, so count is 1 and delay is 0.
        super(0, start, duration, 1, 0);
        this.end = end;
    }

    @Override
    public Path[] getStrokes() {
        Path path = new Path();
        path.moveTo(point.x, point.y);
        path.lineTo(end.x, end.y);
        return new Path[]{path};
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The end point goes after the GestureAction fields, matching the read in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(end, flags);
    }

    protected GestureSwipe(Parcel in) {
        super(in);
        end = in.readParcelable(Point.class.getClassLoader());
    }

    public static final Creator<GestureSwipe> CREATOR = new Creator<GestureSwipe>() {
        @Override
        public GestureSwipe createFromParcel(Parcel source) {
            return new GestureSwipe(source);
        }

        @Override
        public GestureSwipe[] newArray(int size) {
            return new GestureSwipe[size];
        }
    };
}
