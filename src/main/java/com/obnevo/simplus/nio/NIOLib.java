package com.obnevo.simplus.nio;

import android.content.Intent;

import com.obnevo.simplus.command.CommandRouter;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.services.audio.AudioController;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

import org.json.JSONObject;

public class NIOLib {
    static
    {
        try
        {
            System.loadLibrary("nio");
        }
        catch (UnsatisfiedLinkError ex)
        {
            LogUtils.logWithCaller("NIOLib", "Can't load nio library: " + ex);
            System.exit(1);
        }
        catch (SecurityException ex)
        {
            LogUtils.logWithCaller("NIOLib", "Encountered a security issue when loading xio library: " + ex);
            System.exit(1);
        }
    }

    public native int j2nGetConnectionState();
    public native int j2nPutBytes(int cmd, byte[] data, int length);
    public native  void j2nStartAudio(int audioSessionId);
    public native void  j2nBondUpdate(int streamName);
    public native void  j2nReqL(int prefer);
    public native void j2nNeedMore10MsData(short[] addr);
    public native void j2nNetworkChange();
    public native void nativeStart(int type, String addr);
    public native void nativeStop();

    public native int AecmProcess(short[] near, short[] out, int len, short msInSndCard, short msInEchoCancellation);
    public native int BufferFarend(short[] farend, int len, short msInEchoCancellation);
    public native void CreateAecmInstance(int audioSessionId);
    public native void FreeAecmInstance();

    public void n2jPutBytes(int cmd, byte[] data) {
        CommandRouter.queueDownlink(cmd, data);
    }

    public int n2jIsAudioUnitWorking() {
        return isAudioUintWorking;
    }

    public String n2jGetAccount() {
        JSONObject acc = new JSONObject();

        try {
            SettingsManager.AccountInfo info = SettingsManager.getInstance().getAccount();
            String token = SIMPlusService.getToken();
            if (info != null && token != null && !token.isEmpty()) {
                acc.put("account", info.name);
                acc.put("token", token);
                acc.put("type", info.type);
            }

            return acc.toString();
        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        }
    }

    public void n2ReLoginReq(int start, int delay, int to) {
        Intent intent = new Intent("ACTION_STREAM_LOGIN");
        intent.putExtra("start", start);
        intent.putExtra("delay", delay);
        intent.putExtra("to", to);

        PhoneUtils.getContext().sendBroadcast(intent);
    }

    public void n2jNotify(int action) {
        Intent intent;
        switch (action) {
            case 3:
                intent = new Intent("ACTION_STREAM_UPDATE");
                PhoneUtils.getContext().sendBroadcast(intent);
                break;
            case 4:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DeviceIdentity info = PreferenceStore.getInstance().getBondInfo();
                            if (info.getImei() != null && !info.getImei().isEmpty()) {
                                j2nProbe(info.getImei());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
                break;
            case 5:
                SIMPlusService.getInstance().requestCurrentCall(0);
                break;
            case 6:
                AudioController.getInstance().startAudio();
                break;
        }
    }

    public static void setAudioUnitState(boolean isWorking) {
        if (isWorking) {
            isAudioUintWorking = 1;
        } else {
            isAudioUintWorking = 0;
        }
    }

    public static synchronized NIOLib get() {
        if (_inst == null) {
            _inst = new NIOLib();
            NIOLib.setAudioUnitState(false);
        }

        return _inst;
    }


    private NIOLib() {}

    private static NIOLib _inst;
    private static int isAudioUintWorking;
    private static final String TAG = "NIOLib";

    private native void j2nProbe(String dev);
}
