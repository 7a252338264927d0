/*
 * Starts the notification service, using the receiver's context, for every broadcast this receiver
 * is given.
 */
package com.dralenia.android.tasystem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MainBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationService.start(context);
    }
}
