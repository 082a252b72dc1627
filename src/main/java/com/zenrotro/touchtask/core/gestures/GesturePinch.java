/*
 * Builds the two finger strokes of a pinch for GestureDispatcher. The fingers start on opposite
 * sides of the centre and move along the same line. The spacings and the angle travel through a
 * Parcel after the GestureAction fields.
 */
package com.zenrotro.touchtask.core.gestures;

import android.graphics.Path;
import android.graphics.Point;
import android.os.Parcel;

import com.zenrotro.touchtask.core.actions.GestureAction;

/**
 * Two fingers on a line through the centre at the given orientation (degrees), moving from
 * startSpacing to endSpacing pixels apart: apart is a zoom in, together a zoom out.
 */
public class GesturePinch extends GestureAction {

    private final int startSpacing;
    private final int endSpacing;
    private final int orientation;

    public GesturePinch(Point centre, int startSpacing, int endSpacing, int orientation, long duration) {
        // A pinch runs once, so count is 1 and delay is 0.
        super(0, centre, duration, 1, 0);
        this.startSpacing = startSpacing;
        this.endSpacing = endSpacing;
        this.orientation = orientation;
    }

    @Override
    public Path[] getStrokes() {
        // Halving cos and sin puts each finger half the spacing from the centre, so the fingers
        // are exactly spacing pixels apart. Example: with centre (500, 800), angle 0 and spacings
        // 200 then 600, one finger goes from (600, 800) to (800, 800) and the other from (400,
        // 800) to (200, 800).
        double cos = Math.cos(Math.toRadians(orientation)) / 2;
        double sin = Math.sin(Math.toRadians(orientation)) / 2;
        Path[] strokes = new Path[2];
        for (int side = 0; side < 2; side++) {
            // Side 0 moves along the angle and side 1 moves the opposite way.
            int sign = side == 0 ? 1 : -1;
            strokes[side] = new Path();
            strokes[side].moveTo((float) (point.x + sign * startSpacing * cos), (float) (point.y + sign * startSpacing * sin));
            strokes[side].lineTo((float) (point.x + sign * endSpacing * cos), (float) (point.y + sign * endSpacing * sin));
        }
        return strokes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // These three are read back in the same order by the Parcel constructor.
        dest.writeInt(startSpacing);
        dest.writeInt(endSpacing);
        dest.writeInt(orientation);
    }

    protected GesturePinch(Parcel in) {
        super(in);
        startSpacing = in.readInt();
        endSpacing = in.readInt();
        orientation = in.readInt();
    }

    public static final Creator<GesturePinch> CREATOR = new Creator<GesturePinch>() {
        @Override
        public GesturePinch createFromParcel(Parcel source) {
            return new GesturePinch(source);
        }

        @Override
        public GesturePinch[] newArray(int size) {
            return new GesturePinch[size];
        }
    };
}
