// Stand-in for Alibaba's feedback SDK (com.alibaba.sdk.android.feedback.impl.FeedbackAPI, not served, used by
// TabMoreView): no feedback server is rebuilt; it keeps what it was given and openFeedbackActivity logs that it
// was asked, with the last nick, contact and extra info (readable by tests from the static fields).
package com.alibaba.sdk.android.feedback.impl;

import android.util.Log;

import org.json.JSONObject;

public class FeedbackAPI {

    public static String userNick;
    public static String userContactInfo;
    public static JSONObject appExtInfo;
    public static int backIcon;
    public static int openCount;

    public static void setUserNick(String nick) {
        userNick = nick;
    }

    public static void setDefaultUserContactInfo(String contact) {
        userContactInfo = contact;
    }

    public static void setAppExtInfo(JSONObject info) {
        appExtInfo = info;
    }

    public static void setBackIcon(int resId) {
        backIcon = resId;
    }

    public static void openFeedbackActivity() {
        openCount++;
        Log.i("FeedbackAPI", "openFeedbackActivity: nick=" + userNick + " contact=" + userContactInfo
                + " ext=" + appExtInfo);
    }
}
