/*
 * Watches the system broadcast sent when system dialogs close and turns its reason extra into
 * home-key and recent-apps callbacks. register and unregister guard on the receiver field, so
 * repeated calls to either are harmless and a later register works again.
 */
package com.zenrotro.touchtask.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SystemDialogWatcher {

    public interface Listener {
        void onRecentApps();
        void onHomeKey();
    }

    private DialogReceiver receiver;
    private IntentFilter filter;
    private Context context;
    private Listener listener;

    public SystemDialogWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    /**
     * The listener is read when each broadcast arrives, so it may be set or replaced after
     * register.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void register() {
        if (receiver == null) {
            receiver = new DialogReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        if (receiver != null) {
            // Clearing the field lets a later register create and register a new receiver.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    class DialogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                // Broadcasts without a reason, or with any reason other than the two below, are
                // ignored, as is every broadcast while no listener is set.
                if (reason != null && listener != null) {
                    switch (reason) {
                        case "homekey":
                            listener.onHomeKey();
                            break;

                        case "recentapps":
                            listener.onRecentApps();
                            break;
                    }
                }
            }
        }
    }


}
