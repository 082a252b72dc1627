package com.zenrotro.touchtask.core.executors;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Parcel;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrotro.touchtask.core.actions.AccessibilityAction;
import com.zenrotro.touchtask.services.ExecutorService;

import java.util.LinkedList;
import java.util.Queue;

public class TextExecutor extends ActionExecutor {

    private String text;

    public TextExecutor(AccessibilityAction action, String text) {
        super(action);
        this.text = text;
    }

    @Override
    public void execute(AccessibilityService service, Intent starter) {
        boolean found = false;
        AccessibilityNodeInfo rootNode = service.getRootInActiveWindow();

        Queue<AccessibilityNodeInfo> nodeQueue = new LinkedList<>();
        nodeQueue.add(rootNode);

        AccessibilityNodeInfo nodeInfo = null;
        while (!nodeQueue.isEmpty()) {
            nodeInfo = nodeQueue.remove();
            if (nodeInfo == null) continue;
            // Content description is used only when getText() is null; empty text does not fall
            // back.
            CharSequence nText = nodeInfo.getText();
            if (nText == null) {
                nText = nodeInfo.getContentDescription();
            }
            // Exact, case-sensitive equality against the stored text. Only the first match in
            // breadth-first order is handled.
            if (nText != null && nText.toString().equals(text)) {
                // Set on match even if no ancestor can perform, so no failure is reported in that
                // case.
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
                        oldParentInfo.recycle();
                    }
                    if (parentInfo != null) {
                        action.perform(service, parentInfo, starter);
                        parentInfo.recycle();
                    }
                }
                nodeInfo.recycle();
                // Stops on the first matching node whether or not an action was performed, leaving
                // the remaining queued nodes to the loop below.
                break;
            }
            int childCount = nodeInfo.getChildCount();
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    nodeQueue.add(nodeInfo.getChild(i));
                }
            }
            nodeInfo.recycle();
        }
        while (!nodeQueue.isEmpty()) {
            nodeInfo = nodeQueue.remove();
            if (nodeInfo == null) continue;
            try {
                nodeInfo.recycle();
            }catch (Exception e) {}
        }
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
        dest.writeString(this.text);
    }

    protected TextExecutor(Parcel in) {
        super(in);
        this.text = in.readString();
    }

    public static final Creator<TextExecutor> CREATOR = new Creator<TextExecutor>() {
        @Override
        public TextExecutor createFromParcel(Parcel source) {return new TextExecutor(source);}

        @Override
        public TextExecutor[] newArray(int size) {return new TextExecutor[size];}
    };
}
