/*
 * Turns a GestureAction's strokes into a GestureDescription and dispatches it. Repeats are chained
 * from the completion callback, so only one dispatch of a gesture is in flight at a time. Each run
 * ends by passing the starter intent to ExecutorService.finish.
 */
package com.zenrotro.touchtask.core.gestures;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.touchtask.core.actions.GestureAction;
import com.zenrotro.touchtask.services.ExecutorService;

/**
 * Draws a GestureAction on the screen through the accessibility service, as many times as it
 * asks, and reports -1 when the last one completed or 2 when one was cancelled or refused.
 */
@TargetApi(Build.VERSION_CODES.N)
public class GestureDispatcher {

    public static void dispatch(AccessibilityService service, GestureAction gesture, Intent starter) {
        // The countdown starts at the gesture's count; GestureSwipe and GesturePinch always pass
        // 1.
        dispatch(service, gesture, starter, gesture.getCount());
    }

    private static void dispatch(final AccessibilityService service, final GestureAction gesture, final Intent starter,
                                 final int left) {
        // All strokes start at time 0 and last the same duration, so the fingers of a pinch move
        // together.
        GestureDescription.Builder builder = new GestureDescription.Builder();
        for (Path stroke : gesture.getStrokes()) {
            // a stroke needs a positive duration
            builder.addStroke(new GestureDescription.StrokeDescription(stroke, 0, Math.max(1, gesture.getDuration())));
        }
        boolean sent = service.dispatchGesture(builder.build(), new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                // Example: with count 2 and delay 300, the first completion posts one more
                // dispatch after 300 ms with left 1, and that completion finishes with -1.
                if (left > 1) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dispatch(service, gesture, starter, left - 1);
                        }
                    }, gesture.getDelay());
                } else {
                    ((ExecutorService) service).finish(starter, -1);
                }
            }

            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                ((ExecutorService) service).finish(starter, 2);
            }
        }, null);
        // False means the gesture was not dispatched, so it is reported as a failure here.
        if (!sent) {
            ((ExecutorService) service).finish(starter, 2);
        }
    }
}
