package com.obnevo.simplus.api;

import android.os.Build;

import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiParams {

    private static String deviceTag() {
        String tag = Build.BRAND + "_" + Build.MODEL + "_api" + Build.VERSION.SDK_INT;
        return tag.trim();
    }

    public static JSONObject emailParams(String email, String up) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("email", email);
            jobj.put("up", up);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj;
    }

    public static JSONObject changePasswordParams(String uid, String oldPassword, String newPassword) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("uid", uid);
            jobj.put("old", oldPassword);
            jobj.put("new", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj;
    }

    public static JSONObject deviceRegisterParams(String cid, String imei, String name, String ver, String token) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("token", token);
            jobj.put("cid", cid);
            jobj.put("imei", imei);
            jobj.put("name", name);
            jobj.put("plat", String.valueOf(4));
            jobj.put("ver", ver);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj;
    }

    public static JSONObject loginParams(String uid, int authType, String up, int force, String token) {
        String logdev = deviceTag();
        String formatLogTime = DateUtils.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss.SSS");

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("uid", uid);
            jobj.put("up", up);
            jobj.put("authtype", String.valueOf(authType));
            jobj.put("force", String.valueOf(force));
            jobj.put("token", token);
            jobj.put("vtoken", token);
            jobj.put("vtoken_type", String.valueOf(0));
            jobj.put("logdev", logdev);
            jobj.put("android",String.valueOf(4));
            jobj.put("logtime", formatLogTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj;
    }

    public static JSONObject tokenParams(String uid, int authType, String token, String pushDev) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("uid", uid);
            jobj.put("authtype", String.valueOf(authType));
            jobj.put("up", BaseApplication.md5(token));
            jobj.put("token", pushDev);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj;
    }

    public static JSONObject deviceAuthParams(String uid, int authType, String token, String imei, String chipId) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("uid", uid);
            jobj.put("token", token);
            jobj.put("authtype", String.valueOf(authType));
            jobj.put("method", String.valueOf(4));
            jobj.put("os", String.valueOf(4));
            jobj.put("chipid", chipId);
            jobj.put("imei", imei);
            jobj.put("vtoken_type", "0");
            jobj.put("vtoken", token);
            jobj.put("android", String.valueOf(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj;
    }

    public static JSONObject unbindParams(String uid, int authType, String imei, String token) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("uid", uid);
            jobj.put("authtype", String.valueOf(authType));
            jobj.put("imei", imei);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj;
    }

    public static JSONObject locationReportParams(String uid, int authType, String imei, int lat, int lng,
                                                  String location, String pimei, String number, String date, int dur, int dir) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("uid", uid);
            jobj.put("authtype", String.valueOf(authType));
            jobj.put("imei", imei);
            jobj.put("pimei", pimei);
            jobj.put("ploct", location);
            jobj.put("plat", lat);
            jobj.put("plng", lng);
            jobj.put("number", number);
            jobj.put("pdate", date);
            jobj.put("pdur", dur);
            jobj.put("pdir", dir);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj;
    }
}
