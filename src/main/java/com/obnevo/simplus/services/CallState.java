/*
 * Holds one shared snapshot of a two-channel device and of its current call; parsed packets fill
 * it, and the rest of the app reads it through getInstance. Status packets (updateFromStatus,
 * updateFromExtStatus, updateCodes) set each channel's activity, roaming, PLMN, code and signal,
 * plus the hardware codes. Profile packets set the identity strings and pins, and page and table
 * packets fill the slot IMEIs and option groups. The call methods move a single CallInfo through
 * numbered stages. Arrays are 0-based internally, while every public channel or slot argument is
 * 1-based, and an out-of-range index returns a default instead of throwing.
 */
package com.obnevo.simplus.services;

import android.content.Intent;

import com.obnevo.simplus.command.PacketTypes;
import com.obnevo.simplus.util.AddressCodec;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.util.PhoneUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 通话状态管理器（单例模式）。
 * 负责：设备状态、通道配置、名称、通话流程阶段的管理。
 */
public class CallState {

    /**
     * The single call record that all call methods mutate in place. startCall and startTone set
     * stage 1, while beginCall and startOutgoing set stage 2.
     */
    public static class CallInfo {
        public int stage;
        public int type;
        public String text;
        public byte param;
        public int uuid;
        public boolean flag;
        public long startTime;
        public long connectTime;
        public int code;
        public boolean muted;
        public boolean speakerOn;
        public boolean recording;

        public CallInfo() {
            reset();
        }

        /**
         * uuid goes to -1, so startCall accepts the next notice whose uuid is anything other than
         * -1.
         */
        public void reset() {
            stage = 0;
            type = 0;
            text = "";
            param = 0;
            flag = true;
            uuid = -1;
            startTime = 0;
            connectTime = 0;
            code = 0;
            // muted、speakerOn、recording 不随 reset 重置
        }

        /**
         * Same as reset; resetCall and stopCall both reach here.
         */
        public void clear() {
            reset();
        }
    }

