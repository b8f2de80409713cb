/*
 * Posts the Notification carried in the NOTIFICATION extra under the id in REQUEST_CODE, first
 * making sure the Conversions channel exists on API 26 and later.
 */
package com.cyvetix.powerpointtopdf.receivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Last receiver of the download notification broadcast: posts the notification unless an earlier
 * receiver, such as a visible screen, cancelled it.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // In an ordered broadcast, an earlier receiver can change the result code from RESULT_OK
        // to stop the post.
        if (getResultCode() != Activity.RESULT_OK) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel("Conversions") == null) {
            manager.createNotificationChannel(new NotificationChannel("Conversions", "Conversions", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = intent.getParcelableExtra("NOTIFICATION");
        // A missing REQUEST_CODE gives 0, and posting again with the same id replaces the earlier
        // notification.
        manager.notify(intent.getIntExtra("REQUEST_CODE", 0), notification);
    }
}
