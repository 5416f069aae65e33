package com.obnevo.simplus.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obnevo.simplus.util.log.LogUtils;

public class SystemReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.logWarning("Service", "************ start service.");
        Intent serviceIntent = new Intent(context, SIMPlusService.class);
        serviceIntent.setAction("com.obnevo.simplus.SIMPLUS_ACTION");
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            try {
                context.startService(serviceIntent);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                }
            }
        }
    }
}
