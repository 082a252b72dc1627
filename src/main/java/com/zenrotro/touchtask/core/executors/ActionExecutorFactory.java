package com.zenrotro.touchtask.core.executors;

import android.graphics.Point;
import android.os.Build;

import com.zenrotro.touchtask.core.ListPoint;
import com.zenrotro.touchtask.core.actions.AccessibilityAction;
import com.zenrotro.touchtask.core.actions.GestureAction;

public class ActionExecutorFactory {

    /**
     * selectionMethod codes: 0 is text, 1 is resource id, 2 is screen point, 3 is focused view, 4
     * is list item. Any other code returns null. params[0] must hold the type each case casts to;
     * a wrong type throws ClassCastException.
     */
    public static ActionExecutor create(int selectionMethod, AccessibilityAction action, Object ... params) {
        ActionExecutor result = null;
        switch (selectionMethod) {
            case 3: {
                // focused view
                result = new FocusExecutor(action);
                break;
            }
            case 2: {
                // screen point
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && action instanceof GestureAction) {
                    result =  new GestureExecutor((GestureAction) action);
                } else {
                    // The point may be null; PointExecutor then takes its not-found path.
                    result =new PointExecutor(action, (Point) params[0]);
                }
                break;
            }
            case 1: {
                // resource id
                String viewId = (String) params[0];
                result = new ViewExecutor(action, viewId);
                break;
            }
            case 0: {
                // text
                String text = (String) params[0];
                result = new TextExecutor(action, text);
                break;
            }
            case 4: {
                // list item
                ListPoint pt = (ListPoint) params[0];
                result = new ListExecutor(action, pt);
                break;
            }
        }
        return result;
    }
}
