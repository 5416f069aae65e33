package com.obnevo.simplus.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obnevo.simplus.R;
import com.obnevo.simplus.activity.MainActivity;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.util.ContactLookup;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

import java.util.Random;

public class NotificationHelper {
    private static NotificationHelper instance;
    private NotificationManager notificationManager;
    private int incomingId = 2;
    private int missedIdBase = 10;
    private int missedCounter = missedIdBase;
    private int missedLimit = 20;
    private int smsIdBase = 30;
    private int smsCounter = smsIdBase;
    private int smsLimit = 40;
    private int summaryId = 50;

    private NotificationHelper() {
        notificationManager = (NotificationManager) PhoneUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }

        return instance;
    }

    public void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Context context = PhoneUtils.getAppContext();
            CharSequence name = context.getString(R.string.app_notification_messages);
            String description = context.getString(R.string.str_notification_title);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel =
                    new NotificationChannel("china", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(mChannel);
        }

    }

    public void cancelAll() {
        notificationManager.cancel(incomingId);
    }

    public void showIncomingCall(byte simId, String name, boolean showNameInRing) {

        if (showNameInRing) {
            name = ContactLookup.getContactName(PhoneUtils.getContext(), name);
        }

        String title = PhoneUtils.getContext().getString(R.string.str_calllog_incoming_call);
        String content = PhoneUtils.getSimName(PhoneUtils.getContext(), simId) + ": "
                + name;

        if (PhoneUtils.isAppInBackground()) {
            postNotification(4, incomingId,
                    title, content, R.mipmap.ic_launcher);
        }
    }

    public void showMissedCall(byte simId, String name, boolean showNameInRing) {

        if (showNameInRing) {
            name = ContactLookup.getContactName(PhoneUtils.getContext(), name);
        }

        String title = PhoneUtils.getContext().getString(R.string.str_calllog_missed_call);
        String content = PhoneUtils.getSimName(PhoneUtils.getContext(), simId) + ": " +
                name;

        // Once the counter reaches the limit, the base id is reused
        int missedId = missedCounter++;
        postNotification(3, (missedId >= missedLimit ?
                        missedIdBase : missedId),
                title, content, R.mipmap.ic_launcher);
    }

    public void showSms(byte simId, String name,
                        String content, boolean showNameInRing) {

        if (showNameInRing) {
            name = ContactLookup.getContactName(PhoneUtils.getContext(), name);
        }

        String text = PhoneUtils.getSimName(PhoneUtils.getContext(), simId);
        String title = PhoneUtils.getContext().getString(R.string.str_sms_title) + " " + name;
        if (SettingsManager.getInstance().isShowSmsContent()) {
            text = PhoneUtils.getSimName(PhoneUtils.getContext(), simId) + ": " + content;
        }

        int smsId = smsCounter++;
        postNotification(2, (smsId >= smsLimit ?
                        smsIdBase : smsId),
                title, text, R.mipmap.ic_launcher);
    }

    private PendingIntent buildPendingIntent(Context context, int notifyType) {
        Random random = new Random();
        int requestCode = random.nextInt();
        Intent appIntent = new Intent();
        appIntent.setClass(context, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        if (notifyType == 2 || notifyType == 3) {
            appIntent.putExtra("type", notifyType);
        }

        return PendingIntent.getActivity(context,
                requestCode, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void postNotification(int notifyType, int notifyId, String title,
                                  String text, int iconId) {
        Context context = PhoneUtils.getContext();
        LogUtils.logWarning("Notification", "Title:" + title + " Content:" + text);
        boolean cancelable = true;
        if (notifyType == 4) {
            cancelable = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            PendingIntent pendingIntent = buildPendingIntent(context, notifyType);
            Notification notification =
                    new Notification.Builder(context, "push")
                            .setChannelId("china")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                    R.mipmap.ic_launcher))
                            .setContentTitle(title)
                            .setContentText(text)
                            .setAutoCancel(cancelable)
                            .setContentIntent(pendingIntent)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .build();
            notificationManager.notify(notifyId, notification);

            LogUtils.logWarning("Notification", ">26 notifyId:" + notifyId);
            return;
        }

        PendingIntent pendingIntent = buildPendingIntent(context, notifyType);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(iconId);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(text);

        int defaults = 0;

        if (SettingsManager.getInstance().isVibrate()) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        if (!SettingsManager.getInstance().isMuteRing()) {
            defaults |= Notification.DEFAULT_SOUND;
        }

        if (defaults != 0) {
            builder.setDefaults(defaults);
        }

        builder.setWhen(System.currentTimeMillis());
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));

        builder.setAutoCancel(cancelable);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setContentIntent(pendingIntent);

        notificationManager.notify(notifyId, builder.build());
        LogUtils.logWarning("Notification", "<26 notifyId:" + notifyId);
    }
}
