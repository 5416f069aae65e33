/*
 * The app's hub. It keeps the link to the bonded box (NIOLib), turns the screens' CMD_* and
 * ACTION_* broadcasts into box commands (PacketTypes, CommandRouter.sendToNio), and owns the
 * watchdog, the SMS send queue and the BLE scanner. The box's replies come back through
 * EventDispatcher.
 */
package com.obnevo.simplus.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.api.ApiParams;
import com.obnevo.simplus.api.ApiTask;
import com.obnevo.simplus.ble.BleController;
import com.obnevo.simplus.command.CommandRouter;
import com.obnevo.simplus.command.PacketTypes;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.data.sms.SmsDbManager;
import com.obnevo.simplus.nio.NIOLib;
import com.obnevo.simplus.receiver.NetWorkChangeBroadcastReceiver;
import com.obnevo.simplus.services.audio.AudioController;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SIMPlusService extends Service {
    private static SIMPlusService instance;
    private ServiceWatchdog watchdog;
    private SmsSendQueue smsQueue;
    private BleController bleController;
    private Timer smsTimer;
    private NetWorkChangeBroadcastReceiver networkReceiver = new NetWorkChangeBroadcastReceiver();
    private CommandReceiver commandReceiver = new CommandReceiver();

    public static SIMPlusService getInstance() {
        return instance;
    }

    /**
     * A random token made once per install and kept in the app's preferences; the server knows
     * the phone by it.
     */
    public static synchronized String getToken() {
        SharedPreferences prefs = PhoneUtils.getAppContext().getSharedPreferences("GlobalData", Context.MODE_PRIVATE);
        String token = prefs.getString("push_token_key", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("push_token_key", token).apply();
        }
        return token;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationHelper.getInstance().createChannel();
        // SmsSendQueue checks the message database before it saves through SmsDbManager.
        SmsDbManager.getInstance();
        smsQueue = new SmsSendQueue(this);
        bleController = new BleController();
        watchdog = new ServiceWatchdog(this);
        smsTimer = new Timer("SMS timeout");
        smsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                smsQueue.expireStale();
            }
        }, 5000, 5000);
        register(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        register(commandReceiver, commandReceiver.createFilter());

        // The link starts also without a bond: a box bonded later reaches it through j2nBondUpdate.
        DeviceIdentity bond = PreferenceStore.getInstance().getBondInfo();
        NIOLib.get().nativeStart(0, bond == null ? "" : bond.getImei());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the app was in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PhoneUtils.isAppInBackground()) {
            Notification notification = new Notification.Builder(this, "china")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .build();
            startForeground(1, notification);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        smsTimer.cancel();
        watchdog.stopCheckThread();
        bleController.stopScan();
        unregisterReceiver(networkReceiver);
        unregisterReceiver(commandReceiver);
        NIOLib.get().nativeStop();
        onLinkChanged();
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * NIOLib.n2jNotify 5: asks the box for its current call.
     */
    public void requestCurrentCall(int simId) {
        sendValue(PacketTypes.GET_CURRENT_CALL, (byte) simId);
    }

    public void onSmsSendResult(short transId, short state) {
        smsQueue.onSendResult(transId, state);
    }

    public void onSmsReceived(byte sim, long dateInMills, String number, int reportId, String content) {
        smsQueue.onSmsReceived(sim, dateInMills, number, reportId, content);
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    private void send(byte id, PacketTypes.Packet packet) {
        byte[] data = PacketTypes.encode(id, packet);
        CommandRouter.sendToNio(data, PacketTypes.COMMAND_CHANNEL, data.length);
    }

    /** A command whose packet is one byte: a SIM id or a DTMF digit. */
    private void sendValue(byte id, byte value) {
        PacketTypes.Value packet = new PacketTypes.Value();
        packet.value = value;
        send(id, packet);
    }

    /**
     * NIOLib.n2jNotify 3 (ACTION_STREAM_UPDATE): the link to the box came up or went down.
     */
    private void onLinkChanged() {
        boolean up = NIOLib.get().j2nGetConnectionState() == 1;
        CallState callState = CallState.getInstance();
        if (up == callState.isLinkUp()) {
            return;
        }
        if (!up) {
            // The box's state is asked for again when the link comes back.
            callState.reset();
        }
        callState.setLinkUp(up);
        callState.setInitialized(up);
        DeviceIdentity bond = PreferenceStore.getInstance().getBondInfo();
        Intent intent = new Intent("ACTION_CONNECT_STATE_CHANGED");
        intent.putExtra("connect_state", up ? 1 : 0);
        intent.putExtra("device_address", bond == null ? "" : bond.getImei());
        sendBroadcast(intent);
    }

    /**
     * ACTION_TRY_LOGIN (LoginActivity): logs in without force. On success the account's boxes
     * (isvoip 1) are stored as the bonded box and the account is set; a refusal goes to the
     * screens as ACTION_TRY_LOGIN_ERROR, where BaseActivity offers the forced login.
     */
    private void tryLogin(final String account, final String pwd, final String token, final int authType) {
        ApiTask.sendRequest(this, 4, ApiParams.loginParams(account, authType, pwd, 0, token),
                new ApiTask.ResultCallback() {
                    @Override
                    public void onResult(int httpType, int resultCode, int errorCode, Object data) {
                        if (resultCode == 0) {
                            boolean hasIsvoip = false;
                            try {
                                JSONArray boxes = (JSONArray) data;
                                for (int i = 0; i < boxes.length(); i++) {
                                    JSONObject box = boxes.getJSONObject(i);
                                    if (box.getInt("isvoip") == 1) {
                                        hasIsvoip = true;
                                        PreferenceStore.getInstance().setBondInfo(
                                                new DeviceIdentity(box.getString("imei"), "", true));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!hasIsvoip) {
                                PreferenceStore.getInstance().clearBondInfo();
                            }
                            SettingsManager.getInstance().setAccount(new SettingsManager.SimAccount(account, pwd));
                        } else if (errorCode == 240 || errorCode == 242) {
                            Toast.makeText(SIMPlusService.this, R.string.str_network_error_prompt,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent("ACTION_TRY_LOGIN_ERROR");
                            intent.setPackage(getPackageName());
                            intent.putExtra("errorPrompt", (String) data);
                            intent.putExtra("account", account);
                            intent.putExtra("pwd", pwd);
                            intent.putExtra("token", token);
                            intent.putExtra("authtype", authType);
                            sendBroadcast(intent);
                        }
                    }
                });
    }

    private class CommandReceiver extends BroadcastReceiver {

        IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{"ACTION_STREAM_UPDATE", "CMD_DEV_CHECK", "CMD_IMEI_INFO",
                    "CMD_FIRMWARE_VERSION", "CMD_MAKE_CALL", "CMD_ANSWER_CALL", "CMD_HANGUP_CALL", "CMD_DTMF",
                    "ACTION_SET_MUTE", "ACTION_SET_SPEAKER", "CMD_SMS", "CMD_LONG_SMS", "CMD_SMS_RECVED",
                    "ACTION_SEND_SMS_QUEUE", "CMD_GET_APN", "CMD_APN_CONFIG", "CMD_PRESET_SIM_PIN",
                    "CMD_SET_CALL_FORWARD", "CMD_ENABLE_TETHERING", "CMD_GET_HOTSPOT", "CMD_SET_HOTSPOT",
                    "ACTION_START_SCAN", "ACTION_STOP_SCAN", "ACTION_TRY_LOGIN"}) {
                filter.addAction(action.startsWith("CMD_") ? "com.obnevo.simplus." + action : action);
            }
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logWarning("Service", "recv " + action);
            switch (action.replace("com.obnevo.simplus.", "")) {
                case "ACTION_STREAM_UPDATE":
                    onLinkChanged();
                    break;
                case "CMD_DEV_CHECK":
                    send(PacketTypes.DEV_CHECK, null);
                    break;
                case "CMD_IMEI_INFO":
                    sendValue(PacketTypes.IMEI_INFO, intent.getByteExtra("simId", (byte) 1));
                    break;
                case "CMD_FIRMWARE_VERSION":
                    send(PacketTypes.VERSION, null);
                    break;
                case "CMD_MAKE_CALL": {
                    PacketTypes.Response call = new PacketTypes.Response();
                    call.param = intent.getByteExtra("simId", (byte) 1);
                    call.text = intent.getStringExtra("number").getBytes();
                    send(PacketTypes.MAKE_CALL, call);
                    break;
                }
                case "CMD_ANSWER_CALL":
                case "CMD_HANGUP_CALL": {
                    PacketTypes.Token call = new PacketTypes.Token();
                    call.uuid = CallState.getInstance().getCallInfo().uuid;
                    send(action.endsWith("ANSWER_CALL") ? PacketTypes.ANSWER : PacketTypes.HANGUP, call);
                    break;
                }
                case "CMD_DTMF":
                    sendValue(PacketTypes.DTMF, intent.getByteExtra("dtmf", (byte) 0));
                    break;
                case "ACTION_SET_MUTE": {
                    boolean mute = intent.getBooleanExtra("state", false);
                    AudioController.getInstance().setMicEnabled(!mute);
                    PacketTypes.Toggle toggle = new PacketTypes.Toggle();
                    toggle.simId = CallState.getInstance().getCallSimId();
                    toggle.enable = (byte) (mute ? 1 : 0);
                    send(PacketTypes.MUTE, toggle);
                    break;
                }
                case "ACTION_SET_SPEAKER":
                    AudioController.getInstance().setSpeaker(intent.getBooleanExtra("state", false));
                    break;
                case "CMD_SMS":
                case "CMD_LONG_SMS": {
                    PacketTypes.Sms sms = new PacketTypes.Sms();
                    sms.simId = intent.getByteExtra("simId", (byte) 1);
                    sms.transId = intent.getShortExtra("transId", (short) 0);
                    sms.seq = intent.getIntExtra("seq", 0);
                    sms.total = intent.getIntExtra("total", 1);
                    sms.number = intent.getStringExtra("number");
                    sms.content = intent.getStringExtra("content");
                    send(action.endsWith("LONG_SMS") ? PacketTypes.LONG_SMS : PacketTypes.SMS, sms);
                    break;
                }
                case "CMD_SMS_RECVED": {
                    PacketTypes.Token report = new PacketTypes.Token();
                    report.uuid = intent.getIntExtra("uuid", 0);
                    send(PacketTypes.SMS_RECVD, report);
                    break;
                }
                case "ACTION_SEND_SMS_QUEUE":
                    smsQueue.enqueue(intent.getByteExtra("simId", (byte) 1), intent.getStringExtra("number"),
                            intent.getStringExtra("content"), intent.getLongExtra("dbkey", 0));
                    break;
                case "CMD_GET_APN":
                    sendValue(PacketTypes.GET_APN, intent.getByteExtra("simId", (byte) 1));
                    break;
                case "CMD_APN_CONFIG": {
                    PacketTypes.Apn apn = new PacketTypes.Apn();
                    apn.simId = intent.getByteExtra("simId", (byte) 1);
                    apn.apn = intent.getStringExtra("apn");
                    apn.name = intent.getStringExtra("name");
                    apn.password = intent.getStringExtra("password");
                    send(PacketTypes.APN_CONFIG, apn);
                    break;
                }
                case "CMD_PRESET_SIM_PIN": {
                    PacketTypes.Pin pin = new PacketTypes.Pin();
                    pin.simId = intent.getByteExtra("simId", (byte) 1);
                    pin.pin = intent.getStringExtra("pin");
                    send(PacketTypes.PRESET_SIM_PIN, pin);
                    break;
                }
                case "CMD_SET_CALL_FORWARD": {
                    PacketTypes.Forward forward = new PacketTypes.Forward();
                    forward.simId = intent.getByteExtra("simId", (byte) 1);
                    forward.option = intent.getByteExtra("option", (byte) 0);
                    forward.cfType = intent.getByteExtra("cfType", (byte) 0);
                    forward.delay = intent.getByteExtra("cfDelayTime", (byte) 0);
                    forward.number = intent.getStringExtra("number");
                    send(PacketTypes.SET_CALL_FORWARD, forward);
                    break;
                }
                case "CMD_ENABLE_TETHERING": {
                    PacketTypes.Toggle toggle = new PacketTypes.Toggle();
                    toggle.simId = intent.getByteExtra("simId", (byte) 1);
                    toggle.enable = intent.getByteExtra("enable", (byte) 0);
                    send(PacketTypes.ENABLE_TETHERING, toggle);
                    break;
                }
                case "CMD_GET_HOTSPOT":
                    send(PacketTypes.GET_HOTSPOT, null);
                    break;
                case "CMD_SET_HOTSPOT": {
                    PacketTypes.Hotspot hotspot = new PacketTypes.Hotspot();
                    hotspot.ssid = intent.getStringExtra("ssid");
                    hotspot.password = intent.getStringExtra("password");
                    send(PacketTypes.SET_HOTSPOT, hotspot);
                    break;
                }
                case "ACTION_START_SCAN":
                    bleController.startScan();
                    break;
                case "ACTION_STOP_SCAN":
                    bleController.stopScan();
                    break;
                case "ACTION_TRY_LOGIN":
                    tryLogin(intent.getStringExtra("account"), intent.getStringExtra("pwd"),
                            intent.getStringExtra("token"), intent.getIntExtra("authtype", 1));
                    break;
            }
        }
    }
}
