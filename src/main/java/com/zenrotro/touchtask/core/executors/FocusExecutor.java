package com.zenrotro.touchtask.core.executors;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrotro.touchtask.core.actions.AccessibilityAction;
import com.zenrotro.touchtask.services.ExecutorService;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Acts on the focused node, or on the nearest ancestor whose action can perform when the node
 * itself cannot.
 */
public class FocusExecutor extends ActionExecutor {

    public FocusExecutor(AccessibilityAction action) {
        super(action);
    }

    @Override
    public void execute(AccessibilityService service, Intent starter) {
        boolean found = false;
        // Newer versions ask for the input-focused node directly. Older versions walk the whole
        // window tree breadth-first looking for isFocused().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AccessibilityNodeInfo nodeInfo = service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
            if (nodeInfo != null) {
                // failure is only reported when no node has input focus
                found = true;
                if (action.canPerform(nodeInfo)) {
                    action.perform(service, nodeInfo, starter);
                } else {
                    AccessibilityNodeInfo parentInfo = nodeInfo.getParent();
                    // Each ancestor that cannot perform is recycled. The loop ends with parentInfo
                    // set to the first capable ancestor, or null, in which case nothing is
                    // performed.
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
                    }
                }
                try {
                    nodeInfo.recycle();
                } catch (Exception e) {
                }
            }
        } else {
            // A null root or null child is skipped, so an empty window ends with found still
            // false.
            AccessibilityNodeInfo rootNode = service.getRootInActiveWindow();
            Queue<AccessibilityNodeInfo> nodeQueue = new LinkedList<>();
            nodeQueue.add(rootNode);
            AccessibilityNodeInfo nodeInfo = null;
            while (!nodeQueue.isEmpty()) {
                nodeInfo = nodeQueue.remove();
                if (nodeInfo == null) continue;
                if (nodeInfo.isFocused()) {
                    if (action.canPerform(nodeInfo)) {
                        found = true;
                        action.perform(service, nodeInfo, starter);
                        break;//we can perform action here
                    } else {
                        AccessibilityNodeInfo parentInfo = nodeInfo.getParent();
                        while (parentInfo != null) {
                            if (action.canPerform(parentInfo)) {
                                // Here found is only set when some ancestor can perform, unlike
                                // the newer branch, which counts any focused node.
                                found = true;
                                break;
                            }
                            AccessibilityNodeInfo oldParentInfo = parentInfo;
                            parentInfo = parentInfo.getParent();
                            try {
                                oldParentInfo.recycle();
                            } catch (Exception e) {
                            }
                        }
                        if (found) {
                            action.perform(service, parentInfo, starter);
                            break;
                        }
                    }
                }
                int childCount = nodeInfo.getChildCount();
                if (childCount > 0) {
                    for (int i = 0; i < childCount; i++) {
                        nodeQueue.add(nodeInfo.getChild(i));
                    }
                }
                nodeInfo.recycle();
            }
            // Releases nodes still queued after an early break.
            while (!nodeQueue.isEmpty()) {
                nodeInfo = nodeQueue.remove();
                if (nodeInfo != null) {
                    try {
                        nodeInfo.recycle();
                    } catch (Exception e){}
                }
            }
        }
        // Reached when no node could be acted on.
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
    }

    protected FocusExecutor(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<FocusExecutor> CREATOR = new Parcelable.Creator<FocusExecutor>() {
        @Override
        public FocusExecutor createFromParcel(Parcel source) {
            return new FocusExecutor(source);
        }

        @Override
        public FocusExecutor[] newArray(int size) {
            return new FocusExecutor[size];
        }
    };
}
