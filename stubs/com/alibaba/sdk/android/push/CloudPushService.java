// Stand-in for Alibaba's push SDK service (com.alibaba.sdk.android.push.CloudPushService, not served):
// no push service runs here, so there are no push notifications to clear.
package com.alibaba.sdk.android.push;

public interface CloudPushService {

    void clearNotifications();
}
