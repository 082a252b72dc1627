package com.zenrotro.touchtask.core.executors;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrotro.touchtask.core.actions.AccessibilityAction;
import com.zenrotro.touchtask.services.ExecutorService;

import java.util.LinkedList;
import java.util.Queue;

public class PointExecutor extends ActionExecutor {

    private Point point;

    public PointExecutor(AccessibilityAction action, Point point) {
        super(action);
        this.point = point;
    }

    /**
     * Squared distance keeps the same ordering as true distance without a square root. For
     * example, a center at (3,4) and a point at (0,0) give 25.
     */
    private long distanceSquared(Point a, Point b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }

    @Override
    public void execute(AccessibilityService service, Intent starter) {
        // With no target point there is nothing to measure, so the tree is never walked.
        if (point == null) {
            ((ExecutorService) service).finish(starter, 2);
            return;
        }
        AccessibilityNodeInfo rootNode = service.getRootInActiveWindow();

        Queue<AccessibilityNodeInfo> nodeQueue = new LinkedList<>();
        nodeQueue.add(rootNode);

        AccessibilityNodeInfo nodeInfo = null;
        AccessibilityNodeInfo nearestNode = null;
        long minDistance = Long.MAX_VALUE;
        while (!nodeQueue.isEmpty()) {
            nodeInfo = nodeQueue.remove();
            if (nodeInfo == null) continue;
            Rect bounds = new Rect();
            nodeInfo.getBoundsInScreen(bounds);
            Point center = new Point(bounds.centerX(), bounds.centerY());
            long dist = distanceSquared(center, point);
            // The comparison is strict, so on equal distances the node met earlier in
            // breadth-first order, starting with the root, wins.
            if (dist < minDistance) {
                // Only the current nearest node stays unrecycled; a node it replaces is released
                // here.
                if (nearestNode != null) {
                    nearestNode.recycle();
                }
                minDistance = dist;
                nearestNode = nodeInfo;
            }
            int childCount = nodeInfo.getChildCount();
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    nodeQueue.add(nodeInfo.getChild(i));
                }
            }
            // The nearest node is kept alive past the loop, because it is used and recycled below.
            if (nodeInfo != nearestNode) {
                nodeInfo.recycle();
            }
        }
        while (!nodeQueue.isEmpty()) {
            nodeInfo = nodeQueue.remove();
            if (nodeInfo == null) continue;
            nodeInfo.recycle();
        }
        // nearestNode is null only when there was no window root.
        if (nearestNode != null) {
            nodeInfo = nearestNode;
            if (action.canPerform(nodeInfo)) {
                action.perform(service, nodeInfo, starter);
            } else {
                boolean found = false;
                AccessibilityNodeInfo parentInfo = nodeInfo.getParent();
                while (parentInfo != null) {
                    if (action.canPerform(parentInfo)) {
                        found = true;
                        break;
                    }
                    AccessibilityNodeInfo oldParentInfo = parentInfo;
                    parentInfo = parentInfo.getParent();
                    oldParentInfo.recycle();
                }
                if (found) {
                    action.perform(service, parentInfo, starter);
                    // After a successful perform, both the capable ancestor and the nearest node
                    // are recycled.
                    parentInfo.recycle();
                } else {
                    ((ExecutorService) service).finish(starter, 2);
                }
            }
            nodeInfo.recycle();
        } else {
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
        dest.writeParcelable(this.point, flags);
    }

    protected PointExecutor(Parcel in) {
        super(in);
        this.point = in.readParcelable(Point.class.getClassLoader());
    }

    public static final Creator<PointExecutor> CREATOR = new Creator<PointExecutor>() {
        @Override
        public PointExecutor createFromParcel(Parcel source) {return new PointExecutor(source);}

        @Override
        public PointExecutor[] newArray(int size) {return new PointExecutor[size];}
    };
}
