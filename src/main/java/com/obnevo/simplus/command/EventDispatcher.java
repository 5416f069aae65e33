/*
 * Takes the box's downlink frames off NIOLib's thread and handles them one by one on its own
 * thread: voice frames go to the audio player, command-channel frames are decoded (PacketTypes)
 * into CallState, the SMS queue and the call screens, and announced with the EVT_* broadcasts the
 * screens wait for.
 */
package com.obnevo.simplus.command;

import android.content.Context;
import android.content.Intent;

import com.obnevo.simplus.activity.CallActivity;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.sms.SmsDbManager;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.NotificationHelper;
import com.obnevo.simplus.services.Ringer;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.services.audio.AudioController;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;

public class EventDispatcher {
    private static EventDispatcher instance;
    private final LinkedBlockingQueue<DataFrame> frames = new LinkedBlockingQueue<DataFrame>();

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    private EventDispatcher() {
        Thread worker = new Thread("Downlink dispatch") {
            @Override
            public void run() {
                while (true) {
                    try {
                        dispatch(frames.take());
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        LogUtils.logException(e);
                    }
                }
            }
        };
        worker.setDaemon(true);
        worker.start();
    }

    public void enqueue(DataFrame frame) {
        frames.add(frame);
    }

    private void dispatch(DataFrame frame) {
        if (frame.cmdType == PacketTypes.VOICE_CHANNEL) {
            AudioController.getInstance().feedDownlink(frame.payload);
            return;
        }
        if (frame.cmdType != PacketTypes.COMMAND_CHANNEL) {
            return;
        }
        byte[] p = frame.payload;
        CallState callState = CallState.getInstance();
        SIMPlusService service = SIMPlusService.getInstance();
        switch (p[0]) {
            case PacketTypes.DEV_CHECK:
                if (p.length < PacketTypes.CONFIG_LENGTH) {
                    callState.updateFromStatus(PacketTypes.decode(p, new PacketTypes.ShortConfig()));
                } else {
                    callState.updateFromExtStatus(PacketTypes.decode(p, new PacketTypes.Config()));
                }
                send(new Intent("com.obnevo.simplus.EVT_DEV_CHECK"));
                break;
            case PacketTypes.IMEI_INFO:
                callState.setSlotValue(PacketTypes.decode(p, new PacketTypes.Frame()));
                send(new Intent("com.obnevo.simplus.EVT_IMEI_INFO"));
                break;
            case PacketTypes.VERSION:
                callState.updateMac(PacketTypes.decode(p, new PacketTypes.Profile()));
                send(new Intent("com.obnevo.simplus.EVT_FIRMWARE_VERSION"));
                break;
            case PacketTypes.GET_PID:
                callState.updateMacFromPid(PacketTypes.decode(p, new PacketTypes.Block()));
                break;
            case PacketTypes.MAKE_CALL:
                callState.startOutgoing(PacketTypes.decode(p, new PacketTypes.Response()));
                send(new Intent("com.obnevo.simplus.EVT_MAKE_CALL"));
                break;
            case PacketTypes.GET_CURRENT_CALL:
                onCurrentCall(PacketTypes.decode(p, new PacketTypes.CurrentCall()));
                break;
            case PacketTypes.ANSWER: {
                // An outgoing call is answered by the far end; its uuid is the box's.
                PacketTypes.Token token = PacketTypes.decode(p, new PacketTypes.Token());
                if (callState.getCallType() == 4 || callState.checkUuid(token)) {
                    callState.beginCall(token.uuid);
                    Ringer.getInstance().stopRinging();
                    NotificationHelper.getInstance().cancelAll();
                    AudioController.getInstance().openVoice();
                    send(new Intent("com.obnevo.simplus.EVT_ENTRY_IN_CALL"));
                }
                break;
            }
            case PacketTypes.HANGUP:
                endCall();
                break;
            case PacketTypes.DTMF: {
                Intent intent = new Intent("com.obnevo.simplus.EVT_DTMF");
                intent.putExtra("dtmf", PacketTypes.decode(p, new PacketTypes.Value()).value);
                send(intent);
                break;
            }
            case PacketTypes.SMS:
            case PacketTypes.LONG_SMS: {
                PacketTypes.Result result = PacketTypes.decode(p, new PacketTypes.Result());
                if (service != null) {
                    service.onSmsSendResult((short) result.key, result.status);
                }
                break;
            }
            case PacketTypes.SMS_RECVD: {
                PacketTypes.SmsReport sms = PacketTypes.decode(p, new PacketTypes.SmsReport());
                if (service != null) {
                    service.onSmsReceived(sms.simId, sms.date * 1000L, sms.number, sms.reportId, sms.content);
                }
                break;
            }
            case PacketTypes.GET_APN: {
                Intent intent = new Intent("com.obnevo.simplus.EVT_GET_APN");
                PacketTypes.Apn apn = PacketTypes.decode(p, new PacketTypes.Apn());
                intent.putExtra("apn", apn.apn);
                intent.putExtra("name", apn.name);
                intent.putExtra("password", apn.password);
                send(intent);
                break;
            }
            case PacketTypes.APN_CONFIG:
            case PacketTypes.PRESET_SIM_PIN:
            case PacketTypes.SET_HOTSPOT: {
                PacketTypes.Result result = PacketTypes.decode(p, new PacketTypes.Result());
                Intent intent = new Intent(p[0] == PacketTypes.APN_CONFIG ? "com.obnevo.simplus.EVT_APN_CONFIG"
                        : p[0] == PacketTypes.SET_HOTSPOT ? "com.obnevo.simplus.EVT_SET_HOTSPOT"
                        : "com.obnevo.simplus.EVT_PRESET_SIM_PIN");
                intent.putExtra("simId", (byte) result.key);
                intent.putExtra("status", result.status);
                send(intent);
                break;
            }
            case PacketTypes.SET_CALL_FORWARD: {
                PacketTypes.ForwardResult result = PacketTypes.decode(p, new PacketTypes.ForwardResult());
                PacketTypes.Table table = result.table;
                callState.updateGroups(table);
                Intent set = new Intent("com.obnevo.simplus.EVT_SET_CALL_FORWARD");
                set.putExtra("simId", table.channel);
                set.putExtra("option", result.option);
                set.putExtra("status", result.status);
                set.putExtra("cause", result.cause);
                send(set);
                Intent status = new Intent("com.obnevo.simplus.EVT_CALL_FORWARD_STATUS");
                status.putExtra("simId", table.channel);
                status.putExtra("cfType", table.groupIndex);
                status.putExtra("cause", result.cause);
                if (table.count > 0) {
                    status.putExtra("status", table.rows[0].level);
                    status.putExtra("number", new String(table.rows[0].text).trim());
                }
                send(status);
                break;
            }
            case PacketTypes.ENABLE_TETHERING:
                callState.updateCodes(PacketTypes.decode(p, new PacketTypes.Status()));
                send(new Intent("com.obnevo.simplus.EVT_ENABLE_TETHERING"));
                break;
            case PacketTypes.GET_HOTSPOT: {
                PacketTypes.Hotspot hotspot = PacketTypes.decode(p, new PacketTypes.Hotspot());
                Intent intent = new Intent("com.obnevo.simplus.EVT_GET_HOTSPOT");
                intent.putExtra("ssid", hotspot.ssid);
                intent.putExtra("password", hotspot.password);
                send(intent);
                break;
            }
            default:
                LogUtils.logWarning("Dispatch", "unhandled downlink " + p[0]);
                break;
        }
    }

