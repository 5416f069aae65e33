package com.obnevo.simplus.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.obnevo.simplus.R;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiTask extends ApiRequest {
    private Context context;
    private Object data;
    private int httpType;
    private String url;
    private RequestParams params;
    private int timeoutSec = 15;
    private int resultCode;
    private int errorCode;
    private ResultCallback listener;

    public ApiTask(Context context, ResultCallback listener, int httpType, String url, RequestParams params, int timeoutSec) {
        this.context = context;
        this.listener = listener;
        this.httpType = httpType;
        this.url = url;
        this.params = params;
        this.timeoutSec = timeoutSec;
    }

    public void execute() {
        post(this.context, url, params, timeoutSec * 1000);
    }

    private JSONObject parseJson(String responseBody) {
        JSONObject jsonObject = null;
        try {
            if (responseBody != null && responseBody.length() > 0) {
                jsonObject = new JSONObject(responseBody);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void onFailure(String responseBody) {
        LogUtils.logWithCaller(LogUtils.getCallerInfo(),"response=" + responseBody + ",httpType:" + httpType);

        resultCode = 1;
        errorCode = 240;
        listener.onResult(httpType, resultCode, errorCode, null);
    }

    @Override
    public void onSuccess(String responseBody) {
        LogUtils.logWithCaller(LogUtils.getCallerInfo(),"url=" + this.url + "   ,   response=" + responseBody + ",httpType:" + httpType);
        switch (this.httpType) {
            case 3: {
                JSONObject jobj = parseJson(responseBody);
                if (jobj == null) {
                    LogUtils.logWithCaller(LogUtils.getCallerInfo(),"json is null!!!!!");
                    resultCode = 1;
                    errorCode = 241;
                } else {
                    LogUtils.logWarning("API","json is not null!!!!!");
                    if (jobj.has("e") && jobj.has("msg")) {
                        try {
                            String e = jobj.getString("e");
                            Object msg = jobj.get("msg");
                            errorCode = Integer.valueOf(e);
                            if (errorCode == 0) {
                                resultCode = 0;
                                if (listener != null) {
                                    listener.onResult(httpType, resultCode, errorCode, data);
                                }
                            } else {
                                resultCode = 1;
                                if (listener != null) {
                                    listener.onResult(httpType, resultCode, errorCode, msg);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }

            case 7: {
                resultCode = 0;
                listener.onResult(httpType, resultCode, errorCode, data);
                break;
            }

            default: {
                JSONObject jobj = parseJson(responseBody);
                if (jobj == null) {
                    LogUtils.logWithCaller(LogUtils.getCallerInfo(),"json is null!!!!!");
                    resultCode = 1;
                    errorCode = 241;

                    if (listener != null) {
                        String errorMsg = PhoneUtils.getAppContext().getString(R.string.str_notification_unknown);
                        listener.onResult(httpType, resultCode, errorCode, errorMsg);
                    }
                } else {
                    LogUtils.logWarning("API","json is not null!!!!!");
                    if (jobj.has("e") && jobj.has("msg")) {
                        try {
                            String e = jobj.getString("e");
                            Object msg = jobj.get("msg");
                            errorCode = Integer.valueOf(e);
                            if (errorCode == 0) {
                                resultCode = 0;
                                if (listener != null) {
                                    listener.onResult(httpType, resultCode, errorCode, msg);
                                }
                            } else {
                                resultCode = 1;
                                if (listener != null) {
                                    listener.onResult(httpType, resultCode, errorCode, msg);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        resultCode = 1;
                        if (listener != null) {
                            String errorMsg = PhoneUtils.getAppContext().getString(R.string.str_notification_unknown);
                            listener.onResult(httpType, resultCode, errorCode, errorMsg);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTimeout() {
        resultCode = 1;
        errorCode = 242;
        listener.onResult(httpType, resultCode, errorCode, data);

    }


    //通过传递过来的ID组装对应的URL
    private static String urlFor(int httpType) {
        String url = null;
        switch (httpType) {
            case 1:
                url = ApiConfig.Endpoints.regEmailUrl;
                break;
            case 2:
                url = ApiConfig.Endpoints.authChangeUrl;
                break;
            case 3:
                url = ApiConfig.Endpoints.certUrl;
                break;
            case 4:
                url = ApiConfig.Endpoints.tryLoginUrl;
                break;
            case 5:
                url = ApiConfig.Endpoints.loginUrl;
                break;
            case 6:
                url = ApiConfig.Endpoints.logoutUrl;
                break;
            case 7:
                url = ApiConfig.Endpoints.storeUrl;
                break;
            case 8:
                url = ApiConfig.Endpoints.bondUrl;
                break;
            case 9:
                url = ApiConfig.Endpoints.debondUrl;
                break;
            case 10:
                url = ApiConfig.Endpoints.devInfoUrl;
                break;
            case 11:
                url = ApiConfig.Endpoints.setDevNameUrl;
                break;
            case 12:
                url = ApiConfig.Endpoints.lastMsgUrl;
                break;
            case 13:
                url = ApiConfig.Endpoints.syncMsgUrl;
                break;
            case 14:
                url = ApiConfig.Endpoints.uploadContactUrl;
                break;
            case 15:
                url = ApiConfig.Endpoints.localDevInfoUrl;
                break;
            case 16:
                url = ApiConfig.Endpoints.voiceQualUrl;
                break;
        }
        return url;
    }

    public static String urlEncode(String msg) {
        if (msg == null || msg.equals("")) {
            String result = "";
            LogUtils.logWithCaller("API","toURLEncoded error:" + msg);
            return result;
        }
        try {
            String str = new String(msg.getBytes(), "UTF-8");
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String result = "";
        LogUtils.logWithCaller("API","toURLEncoded error:" + msg);
        return result;
    }

    public static void sendRequest(Context context, int httpId, JSONObject jparams, ResultCallback listener){
        String url = urlFor(httpId);
        int timeout = timeoutFor(httpId);
        RequestParams params = new RequestParams();
        if (jparams != null) {
            try {
                if (jparams.has("uid")) {
                    params.put("uid", urlEncode(jparams.getString("uid")));
                }

                if (jparams.has("authtype")) {
                    params.put("authtype", urlEncode(jparams.getString("authtype")));
                }

                if (jparams.has("token")) {
                    params.put("token", urlEncode(jparams.getString("token")));
                }

                if (jparams.has("vtoken")) {
                    params.put("vtoken", urlEncode(jparams.getString("vtoken")));
                }

                if (jparams.has("vtoken_type")) {
                    params.put("vtoken_type", urlEncode(jparams.getString("vtoken_type")));
                }

                if (jparams.has("android")) {
                    params.put("android", urlEncode(jparams.getString("android")));
                }
                if (jparams.has("uid")) {
                    params.put("uid", urlEncode(jparams.getString("uid")));
                }
                if (jparams.has("email")) {
                    params.put("email", urlEncode(jparams.getString("email")));
                }
                if (jparams.has("up")) {
                    params.put("up", urlEncode(jparams.getString("up")));
                }
                if (jparams.has("old")) {
                    params.put("old", urlEncode(jparams.getString("old")));
                }
                if (jparams.has("new")) {
                    params.put("new", urlEncode(jparams.getString("new")));
                }

                if (jparams.has("cid")) {
                    params.put("cid", urlEncode(jparams.getString("cid")));
                }
                if (jparams.has("imei")) {
                    params.put("imei", urlEncode(jparams.getString("imei")));
                }
                if (jparams.has("name")) {
                    params.put("name", urlEncode(jparams.getString("name")));
                }
                if (jparams.has("ver")) {
                    params.put("ver", urlEncode(jparams.getString("ver")));
                }
                if (jparams.has("plat")) {
                    params.put("plat", urlEncode(jparams.getString("plat")));
                }
                if (jparams.has("logdev")) {
                    params.put("logdev", urlEncode(jparams.getString("logdev")));
                }
                if (jparams.has("logtime")) {
                    params.put("logtime", urlEncode(jparams.getString("logtime")));
                }
                if (jparams.has("force")) {
                    params.put("force", urlEncode(jparams.getString("force")));
                }

                if (jparams.has("method")) {
                    params.put("method", urlEncode(jparams.getString("method")));
                }

                if (jparams.has("os")) {
                    params.put("os", urlEncode(jparams.getString("os")));
                }

                if (jparams.has("pushdev")) {
                    params.put("pushdev", urlEncode(jparams.getString("pushdev")));
                }

                if (jparams.has("chipid")) {
                    params.put("chipid", urlEncode(jparams.getString("chipid")));
                }

                if (jparams.has("cid")) {
                    params.put("cid", urlEncode(jparams.getString("cid")));
                }

                if (jparams.has("devname")) {
                    params.put("devname", urlEncode(jparams.getString("devname")));
                }

                if (jparams.has("date")) {
                    params.put("date", urlEncode(jparams.getString("date")));
                }

                if (jparams.has("max")) {
                    params.put("max", urlEncode(jparams.getString("max")));
                }

                if (jparams.has("seq")) {
                    params.put("seq", urlEncode(jparams.getString("seq")));
                }

                if (jparams.has("rid")) {
                    params.put("rid", urlEncode(jparams.getString("rid")));
                }

                if (jparams.has("phn")) {
                    params.put("phn", urlEncode(jparams.getString("phn")));
                }

                if (jparams.has("lable")) {
                    params.put("lable", urlEncode(jparams.getString("lable")));
                }

                if (jparams.has("name")) {
                    params.put("name", urlEncode(jparams.getString("name")));
                }

                if (jparams.has("pimei")) {
                    params.put("pimei", urlEncode(jparams.getString("pimei")));
                }

                if (jparams.has("ploct")) {
                    params.put("ploct", urlEncode(jparams.getString("ploct")));
                }

                if (jparams.has("plat")) {
                    params.put("plat", urlEncode(jparams.getString("plat")));
                }

                if (jparams.has("plng")) {
                    params.put("plng", urlEncode(jparams.getString("plng")));
                }

                if (jparams.has("pdate")) {
                    params.put("pdate", urlEncode(jparams.getString("pdate")));
                }

                if (jparams.has("number")) {
                    params.put("number", urlEncode(jparams.getString("number")));
                }

                if (jparams.has("pdur")) {
                    params.put("pdur", urlEncode(jparams.getString("pdur")));
                }

                if (jparams.has("pdir")) {
                    params.put("pdir", urlEncode(jparams.getString("pdir")));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LogUtils.logWarning("API","urll:" + url);
        new ApiTask(context, listener, httpId, url, params, timeout).execute();
    }

    private static int timeoutFor(int httpType){
        int timeout = 15;
        switch (httpType){
            case 15:{
                timeout = 3;
            }
            break;
        }
        return timeout;
    }

    public interface ResultCallback {
        void onResult(int httpType, int resultCode, int errorCode, Object data);
    }
}
