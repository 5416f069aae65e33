// Stand-in for Alibaba's push SDK entry (com.alibaba.sdk.android.push.noonesdk.PushServiceFactory, not served,
// used by MainActivity.onResume): hands out a push service that has no notifications of its own to clear.
package com.alibaba.sdk.android.push.noonesdk;

import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {

    private static final CloudPushService service = new CloudPushService() {
        @Override
        public void clearNotifications() {
            Log.i("PushServiceFactory", "clearNotifications: no push notifications here");
        }
    };

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