    private void onCurrentCall(PacketTypes.CurrentCall current) {
        CallState callState = CallState.getInstance();
        PacketTypes.Notice call = current.call;
        switch (current.state) {
            case 0:
                endCall();
                break;
            case 1:
                // A call comes in; a repeated report of the same uuid is dropped.
                if (callState.startCall(call)) {
                    Ringer.getInstance().startRinging();
                    NotificationHelper.getInstance().showIncomingCall(call.param, callState.getCallText(), true);
                    showCallScreen();
                }
                break;
            case 2:
                // The outgoing call is ringing at the far end.
                callState.startTone(new String(call.text).trim(), call.param);
                showCallScreen();
                break;
            case 3:
                callState.beginCall(call.uuid);
                break;
        }
    }

    /**
     * The call ended on either side: stops its audio and ringing, logs it, and tells the screens.
     */
    private void endCall() {
        CallState callState = CallState.getInstance();
        if (callState.getCallStage() == 0) {
            return;
        }
        AudioController.getInstance().closeVoice();
        Ringer.getInstance().stopRinging();
        NotificationHelper.getInstance().cancelAll();
        CallState.CallInfo call = callState.getCallInfo();
        MessageRecord record = new MessageRecord(call);
        SmsDbManager.getInstance().saveMessage(record);
        Intent log = new Intent("ACTION_ADD_NEW_CALLLOG");
        log.putExtra("message", record);
        send(log);
        // An incoming call that was never answered.
        if (call.type == 6 && call.connectTime == 0) {
            NotificationHelper.getInstance().showMissedCall(call.param, call.text, true);
            send(new Intent("ACTION_REFRESH_UNREAD_FLAG"));
        }
        callState.stopCall();
        send(new Intent("com.obnevo.simplus.EVT_RECEIVE_CALL_END"));
    }

    private void showCallScreen() {
        Context context = PhoneUtils.getContext();
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void send(Intent intent) {
        PhoneUtils.getContext().sendBroadcast(intent);
    }
}
