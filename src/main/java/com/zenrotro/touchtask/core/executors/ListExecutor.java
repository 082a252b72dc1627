package com.zenrotro.touchtask.core.executors;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Parcel;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.zenrotro.touchtask.core.ListPoint;
import com.zenrotro.touchtask.core.actions.AccessibilityAction;
import com.zenrotro.touchtask.services.ExecutorService;

import java.util.LinkedList;
import java.util.Queue;

/**
 * An accessibility node can carry collection item info with its row and column.
 * This executor looks for the node at the required row and column, optionally
 * one whose parent has the required view id.
 */
public class ListExecutor extends ActionExecutor {

    /**
     * Filled from the ListPoint: x is the column, y is the row, and the name is the parent view
     * id.
     */
    private int column;
    private int row;
    private String parentViewId;

    public ListExecutor(AccessibilityAction action, ListPoint displayPoint) {
        super(action);
        column = displayPoint.getX();
        row = displayPoint.getY();
        parentViewId = displayPoint.getName();
    }

    @Override
    public void execute(AccessibilityService service, Intent starter) {
        boolean found = false;
        // Breadth-first search, so the first match is the shallowest one, with ties broken by
        // child order.
        AccessibilityNodeInfo rootNode = service.getRootInActiveWindow();

        Queue<AccessibilityNodeInfo> nodeQueue = new LinkedList<>();
        nodeQueue.add(rootNode);
        
        while (!nodeQueue.isEmpty()) {
            AccessibilityNodeInfo nodeInfo = nodeQueue.remove();
            if (nodeInfo == null) continue;

            AccessibilityNodeInfoCompat ci = new AccessibilityNodeInfoCompat(nodeInfo);
            // When a node has no such info, the search descends into its children.
            AccessibilityNodeInfoCompat.CollectionItemInfoCompat cii = ci.getCollectionItemInfo();
            if (cii != null) {
                //check if the view has required row and column
                if (cii.getColumnIndex() == column && cii.getRowIndex() == row) {
                    boolean ok = false;
                    // parentViewId must not be null. Empty means any parent is accepted. Otherwise
                    // a node without a parent never matches.
                    if (!parentViewId.isEmpty()) {
                        //check if the node has the required parent (which can be null)
                        //get parent
                        AccessibilityNodeInfo parent = nodeInfo.getParent();
                        if (parent != null) {
                            String id = parent.getViewIdResourceName();
                            //compare parent id with required if it has equals, let mark flag
                            if (id != null && parentViewId.equals(id)) {
                                ok = true;
                            }
                            try {
                                parent.recycle();
                            } catch (Exception e){}
                        }
                    }
                    //if parent id is empty or if there is required parent
                    if (ok || parentViewId.isEmpty()) {
                        //the item is found, the search stops here
                        found = true;
                        //perform action if it can be
                        if (action.canPerform(nodeInfo)) {
                            // found is already true, so even if neither the node nor any ancestor
                            // can perform, no failure is reported and the search still stops.
                            action.perform(service, nodeInfo, starter);
                            break;//we can perform action here
                        } else {//otherwise
                            AccessibilityNodeInfo parentInfo = nodeInfo.getParent();
                            while (parentInfo != null) {
                                if (action.canPerform(parentInfo)) {//looking for appropriate parent
                                    break;
                                }
                                //if can't, let go up
                                AccessibilityNodeInfo oldParentInfo = parentInfo;
                                parentInfo = parentInfo.getParent();
                                try {
                                    oldParentInfo.recycle();
                                } catch (Exception e){}
                            }
                            if (parentInfo != null) {
                                //we have found the parent - perform
                                action.perform(service, parentInfo, starter);
                            }
                            break;
                        }
                    }
                }
            }
            //this node is not the required collection item
            //let go deeper for it in it's children, if any
            int childCount = nodeInfo.getChildCount();
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    nodeQueue.add(nodeInfo.getChild(i));
                }
            }
            try {
                nodeInfo.recycle();
            } catch (Exception e){}
        }
        //recycle the rest
        while (!nodeQueue.isEmpty()) {
            AccessibilityNodeInfo nodeInfo = nodeQueue.remove();
            if (nodeInfo == null) continue;
            try {
                nodeInfo.recycle();
            } catch (Exception e){}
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
        dest.writeInt(this.column);
        dest.writeInt(this.row);
        // Written last, so the parcel constructor must read it last. A null written here would
        // make execute throw on isEmpty().
        dest.writeString(this.parentViewId);
    }

    protected ListExecutor(Parcel in) {
        super(in);
        this.column = in.readInt();
        this.row = in.readInt();
        this.parentViewId = in.readString();
    }

    public static final Creator<ListExecutor> CREATOR = new Creator<ListExecutor>() {
        @Override
        public ListExecutor createFromParcel(Parcel source) {return new ListExecutor(source);}

        @Override
        public ListExecutor[] newArray(int size) {return new ListExecutor[size];
        }
    };
}
