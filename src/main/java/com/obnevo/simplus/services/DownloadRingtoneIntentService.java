package com.obnevo.simplus.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;

import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRingtoneIntentService extends IntentService {
    public DownloadRingtoneIntentService() {
        super("BadgeIntentService");
    }

    public DownloadRingtoneIntentService(String name) {
        super(name);
    }

    public static DownloadListener listener;

    public static void setListener(DownloadListener listener) {
        DownloadRingtoneIntentService.listener = listener;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String serviceUrl = intent.getStringExtra("serviceUrl");
        String localUrl = intent.getStringExtra("localUrl");
        String name = intent.getStringExtra("name");
        File dir = new File(localUrl);
        //若该文件夹不存在，则创建
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name + ".mp3");
        if (!isInsideDir(dir, file)) {
            LogUtils.logWithCaller(LogUtils.getCallerInfo(), "文件名无效：" + name);
            return;
        }
        downloadFile(serviceUrl, file);
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = new File(dir, ".").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public interface DownloadListener {
        void onDownloadFinished(Message message);
    }

    private void downloadFile(String serverUrl, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            LogUtils.logWithCaller(LogUtils.getCallerInfo(), "找不到目录！");
            e.printStackTrace();
            return;
        }
        Message message = new Message();
        InputStream is = null;//輸入流
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            int fileLength = conn.getContentLength();
            int respondCode = conn.getResponseCode();
            if (respondCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                byte[] buf = new byte[8 * 1024];
                int hasread = 0;//代表总共读了多少
                int len = -1;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    hasread += len;
                    LogUtils.logWarning(LogUtils.getCallerInfo(),hasread + "/" + fileLength);
                }
                message.what = 1;
                Intent intent = new Intent();
                intent.putExtra("name",PhoneUtils.stripExtension(file.getName()));
                intent.putExtra("localUrl",file.getAbsolutePath());
                message.obj = intent;
            } else {
                message.what = 2;
                message.obj = PhoneUtils.stripExtension(file.getName());
                LogUtils.logWarning(LogUtils.getCallerInfo(),"respondCode:" + respondCode);
            }
            if (conn != null) {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onDownloadFinished(message);
            }
        }

    }
}
