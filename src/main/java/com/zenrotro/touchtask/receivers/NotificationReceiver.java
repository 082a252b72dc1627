package com.zenrotro.touchtask.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        a.i.a.a_2.b(context).d(intent);
    }
}
