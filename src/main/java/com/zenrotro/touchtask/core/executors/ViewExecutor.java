package com.zenrotro.touchtask.core.executors;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Parcel;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrotro.touchtask.core.actions.AccessibilityAction;
import com.zenrotro.touchtask.services.ExecutorService;

import java.util.List;

public class ViewExecutor extends ActionExecutor {

    private String viewId;

    public ViewExecutor(AccessibilityAction action, String viewId) {
        super(action);
        this.viewId = viewId;
    }

    @Override
    public void execute(AccessibilityService service, Intent starter) {
        boolean found = false;
        AccessibilityNodeInfo rootNode = service.getRootInActiveWindow();
        // With no active window there is no tree to search.
        if (rootNode == null) {
            ((ExecutorService) service).finish(starter, 2);
            return;
        }
        // viewId is matched below with exact equality against getViewIdResourceName(), so it must
        // be given in that same full form.
        List<AccessibilityNodeInfo> nodes = rootNode.findAccessibilityNodeInfosByViewId(viewId);

        boolean ok;
        if (nodes == null) {
            ((ExecutorService) service).finish(starter, 2);
        } else {
            // Unlike the other executors, every matching node is acted on, not just the first.
            for (AccessibilityNodeInfo nodeInfo : nodes) {
                ok = true;
                String id = nodeInfo.getViewIdResourceName();
                if (id == null || !id.equals(viewId)) {
                    ok = false;
                }
                if (ok) {
                    // found means a node with the id exists, even when neither it nor any ancestor
                    // could perform.
                    found = true;
                    if (action.canPerform(nodeInfo)) {
                        action.perform(service, nodeInfo, starter);
                    } else {
                        AccessibilityNodeInfo parentInfo = nodeInfo.getParent();
                        while (parentInfo != null) {
                            if (action.canPerform(parentInfo)) {
                                break;
                            }
                            AccessibilityNodeInfo oldParentInfo = parentInfo;
                            parentInfo = parentInfo.getParent();
                            try {
                                oldParentInfo.recycle();
                            } catch (Exception e) {
                            }
                        }
                        if (parentInfo != null) {
                            action.perform(service, parentInfo, starter);
                            try {
                                parentInfo.recycle();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                try {
                    nodeInfo.recycle();
                } catch (Exception e) {
                }
            }
        }
        try {
            // Released only after all found nodes have been handled.
            rootNode.recycle();
        } catch (Exception e){}
        if (!found) {
            ((ExecutorService) service).finish(starter, 2);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.viewId);
    }

    protected ViewExecutor(Parcel in) {
        super(in);
        this.viewId = in.readString();
    }

    public static final Creator<ViewExecutor> CREATOR = new Creator<ViewExecutor>() {
        @Override
        public ViewExecutor createFromParcel(Parcel source) {return new ViewExecutor(source);}

        @Override
        public ViewExecutor[] newArray(int size) {return new ViewExecutor[size];
        }
    };
}
