package com.obnevo.simplus.application;

import android.app.Activity;
import android.app.Application;

import com.obnevo.simplus.api.ApiConfig;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's Application: keeps the open screens, the one in front and when each left the front.
 */
public class BaseApplication extends Application {
    /**
     * Signature permission that senders to the app's own receivers must hold where
     * RECEIVER_NOT_EXPORTED is not there (below Android 13), so other apps cannot reach them.
     */
    public static final String RECEIVER_PERMISSION = "com.obnevo.simplus.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    private static BaseApplication instance;
    private final List<Activity> activities = new ArrayList<Activity>();
    private final Map<Integer, Long> pauseTimes = new HashMap<Integer, Long>();
    private Activity currentActivity;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ApiConfig.Endpoints.applyAppDns(this);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Records when the screen with this id last left the front.
     */
    public void setPauseTime(int id, long time) {
        pauseTimes.put(id, time);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same hash login sends, so the server can compare the two.
     */
    public static String encodePassword(String password) {
        return md5(password);
    }
}
