package com.obnevo.simplus.services;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

public class ServiceWatchdog {
    private Context context;
    private Thread checkThread;
    private boolean stopped;
    private static long lastActivity;

    public ServiceWatchdog(Context context) {
        this.context = context;
        startCheckThread();
    }

    private void startCheckThread() {
        stopped = false;
        lastActivity = System.currentTimeMillis();
        checkThread = new Thread() {
            public void run() {
                Looper.prepare();
                checkDevices();
                Looper.loop();
            }
        };

        checkThread.setName("Device check task");
        checkThread.start();
    }

    public void stopCheckThread() {
        stopped = true;
        checkThread.interrupt();
        checkThread = null;
    }

    public static void resetActivity() {
        lastActivity = System.currentTimeMillis();
    }

    public void sendDevCheck() {
        Intent intent = new Intent("com.obnevo.simplus.CMD_DEV_CHECK");
        context.sendBroadcast(intent);
    }

    private void sendImeiInfo(byte simId) {
        Intent intent = new Intent("com.obnevo.simplus.CMD_IMEI_INFO");
        intent.putExtra("simId", simId);
        context.sendBroadcast(intent);
    }

    private void sendFirmwareVersion() {
        Intent intent = new Intent("com.obnevo.simplus.CMD_FIRMWARE_VERSION");
        context.sendBroadcast(intent);
    }

    private void checkDevices() {
        int sleepCount = 0;
        final int sleepLimit = 60;

        boolean sim1Complete;
        boolean sim2Complete;
        boolean firmwareComplete;
        boolean devCheckComplete;

        while (!stopped) {
            devCheckComplete = CallState.getInstance().isReady();
            firmwareComplete = CallState.getInstance().isInfoReceived();
            sim1Complete = CallState.getInstance().hasReceived(1);
            sim2Complete = CallState.getInstance().hasReceived(2);
            if (CallState.getInstance().isLinkUp() && (sleepCount >= sleepLimit || !devCheckComplete ||
                    !sim1Complete || !sim2Complete || !firmwareComplete)) {
                if (!devCheckComplete) {
                    sendDevCheck();
                } else if (!sim1Complete) {
                    sendImeiInfo((byte)1);
                } else if (!sim2Complete) {
                    sendImeiInfo((byte)2);
                } else if (!firmwareComplete) {
                    sendFirmwareVersion();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    sendDevCheck();
                }
                sleepCount = 1;
            }

            try {
                // Check every one second
                Thread.sleep(1000);
                sleepCount++;

                // Check timeout
                long passed = System.currentTimeMillis() - lastActivity;
                if (passed > 30000L) {
                    LogUtils.logWarning("Service", "Start to stop self");
                    if (PhoneUtils.isAppInBackground()) {
                        Intent serviceIntent = new Intent(context, SIMPlusService.class);
                        context.stopService(serviceIntent);
                    } else {
                        resetActivity();
                    }
                } else {
                    if (!PhoneUtils.isAppInBackground()) {
                        resetActivity();
                    }
                    LogUtils.logWarning("Service", "Active time passed:" + passed);
                }
            } catch (InterruptedException e) {
                LogUtils.logWarning("Service", "killed");
            }
        }
    }
}
