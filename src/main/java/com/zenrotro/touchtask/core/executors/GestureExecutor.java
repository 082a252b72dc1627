package com.zenrotro.touchtask.core.executors;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;

import com.zenrotro.touchtask.core.actions.GestureAction;
import com.zenrotro.touchtask.core.gestures.GestureDispatcher;

/**
 * Only created by the factory on N or newer, for GestureAction.
 */
@TargetApi(Build.VERSION_CODES.N)
public class GestureExecutor extends ActionExecutor {

    public GestureExecutor(GestureAction action) {
        super(action);
    }

    @Override
    public void execute(AccessibilityService service, Intent starter) {
        // A gesture is dispatched rather than performed on a node, so no tree search or not-found
        // handling happens here. The cast holds because the constructor only accepts a
        // GestureAction.
        GestureDispatcher.dispatch(service, (GestureAction)action, starter);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected GestureExecutor(Parcel in) {
        super(in);
    }

    public static final Creator<GestureExecutor> CREATOR = new Creator<GestureExecutor>() {
        @Override
        public GestureExecutor createFromParcel(Parcel source) {
            return new GestureExecutor(source);
        }

        @Override
        public GestureExecutor[] newArray(int size) {
            return new GestureExecutor[size];
        }
    };
}
