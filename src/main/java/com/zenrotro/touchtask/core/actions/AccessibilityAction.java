/*
 * Performs a node action once, then repeats it on a main-looper timer with a copy of the node
 * until the count runs out or the node refuses. The outcome goes to ExecutorService.finish. The
 * fields travel through a Parcel in a fixed order, which subclasses extend with their own fields.
 */
package com.zenrotro.touchtask.core.actions;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrotro.touchtask.services.ExecutorService;

/**
 * One AccessibilityNodeInfo action (click, long click, scroll, cut, copy, paste, focus, set text,
 * select text) performed on the node an executor found, repeated count times every delay ms. The
 * result goes to the ExecutorService that runs the executor: -1 when the node took every action,
 * 2 when it refused one.
 */
public class AccessibilityAction implements Parcelable {

    protected final int action;
    protected final String text;
    /**
     * Total number of attempts; 1 or less gives a single try, since perform always tries once.
     */
    protected final int count;
    /**
     * Pause in ms between attempts, used only when count is above 1.
     */
    protected final long delay;

    public AccessibilityAction(int action, String text, int count, long delay) {
        this.action = action;
        this.text = text;
        this.count = count;
        this.delay = delay;
    }

    /**
     * True only when the node lists this action id among its actions.
     */
    public boolean canPerform(AccessibilityNodeInfo node) {
        for (AccessibilityNodeInfo.AccessibilityAction supported : node.getActionList()) {
            if (supported.getId() == action) {
                return true;
            }
        }
        return false;
    }

    public void perform(AccessibilityService service, AccessibilityNodeInfo node, Intent starter) {
        Bundle arguments = null;
        // Only set-text and set-selection need arguments; the other actions pass null.
        if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
            arguments = new Bundle();
            arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        } else if (action == AccessibilityNodeInfo.ACTION_SET_SELECTION) {
            // selects the whole text of the node
            CharSequence nodeText = node.getText();
            arguments = new Bundle();
            arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, 0);
            // A node with no text gets the empty range 0 to 0.
            arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, nodeText == null ? 0 : nodeText.length());
        }
        boolean done = node.performAction(action, arguments);
        // Example: with count 3 and delay 100, the action runs now, again after 100 ms with left
        // 2, and once more after 100 ms with left 1, then finishes with -1.
        if (done && count > 1) {
            // the executor recycles the node when this returns, so the later taps use a copy
            repeat(service, AccessibilityNodeInfo.obtain(node), starter, arguments, count - 1);
        } else {
            // -1 means success and 2 means refusal; a first try that fails ends here, with no
            // repeats.
            finish(service, starter, done ? -1 : 2);
        }
    }

    private void repeat(final AccessibilityService service, final AccessibilityNodeInfo node, final Intent starter,
                        final Bundle arguments, final int left) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean done = node.performAction(action, arguments);
                if (done && left > 1) {
                    repeat(service, node, starter, arguments, left - 1);
                } else {
                    // This copy came from obtain in perform, so the last run recycles it on either
                    // outcome.
                    node.recycle();
                    finish(service, starter, done ? -1 : 2);
                }
            }
        }, delay);
    }

    protected static void finish(AccessibilityService service, Intent starter, int resultCode) {
        ((ExecutorService) service).finish(starter, resultCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor; subclasses append
        // their fields after these four.
        dest.writeInt(action);
        dest.writeString(text);
        dest.writeInt(count);
        dest.writeLong(delay);
    }

    protected AccessibilityAction(Parcel in) {
        this(in.readInt(), in.readString(), in.readInt(), in.readLong());
    }

    public static final Creator<AccessibilityAction> CREATOR = new Creator<AccessibilityAction>() {
        @Override
        public AccessibilityAction createFromParcel(Parcel source) {
            return new AccessibilityAction(source);
        }

        @Override
        public AccessibilityAction[] newArray(int size) {
            return new AccessibilityAction[size];
        }
    };
}
