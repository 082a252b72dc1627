package com.zenrotro.touchtask.core.actions;

import android.graphics.Point;
import android.os.Build;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Builds the action of the perform-action setting from the AccessibilityNodeInfo action id the
 * edit screen stored.
 */
public class ActionFactory {

    private static final long TAP_DURATION = 50;

    /**
     * tapNum and tapDelay (ms) repeat a click; null means one click. On API 24+ a click or long
     * click at a point becomes a gesture at that point. An unknown action id throws
     * IllegalArgumentException.
     */
    public static AccessibilityAction create(int action, String text, Object selection, Integer tapNum, Long tapDelay) {
        int count = 1;
        long delay = 0;
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            count = tapNum == null ? 1 : tapNum;
            delay = tapDelay == null ? 0 : tapDelay;
        }
        switch (action) {
            case AccessibilityNodeInfo.ACTION_CLICK:
            case AccessibilityNodeInfo.ACTION_LONG_CLICK:
                if (selection instanceof Point && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    long duration = action == AccessibilityNodeInfo.ACTION_CLICK ? TAP_DURATION
                            : ViewConfiguration.getLongPressTimeout() * 2L;
                    return new GestureAction(action, (Point) selection, duration, count, delay);
                }
                // else a click on the node found
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
            case AccessibilityNodeInfo.ACTION_CUT:
            case AccessibilityNodeInfo.ACTION_COPY:
            case AccessibilityNodeInfo.ACTION_PASTE:
            case AccessibilityNodeInfo.ACTION_FOCUS:
            case AccessibilityNodeInfo.ACTION_SET_TEXT:
            case AccessibilityNodeInfo.ACTION_SET_SELECTION:
                return new AccessibilityAction(action, text, count, delay);
            default:
                throw new IllegalArgumentException("Unknown action " + action);
        }
    }
}
