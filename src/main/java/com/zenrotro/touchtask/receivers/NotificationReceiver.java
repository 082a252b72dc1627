/*
 * Forwards every broadcast it receives, unchanged, to the app's LocalBroadcastManager so that
 * receivers registered in-process for that action get it.
 */
package com.zenrotro.touchtask.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
