package com.zenrotro.touchtask.core.actions;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Parcel;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A gesture that GestureDispatcher draws on the screen (API 24+) instead of an action on a node:
 * here a tap or a long press at a point, repeated count times every delay ms. GestureSwipe and
 * GesturePinch draw their own strokes.
 */
public class GestureAction extends AccessibilityAction {

    protected final Point point;
    protected final long duration;

    public GestureAction(int action, Point point, long duration, int count, long delay) {
        super(action, null, count, delay);
        this.point = point;
        this.duration = duration;
    }

    /** One path per finger, each drawn over the whole duration. */
    public Path[] getStrokes() {
        Path path = new Path();
        path.moveTo(point.x, point.y);
        return new Path[]{path};
    }

    public long getDuration() {
        return duration;
    }

    public int getCount() {
        return count;
    }

    public long getDelay() {
        return delay;
    }

    /** A gesture acts on the screen, not on a node. */
    @Override
    public boolean canPerform(AccessibilityNodeInfo node) {
        return false;
    }

    @Override
    public void perform(AccessibilityService service, AccessibilityNodeInfo node, Intent starter) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(point, flags);
        dest.writeLong(duration);
    }

    protected GestureAction(Parcel in) {
        super(in);
        point = in.readParcelable(Point.class.getClassLoader());
        duration = in.readLong();
    }

    public static final Creator<GestureAction> CREATOR = new Creator<GestureAction>() {
        @Override
        public GestureAction createFromParcel(Parcel source) {
            return new GestureAction(source);
        }

        @Override
        public GestureAction[] newArray(int size) {
            return new GestureAction[size];
        }
    };
}
