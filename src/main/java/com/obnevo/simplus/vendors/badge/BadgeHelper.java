package com.obnevo.simplus.vendors.badge;

import android.app.Notification;
import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeHelper {

    public static void applyNotification(Context context, Notification notification, int badgeCount) {
        ShortcutBadger.applyNotification(context, notification, badgeCount);
    }
}
