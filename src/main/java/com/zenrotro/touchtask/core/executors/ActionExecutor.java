package com.zenrotro.touchtask.core.executors;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrotro.touchtask.core.actions.AccessibilityAction;

/**
 * Base of the parcelable executors. Subclasses write super first and then their own fields, and
 * read them back in that same order.
 */
public abstract class ActionExecutor implements Parcelable {

    protected AccessibilityAction action;

    public ActionExecutor(AccessibilityAction action) {
        this.action = action;
    }

    public abstract void execute(AccessibilityService service, Intent starter);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(action, flags);
    }

    protected ActionExecutor(Parcel in) {
        // The action is read first, matching writeToParcel, so subclass fields follow it in the
        // parcel.
        this.action = in.readParcelable(AccessibilityAction.class.getClassLoader());
    }
}
