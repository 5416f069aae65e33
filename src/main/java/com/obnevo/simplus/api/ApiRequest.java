package com.obnevo.simplus.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obnevo.simplus.util.log.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public abstract class ApiRequest {

    private static String appVersion;

    private static AsyncHttpClient client;
    private int timeoutMs = 30000;
    private Timer timeoutTimer = null;

    public ApiRequest() {
    }

    public void post(Context context, String url, RequestParams params, int timeout) {
        this.timeoutMs = timeout;
        if (appVersion == null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                appVersion = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (client == null) {
            client = new AsyncHttpClient(false, 80, ApiConfig.Endpoints.port);
        }

        client.setTimeout(this.timeoutMs);
        client.setUserAgent("aW9zZGVmYXalip" + appVersion);
        startTimeout();


        LogUtils.logWarning("API","https url : " + url);
        client.post(url, params, responseHandler);
    }

    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            cancelTimeout();

            String response;
            if (responseBody != null) {
                response = new String(responseBody);
            } else {
                response = "success.........";
            }
            LogUtils.logWarning("API","response body:" + response);
            ApiRequest.this.onSuccess(response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            cancelTimeout();

            String response;
            if (responseBody != null) {
                response = new String(responseBody);
            } else {
                response = "error............";
            }
            LogUtils.logWithCaller(LogUtils.getCallerInfo(),"response body:" + response + "|||||| error message:" + error.getMessage());
            ApiRequest.this.onFailure(response);
        }
    };


    private void startTimeout() {
        cancelTimeout();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.logWarning("API","segment received timeout");
                handleTimeout();
            }
        }, this.timeoutMs);
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    // The timer runs on its own thread; callers show Toasts, so report on the main thread.
    private void handleTimeout() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        });
    }

    public abstract void onTimeout();

    public abstract void onFailure(String response);

    public abstract void onSuccess(String response);

}
