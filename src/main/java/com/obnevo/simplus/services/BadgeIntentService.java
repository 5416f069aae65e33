package com.obnevo.simplus.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obnevo.simplus.R;
import com.obnevo.simplus.vendors.badge.BadgeHelper;

public class BadgeIntentService extends IntentService {
    private NotificationManager notificationManager;
    private int notificationId = 0;

    public BadgeIntentService(){
        super("BadgeIntentService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
            int badgeCount = intent.getIntExtra("badgeCount", 0);
            notificationManager.cancel(notificationId);
            notificationId++;
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            Notification notification = builder
                    .setContentTitle("")
                    .setContentText("")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            BadgeHelper.applyNotification(getApplicationContext(), notification, badgeCount);
            notificationManager.notify(notificationId, notification);
        }
    }
}
