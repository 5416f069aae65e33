package com.obnevo.simplus.command;

import com.obnevo.simplus.nio.NIOLib;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.ServiceWatchdog;
import com.obnevo.simplus.util.log.LogUtils;

public class CommandRouter {
    public static int pollLimit = 10;
    public static int retryLimit = 10;
    private static int lastCmd;
    private static int downlinkCount;

    public static void setLastCmd(int lastCmd) {
        CommandRouter.lastCmd = lastCmd;
    }

    public static int getLastCmd() {
        return lastCmd;
    }

    public static void sendToNio(byte[] data, int cmd, int length) {

        if (cmd == PacketTypes.COMMAND_CHANNEL) {
            logSentCmd(data[0]);
        }

        if (cmd == PacketTypes.VOICE_CHANNEL || cmd == 5) {
            if (CallState.getInstance().isInitialized()) {
                LogUtils.logWarning("RecvCmd", "End call sending disalow voice send");
            }
        }

        ServiceWatchdog.resetActivity();
        NIOLib.get().j2nPutBytes(cmd, data, data.length);
    }

    public static void queueDownlink(int cmd, byte[] data) {
        DataFrame frame = new DataFrame(data, cmd, DataFrame.Direction.DOWN_LINK);
        if (cmd != PacketTypes.COMMAND_CHANNEL || data[0] != PacketTypes.DEV_CHECK) {
            ServiceWatchdog.resetActivity();
        }
        EventDispatcher.getInstance().enqueue(frame);
    }

    private static void logSentCmd(byte cmdId) {
        switch (cmdId) {
            case 1:
                LogUtils.logWarning("RecvCmd", "DEV_CHECK_CMD_ID");
                break;
            case -112:
                LogUtils.logWarning("RecvCmd", "APN_CONFIG_CMD_ID");
                break;
            case 2:
                LogUtils.logWarning("RecvCmd", "MAKE_CALL_CMD_ID");
                break;
            case 4:
                LogUtils.logWarning("RecvCmd", "HANGUP_CALL_CMD_ID");
                break;
            case 5:
                LogUtils.logWarning("RecvCmd", "ANSWER_CALL_CMD_ID");
                break;
            case 6:
                LogUtils.logWarning("RecvCmd", "SMS_CMD_ID");
                break;
            case 23:
                LogUtils.logWarning("RecvCmd", "LONG_SMS_CMD_ID");
                break;
            case 3:
                LogUtils.logWarning("RecvCmd", "DTMF_CMD_ID");
                break;
            case 112:
                LogUtils.logWarning("RecvCmd", "MUTE_CMD_ID");
                break;
            case 18:
                LogUtils.logWarning("RecvCmd", "VERSION_CMD_ID");
                break;
            case 113:
                LogUtils.logWarning("RecvCmd", "IMEI_INFO_CMD_ID");
                break;
            case -87:
                LogUtils.logWarning("RecvCmd", "SMS_RECVD_CMD_ID");
                break;
            case -88:
                LogUtils.logWarning("RecvCmd", "GET_CURRENT_CALL_CMD_ID");
                break;
            case 14:
                LogUtils.logWarning("RecvCmd", "HOLD_CALL_CMD_ID");
                break;
            case 15:
                LogUtils.logWarning("RecvCmd", "RETRIEVE_CALL_CMD_ID");
                break;
            case -44:
                LogUtils.logWarning("RecvCmd", "SET_CALL_FORWARD_CMD_ID");
                break;
            case -43:
                LogUtils.logWarning("RecvCmd", "ENABLE_TETHERING_CMD_ID");
                break;
            case -45:
                LogUtils.logWarning("RecvCmd", "PRESET_SIM_PIN_CMD_ID");
                break;
            case -46:
                LogUtils.logWarning("RecvCmd", "GET_PID_CMD_ID");
                break;
            case -42:
                LogUtils.logWarning("RecvCmd", "SET_HOTSPOT_CMD_ID");
                break;
            case -41:
                LogUtils.logWarning("RecvCmd", "GET_HOTSPOT_CMD_ID");
                break;
            case -38:
                LogUtils.logWarning("RecvCmd", "GET_APN_CMD_ID");
                break;
            default:
                LogUtils.logWarning("RecvCmd", "UNKNOWN_CMD_ID:" + cmdId);
                break;
        }
    }
}