    public static synchronized CallState getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        static final CallState instance = new CallState();
    }

    // --- 设备状态 ---
    private boolean ready;
    /**
     * Two entries, one per slot; setSlotValue sets them and hasReceived reads them.
     */
    private boolean[] pageReceived;
    private boolean infoReceived;
    private boolean linkUp;

    // --- 通道状态 ---
    private boolean[] channelActive;   // 活动位（activeMask 的高/低 4 位）
    /**
     * Flagged and active are exclusive: an active channel always clears its flag.
     */
    private boolean[] channelFlagged;  // 通道未活动且状态码为 5 时置位
    private boolean[] channelRoaming;  // 漫游位（roamingMask 的高/低 4 位）
    /**
     * Each PLMN is decoded through AddressCodec from the raw PLMN field of the latest status
     * packet.
     */
    private int[] channelPlmns;
    private String[] pins;
    /**
     * The signal level from the packet, kept only while the channel's code is 3, else 0.
     */
    private byte[] channelSignals;
    private int[] channelCodes;
    private byte channelMode;
    private int channelIndex;

    // --- 设备身份 ---
    private String macAddress;
    private String versionName;
    private String buildId;
    private String versionCode;

    // --- UI 数据 ---
    private String[] imeis;
    /**
     * Created once in init and never replaced, so references returned by getCallInfo stay current.
     */
    private CallInfo callInfo;
    /**
     * Indexed [channel-1][groupIndex] with 2 channels of 4 groups; each entry stays null until
     * updateGroups first fills it.
     */
    private Group[][] groups;

    // --- 硬件状态码 ---
    private byte hotspotStatus;
    private byte signal;
    private byte mode;
    private byte level;
    private byte status;
    private boolean hotspotOn;  // 热点开关状态

    // 初始化标志
    private boolean initialized = false;

    /**
     * Runs once through InstanceHolder, so getInstance returns the same object on every call.
     */
    private CallState() {
        init();
    }

    /**
     * 重置所有状态（通话信息与初始化标志除外）
     */
    public void reset() {
        // Zeroes values inside the existing arrays rather than reallocating, so it depends on init
        // having run. It leaves callInfo, groups and initialized untouched.
        ready = false;
        pageReceived[0] = false;
        pageReceived[1] = false;
        infoReceived = false;
        linkUp = false;

        channelActive[0] = false;
        channelActive[1] = false;
        channelRoaming[0] = false;
        channelRoaming[1] = false;
        channelFlagged[0] = false;
        channelFlagged[1] = false;
        channelPlmns[0] = 0;
        channelPlmns[1] = 0;
        pins[0] = "";
        pins[1] = "";
        channelSignals[0] = 0;
        channelSignals[1] = 0;
        channelCodes[0] = 0;
        channelCodes[1] = 0;
        channelMode = 0;
        channelIndex = 0;

        macAddress = "";
        versionName = "";
        buildId = "";
        versionCode = "";

        imeis[0] = "";
        imeis[1] = "";

        hotspotStatus = 0;
        signal = 0;
        mode = 0;
        level = 0;
        status = 0;
        hotspotOn = false;
    }

    private void init() {
        ready = false;
        pageReceived = new boolean[2];
        infoReceived = false;
        linkUp = false;

        channelActive = new boolean[2];
        channelRoaming = new boolean[2];
        channelFlagged = new boolean[2];
        channelPlmns = new int[2];
        // The pins and imeis arrays start with null elements until reset, setPin, updateMac or
        // setSlotValue writes them; getImei maps null to "".
        pins = new String[2];
        channelSignals = new byte[2];
        channelCodes = new int[2];
        channelMode = 0;
        channelIndex = 0;

        macAddress = "";
        versionName = "";
        buildId = "";
        versionCode = "";

        imeis = new String[2];

        callInfo = new CallInfo();

        groups = new Group[2][4];

        hotspotStatus = 0;
        signal = 0;
        mode = 0;
        level = 0;
        status = 0;
        hotspotOn = false;
    }

    // --- 状态解析与更新 ---

    public void updateFromStatus(PacketTypes.ShortConfig status) {
        if (status != null) {
            // The low nibble of activeMask stands for channel 1 and the high nibble for channel 2.
            // For example 0x10 gives channel 1 inactive (flagged only if state is 5) and channel 2
            // active.
            if ((byte) (status.activeMask & 0xF) != 0) {
                this.channelActive[0] = true;
                this.channelFlagged[0] = false;
            } else {
                this.channelActive[0] = false;
                if (status.state == 5) {
                    this.channelFlagged[0] = true;
                } else {
                    this.channelFlagged[0] = false;
                }
            }

            if ((byte) (status.activeMask >> 4 & 0xF) != 0) {
                this.channelActive[1] = true;
                this.channelFlagged[1] = false;
            } else {
                this.channelActive[1] = false;
                if (status.state == 5) {
                    this.channelFlagged[1] = true;
                } else {
                    this.channelFlagged[1] = false;
                }
            }

            this.channelPlmns[0] = AddressCodec.getInstance().decode(status.plmn1);
            this.channelPlmns[1] = AddressCodec.getInstance().decode(status.plmn2);

            this.channelCodes[0] = status.code1;
            this.channelCodes[1] = status.code2;

            // A signal is kept only for code 3; any other code stores 0, so getChannelSignal cannot
            // return a stale value.
            if (status.code1 == 3) {
                this.channelSignals[0] = status.signal1;
            } else {
                this.channelSignals[0] = 0;
            }

            if (status.code2 == 3) {
                this.channelSignals[1] = status.signal2;
            } else {
                this.channelSignals[1] = 0;
            }

            this.channelIndex = status.index;
            this.channelMode = status.mode;

            // Same nibble split as activeMask: 0x01 marks only channel 1 as roaming, and 0x11
            // marks both.
            if ((byte) (status.roamingMask & 0xF) != 0) {
                channelRoaming[0] = true;
            } else {
                channelRoaming[0] = false;
            }

            if ((byte) (status.roamingMask >> 4 & 0xF) != 0) {
                channelRoaming[1] = true;
            } else {
                channelRoaming[1] = false;
            }

            // Set after every non-null packet; nothing here sets it false except reset.
            this.ready = true;
        }
    }

    /**
     * Applies the same channel rules as updateFromStatus, and also takes the hardware codes and
     * hotspot byte carried by the extended packet.
     */
    public void updateFromExtStatus(PacketTypes.Config config) {
        if (config != null) {
            if ((byte) (config.activeMask & 0xF) != 0) {
                this.channelActive[0] = true;
                this.channelFlagged[0] = false;
            } else {
                this.channelActive[0] = false;
                if (config.state == 5) {
                    this.channelFlagged[0] = true;
                } else {
                    this.channelFlagged[0] = false;
                }
            }

            if ((byte) (config.activeMask >> 4 & 0xF) != 0) {
                this.channelActive[1] = true;
                this.channelFlagged[1] = false;
            } else {
                this.channelActive[1] = false;
                if (config.state == 5) {
                    this.channelFlagged[1] = true;
                } else {
                    this.channelFlagged[1] = false;
                }
            }

            this.channelPlmns[0] = AddressCodec.getInstance().decode(config.plmn1);
            this.channelPlmns[1] = AddressCodec.getInstance().decode(config.plmn2);

            this.channelCodes[0] = config.code1;
            this.channelCodes[1] = config.code2;

            if (config.code1 == 3) {
                this.channelSignals[0] = config.signal1;
            } else {
                this.channelSignals[0] = 0;
            }

            if (config.code2 == 3) {
                this.channelSignals[1] = config.signal2;
            } else {
                this.channelSignals[1] = 0;
            }

            this.channelIndex = config.index;
            this.channelMode = config.mode;

            if ((byte) (config.roamingMask & 0xF) != 0) {
                channelRoaming[0] = true;
            } else {
                channelRoaming[0] = false;
            }

            if ((byte) (config.roamingMask >> 4 & 0xF) != 0) {
                channelRoaming[1] = true;
            } else {
                channelRoaming[1] = false;
            }

            // 保存硬件状态码
            this.hotspotStatus = (byte) (config.hotspot & 0xF);
            // 提取热点开关状态
            if ((config.hotspot & 0x80) > 0) {
                hotspotOn = true;
            } else {
                hotspotOn = false;
            }
            this.signal = config.signal;
            this.mode = config.hwMode;
            this.level = config.hwLevel;
            this.status = config.hwStatus;

            // The broadcast goes out on every extended packet, not only when the value changes.
            Intent intent = new Intent("com.obnevo.simplus.EVT_HOTSPOT_STATUS");
            PhoneUtils.getContext().sendBroadcast(intent);

            this.ready = true;
        }
    }

    public boolean startCall(PacketTypes.Notice notification) {
        // 同一 UUID 重复上报时直接丢弃
        if (notification.uuid == callInfo.uuid) {
            return false;
        }
        // The fields are overwritten without reset, so connectTime, code and flag keep whatever values
        // the previous call left.
        callInfo.stage = 1;
        callInfo.startTime = System.currentTimeMillis();
        callInfo.param = notification.param;
        callInfo.uuid = notification.uuid;
        // This decodes with the platform default charset, and trim removes trailing padding
        // because NUL and other characters up to space are stripped.
        callInfo.text = (new String(notification.text)).trim();
        callInfo.type = 6;
        return true;
    }

    public boolean checkUuid(PacketTypes.Token token) {
        if (callInfo.uuid == token.uuid) {
            return true;
        } else {
            // Logs the mismatch and leaves the stored uuid unchanged.
            LogUtils.logWarning("Phone", "uuid mismatch:" + token.uuid + " exsit:" + callInfo.uuid);
            return false;
        }
    }

    /**
     * Records the start time in connectTime, which getCallTime returns, and adopts the given uuid
     * without checking it.
     */
    public void beginCall(int uuid) {
        callInfo.stage = 2;
        callInfo.connectTime = System.currentTimeMillis();
        callInfo.uuid = uuid;
    }

    public void updateMac(PacketTypes.Profile profile) {
        if (profile != null) {
            // Needs mac to have at least 16 entries; they are joined into 32 uppercase hex digits
            // with no separators.
            this.macAddress = String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
                    profile.mac[0], profile.mac[1], profile.mac[2], profile.mac[3], profile.mac[4], profile.mac[5], profile.mac[6], profile.mac[7],
                    profile.mac[8], profile.mac[9], profile.mac[10], profile.mac[11], profile.mac[12], profile.mac[13], profile.mac[14], profile.mac[15]);

            try {
                // Splits the version on '-': "X-Y-Z" gives versionCode X, versionName Y and
                // buildId Z. A shorter string leaves the missing parts with their previous values.
                String[] versionParts = (new String(profile.version, "UTF-8")).trim().split("-");
                if (versionParts.length > 0) {
                    versionCode = versionParts[0];
                }
                if (versionParts.length > 1) {
                    versionName = versionParts[1];
                }
                if (versionParts.length > 2) {
                    buildId = versionParts[2];
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // A null PIN leaves the earlier value in place; decoding a present PIN stores the
            // trimmed text.
            if (profile.pin1 != null) {
                try {
                    pins[0] = (new String(profile.pin1, "UTF-8")).trim();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (profile.pin2 != null) {
                try {
                    pins[1] = (new String(profile.pin2, "UTF-8")).trim();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            this.infoReceived = true;
        }
    }

    /**
     * Unlike startCall, this resets first, so uuid becomes -1 and any later notice passes the
     * duplicate check.
     */
    public void startOutgoing(PacketTypes.Response response) {
        callInfo.reset();
        callInfo.stage = 2;
        callInfo.type = 7;
        callInfo.text = (new String(response.text)).trim();
        callInfo.param = response.param;
        callInfo.flag = false;
        callInfo.connectTime = System.currentTimeMillis();
        callInfo.code = 0;
    }

    public void setSlotValue(PacketTypes.Frame page) {
        // The slot is 1-based: slot 1 writes imeis[0]. Slot 0 or values above 2 are ignored.
        if (page != null && page.slot > 0 && page.slot <= imeis.length) {
            imeis[page.slot - 1] = (new String(page.name)).trim();
            pageReceived[page.slot - 1] = true;
        }
    }

    /**
     * Refreshes only the MAC; versions, pins and infoReceived stay as they are.
     */
    public void updateMacFromPid(PacketTypes.Block profileUpdate) {
        if (profileUpdate != null) {
            macAddress = String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
                    profileUpdate.mac[0], profileUpdate.mac[1], profileUpdate.mac[2], profileUpdate.mac[3], profileUpdate.mac[4], profileUpdate.mac[5], profileUpdate.mac[6], profileUpdate.mac[7],
                    profileUpdate.mac[8], profileUpdate.mac[9], profileUpdate.mac[10], profileUpdate.mac[11], profileUpdate.mac[12], profileUpdate.mac[13], profileUpdate.mac[14], profileUpdate.mac[15]);
        }
    }

    public void updateGroups(PacketTypes.Table treeData) {
        if (treeData != null) {
            // The channel is 1-based (1..2) while groupIndex is 0-based (0..3); either out of
            // range drops the packet silently.
            if (treeData.channel <= 0 || treeData.channel > groups.length) {
                return;
            }
            if (treeData.groupIndex < 0 || treeData.groupIndex >= groups[treeData.channel - 1].length) {
                return;
            }
            Group group = groups[treeData.channel - 1][treeData.groupIndex];
            // 分组与选项按需创建
            if (group == null) {
                group = new Group();
                groups[treeData.channel - 1][treeData.groupIndex] = group;
            }
            group.index = treeData.groupIndex;
            group.count = treeData.count;

            // The loop stops at the smaller of count and rows.length. A null row is skipped, so
            // the option already at that position stays as it was.
            for (int i = 0; i < treeData.count && treeData.rows != null && i < treeData.rows.length; ++i) {
                PacketTypes.Row detail = treeData.rows[i];
                if (detail == null) {
                    continue;
                }
                // items only grows. Options beyond the current count remain from earlier packets,
                // so readers should bound by group.count.
                while (group.items.size() <= i) {
                    group.items.add(new Option());
                }
                Option option = group.items.get(i);
                option.kind = detail.kind;
                option.level = detail.level;
                option.text = (new String(detail.text)).trim();
            }
        }
    }

    public void updateCodes(PacketTypes.Status control) {
        if (control != null) {
            // Masks the hotspot byte as updateFromExtStatus does, and leaves hotspotOn untouched.
            hotspotStatus = (byte) (control.hotspot & 0xF);
            mode = control.hwMode;
            level = control.hwLevel;
            status = control.hwStatus;
            signal = control.signal;
        }
    }

    /**
     * Resets the record first, so uuid becomes -1, then stores the number as text and nettype as
     * param.
     */
    public void startTone(String num, byte nettype) {
        callInfo.reset();
        callInfo.stage = 1;
        callInfo.type = 4;
        callInfo.startTime = System.currentTimeMillis();
        callInfo.text = num;
        callInfo.param = nettype;
    }

    public void stopCall() {
        this.resetCall();
    }

    /**
     * True if at least one of the two channels is active.
     */
    public boolean hasActiveChannel() {
        boolean result = false;
        for (boolean c : channelActive) {
            if (c) result = true;
        }
        return result;
    }

    // --- 状态查询 ---

    public boolean isReady() {
        return ready;
    }

    public boolean hasReceived(int index) {
        // The index is 1-based; anything outside 1..2 reports false.
        return index > 0 && index <= pageReceived.length ? pageReceived[index - 1] : false;
    }

    public boolean isInfoReceived() {
        return infoReceived;
    }

    public boolean isLinkUp() {
        return linkUp;
    }

    public void setLinkUp(boolean linkUp) {
        this.linkUp = linkUp;
    }

    public boolean isChannelActive(int channel) {
        return channel > 0 && channel <= channelActive.length ? channelActive[channel - 1] : false;
    }

    public boolean isChannelRoaming(int channel) {
        return channel > 0 && channel <= channelRoaming.length ? channelRoaming[channel - 1] : false;
    }

    public int getChannelPlmn(int channel) {
        return channel > 0 && channel <= channelPlmns.length ? channelPlmns[channel - 1] : 0;
    }

    public boolean isChannelFlagged(int channel) {
        return channel > 0 && channel <= channelFlagged.length ? channelFlagged[channel - 1] : false;
    }

    public void setPin(int channel, String pin) {
        if (channel > 0 && channel <= pins.length) {
            pins[channel - 1] = pin;
        }
    }

    public byte getChannelSignal(int channel) {
        return channel > 0 && channel <= channelSignals.length ? channelSignals[channel - 1] : (byte) 0;
    }

    public int getChannelCode(int channel) {
        return channel > 0 && channel <= channelCodes.length ? channelCodes[channel - 1] : 0;
    }

    public byte getHotspotStatus() {
        return hotspotStatus;
    }

    /**
     * Reports the hotspot status only while channel 1 is active, and 0 otherwise.
     */
    public byte getHotspotStatusIfActive() {
        return this.isChannelActive(1) ? hotspotStatus : (byte) 0;
    }

    public byte getMode() {
        return mode;
    }

    public byte getLevel() {
        return level;
    }

    public boolean isHotspotOn() {
        return hotspotOn;
    }

    public void setHotspotOn(boolean on) {
        hotspotOn = on;
    }

    public byte getSignal() {
        return signal;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getBuildId() {
        return buildId;
    }

    public String getVersionCode() {
        return versionCode;
    }

    /**
     * Returns the slot IMEI set by setSlotValue for a 1-based index, or "" when the index is out
     * of range or the IMEI was never set.
     */
    public String getImei(int index) {
        String imei = "";
        if (index > 0 && index <= imeis.length) {
            imei = imeis[index - 1];
        }
        return imei == null ? "" : imei;
    }

    public CallInfo getCallInfo() {
        return callInfo;
    }

    public void resetCall() {
        callInfo.clear();
    }

    public int getCallStage() {
        return callInfo.stage;
    }

    public void setCallStage(int stage) {
        callInfo.stage = stage;
    }

    public int getCallType() {
        return callInfo.type;
    }

    public String getCallText() {
        return callInfo.text;
    }

    public byte getCallSimId() {
        return callInfo.param;
    }

    /**
     * Holds the time stamped by beginCall, or a value set through setCallTime.
     */
    public long getCallTime() {
        return callInfo.connectTime;
    }

    public void setCallTime(long time) {
        callInfo.connectTime = time;
    }

    public boolean isCallMuted() {
        return callInfo.muted;
    }

    public void setCallMuted(boolean muted) {
        callInfo.muted = muted;
    }

    public boolean isSpeakerOn() {
        return callInfo.speakerOn;
    }

    public void setSpeakerOn(boolean speakerOn) {
        callInfo.speakerOn = speakerOn;
    }

    public boolean isRecording() {
        return callInfo.recording;
    }

    public void setRecording(boolean recording) {
        callInfo.recording = recording;
    }

    // --- Inner classes ---

    public static class Group {
        public byte index = 0;
        public byte count = 0;
        /**
         * Option rows in packet order, filled by updateGroups.
         */
        public ArrayList<Option> items;

        public Group() {
            this.items = new ArrayList<>();
        }
    }

    public static class Option {
        public byte kind = 0;
        public byte level = 0;
        public String text = "";
    }

    // --- 初始化标志 ---

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Only this setter changes the flag; neither reset nor init touches it.
     */
    public void setInitialized(boolean init) {
        this.initialized = init;
    }
}
