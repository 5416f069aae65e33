/*
 * Stand-in for the SIM box and for NIOLib's native link to it (libnio): both are a device and
 * cannot be had here. The test tree's ShadowNIOLib hands NIOLib's native methods to this class.
 * The link is up while NIOLib is started (nativeStart) towards this box's IMEI. The box answers
 * every command the app sends from its own state (two SIM slots, firmware, IMEI and chip id,
 * calls, SMS, settings), using the app's own wire layout (PacketTypes), and delivers its replies,
 * calls, SMS and voice frames through NIOLib.n2jPutBytes on its own thread. Tests play the far
 * side with its public methods (ringFrom, remoteAnswer, remoteHangup, deliverSms, refuseSmsTo)
 * and read what reached it (commands, sms, dtmf, acked, muted, voiceFrames).
 */
package com.obnevo.simplus.box;

import com.obnevo.simplus.command.PacketTypes;
import com.obnevo.simplus.nio.NIOLib;
import com.obnevo.simplus.util.AddressCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SimBox {
    public static class Slot {
        public String imei;
        public int carrier;
        public byte signal = 80;
        public boolean present = true;
        public String apn = "cmnet", apnName = "", apnPassword = "", pin = "";
        /** The forwarding number per cfType 0..3, null while off. */
        public final String[] forward = new String[4];

        Slot(String imei, int carrier) {
            this.imei = imei;
            this.carrier = carrier;
        }
    }

    private static SimBox box;

    public String imei = "86451203001234";
    public String chipId = "00000000000000000000000091E73A5C";
    public String name = "SIMPLUS-3A5C";
    public String firmware = "SP20-V2.1-20240315";
    public final Slot[] slots = {new Slot("861234560012340", 46000), new Slot("861234560056780", 46001)};
    public String hotspotName = "SIMPLUS_3A5C", hotspotPassword = "12345678";
    public boolean tethering;
    /** SMS to this number fail. */
    public String refuseSmsTo;

    public final List<Byte> commands = Collections.synchronizedList(new ArrayList<Byte>());
    /** Each SMS part sent, as "number:text". */
    public final List<String> sms = Collections.synchronizedList(new ArrayList<String>());
    public final StringBuffer dtmf = new StringBuffer();
    public final Set<Integer> acked = Collections.synchronizedSet(new HashSet<Integer>());
    public volatile boolean muted;
    public volatile int voiceFrames;

    private boolean started;
    private volatile boolean connected;
    private String target;
    /** As PacketTypes.CurrentCall: 0 none, 1 ringing, 2 dialling, 3 talking. */
    private volatile int call;
    private int uuid;
    private final AtomicInteger ids = new AtomicInteger(100);
    private byte callSim;
    private String callNumber;
    private PacketTypes.SmsReport lastSms;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SIM box");
        t.setDaemon(true);
        return t;
    });

    public static synchronized SimBox box() {
        if (box == null) {
            box = new SimBox();
        }
        return box;
    }

    /** A new box in its first state, its link down. */
    public static synchronized SimBox reset() {
        if (box != null) {
            box.thread.shutdownNow();
        }
        box = new SimBox();
        return box;
    }

    private SimBox() {
        thread.scheduleAtFixedRate(this::voice, 20, 20, TimeUnit.MILLISECONDS);
    }

    // --- The native link (ShadowNIOLib) ---

    public int connectionState() {
        return connected ? 1 : 0;
    }

    public synchronized void start(String addr) {
        started = true;
        target = addr;
        link();
    }

    public synchronized void stop() {
        started = false;
        link();
    }

    /** 1: a box was bonded, which the link looks up (n2jNotify 4, then j2nProbe); 0: unbonded. */
    public synchronized void bondUpdate(int bonded) {
        if (bonded == 0) {
            target = null;
            link();
        } else if (started) {
            post(() -> nio().n2jNotify(4));
        }
    }

    public synchronized void probe(String addr) {
        target = addr;
        link();
    }

    public synchronized void networkChange() {
        link();
    }

    public int put(int cmd, byte[] data) {
        if (!connected) {
            return -1;
        }
        if (cmd == PacketTypes.VOICE_CHANNEL) {
            voiceFrames++;
        } else {
            byte[] p = data.clone();
            post(() -> onCommand(p));
        }
        return data.length;
    }

    private void link() {
        boolean up = started && imei.equals(target);
        if (up == connected) {
            return;
        }
        connected = up;
        call = 0;
        // The link tells the app its state changed (3) and, once up, asks it to fetch the call (5).
        post(() -> {
            nio().n2jNotify(3);
            if (up) {
                nio().n2jNotify(5);
            }
        });
    }

    // --- The far side, for tests ---

    /** A call comes in on SIM 1. */
    public void ringFrom(String number) {
        post(() -> {
            if (connected && call == 0) {
                call = 1;
                uuid = ids.incrementAndGet();
                callSim = 1;
                callNumber = number;
                reply(PacketTypes.GET_CURRENT_CALL, currentCall());
            }
        });
    }

    public void remoteAnswer() {
        post(() -> {
            if (call == 2) {
                call = 3;
                reply(PacketTypes.ANSWER, token());
            }
        });
    }

    public void remoteHangup() {
        post(() -> hangup());
    }

    /** An SMS reaches SIM 1; returns its report id. */
    public int deliverSms(String from, String text) {
        PacketTypes.SmsReport report = new PacketTypes.SmsReport();
        report.simId = 1;
        report.date = (int) (System.currentTimeMillis() / 1000);
        report.number = from;
        report.content = text;
        report.reportId = ids.incrementAndGet();
        post(() -> {
            lastSms = report;
            reply(PacketTypes.SMS_RECVD, report);
        });
        return report.reportId;
    }

    /** Sends the last SMS report again, as a box does when its ack is lost. */
    public void repeatSms() {
        post(() -> reply(PacketTypes.SMS_RECVD, lastSms));
    }

    /** The BLE advert's manufacturer data, in the layout AddressCodec reads. */
    public byte[] advert() {
        byte[] a = new byte[14];
        a[0] = 0x01;
        System.arraycopy(tbcd(imei), 0, a, 1, 7);
        System.arraycopy(tbcd(chipId.substring(24)), 0, a, 9, 4);
        for (int i = 0; i < 13; i++) {
            a[13] += a[i];
        }
        return a;
    }

    /** The getdevinfo reply over the box's hotspot: sn and id, Base64 of TBCD after a format byte. */
    public String devInfo() {
        byte[] sn = new byte[8];
        byte[] id = new byte[17];
        sn[0] = id[0] = 0x01;
        System.arraycopy(tbcd(imei), 0, sn, 1, 7);
        System.arraycopy(tbcd(chipId), 0, id, 1, 16);
        return "{\"sn\":\"" + Base64.getEncoder().encodeToString(sn) + "\",\"id\":\""
                + Base64.getEncoder().encodeToString(id) + "\"}";
    }

    // --- The box ---

    private void onCommand(byte[] p) {
        commands.add(p[0]);
        switch (p[0]) {
            case PacketTypes.DEV_CHECK:
                reply(PacketTypes.DEV_CHECK, status());
                break;
            case PacketTypes.IMEI_INFO: {
                PacketTypes.Frame frame = new PacketTypes.Frame();
                frame.slot = PacketTypes.decode(p, new PacketTypes.Value()).value;
                frame.name = slots[frame.slot - 1].imei.getBytes();
                reply(PacketTypes.IMEI_INFO, frame);
                break;
            }
            case PacketTypes.VERSION: {
                PacketTypes.Profile profile = new PacketTypes.Profile();
                profile.mac = hex(chipId);
                profile.version = firmware.getBytes();
                profile.pin1 = slots[0].pin.getBytes();
                profile.pin2 = slots[1].pin.getBytes();
                reply(PacketTypes.VERSION, profile);
                break;
            }
            case PacketTypes.GET_PID: {
                PacketTypes.Block block = new PacketTypes.Block();
                block.mac = hex(chipId);
                reply(PacketTypes.GET_PID, block);
                break;
            }
            case PacketTypes.MAKE_CALL: {
                PacketTypes.Response dial = PacketTypes.decode(p, new PacketTypes.Response());
                if (call == 0) {
                    call = 2;
                    uuid = ids.incrementAndGet();
                    callSim = dial.param;
                    callNumber = new String(dial.text).trim();
                    reply(PacketTypes.MAKE_CALL, dial);
                    reply(PacketTypes.GET_CURRENT_CALL, currentCall());
                }
                break;
            }
            case PacketTypes.ANSWER:
                if (call == 1) {
                    call = 3;
                    reply(PacketTypes.ANSWER, token());
                }
                break;
            case PacketTypes.HANGUP:
                hangup();
                break;
            case PacketTypes.GET_CURRENT_CALL:
                reply(PacketTypes.GET_CURRENT_CALL, currentCall());
                break;
            case PacketTypes.DTMF: {
                PacketTypes.Value digit = PacketTypes.decode(p, new PacketTypes.Value());
                dtmf.append("0123456789*#".charAt(digit.value));
                reply(PacketTypes.DTMF, digit);
                break;
            }
            case PacketTypes.MUTE:
                muted = PacketTypes.decode(p, new PacketTypes.Toggle()).enable != 0;
                break;
            case PacketTypes.SMS:
            case PacketTypes.LONG_SMS: {
                PacketTypes.Sms part = PacketTypes.decode(p, new PacketTypes.Sms());
                sms.add(part.number + ":" + part.content);
                PacketTypes.Result result = new PacketTypes.Result();
                result.key = part.transId;
                result.status = (byte) (part.number.equals(refuseSmsTo) ? 1 : 0);
                reply(p[0], result);
                break;
            }
            case PacketTypes.SMS_RECVD:
                acked.add(PacketTypes.decode(p, new PacketTypes.Token()).uuid);
                break;
            case PacketTypes.GET_APN: {
                PacketTypes.Apn apn = new PacketTypes.Apn();
                apn.simId = PacketTypes.decode(p, new PacketTypes.Value()).value;
                Slot slot = slots[apn.simId - 1];
                apn.apn = slot.apn;
                apn.name = slot.apnName;
                apn.password = slot.apnPassword;
                reply(PacketTypes.GET_APN, apn);
                break;
            }
            case PacketTypes.APN_CONFIG: {
                PacketTypes.Apn apn = PacketTypes.decode(p, new PacketTypes.Apn());
                Slot slot = slots[apn.simId - 1];
                if (!apn.apn.isEmpty()) {
                    slot.apn = apn.apn;
                    slot.apnName = apn.name;
                    slot.apnPassword = apn.password;
                }
                reply(PacketTypes.APN_CONFIG, result(apn.simId, apn.apn.isEmpty()));
                break;
            }
            case PacketTypes.PRESET_SIM_PIN: {
                PacketTypes.Pin pin = PacketTypes.decode(p, new PacketTypes.Pin());
                slots[pin.simId - 1].pin = pin.pin;
                reply(PacketTypes.PRESET_SIM_PIN, result(pin.simId, false));
                break;
            }
            case PacketTypes.SET_CALL_FORWARD:
                forward(PacketTypes.decode(p, new PacketTypes.Forward()));
                break;
            case PacketTypes.ENABLE_TETHERING: {
                tethering = PacketTypes.decode(p, new PacketTypes.Toggle()).enable != 0;
                PacketTypes.Config config = status();
                PacketTypes.Status codes = new PacketTypes.Status();
                codes.hotspot = config.hotspot;
                codes.hwMode = config.hwMode;
                codes.hwLevel = config.hwLevel;
                codes.hwStatus = config.hwStatus;
                codes.signal = config.signal;
                reply(PacketTypes.ENABLE_TETHERING, codes);
                reply(PacketTypes.DEV_CHECK, config);
                break;
            }
            case PacketTypes.GET_HOTSPOT: {
                PacketTypes.Hotspot hotspot = new PacketTypes.Hotspot();
                hotspot.ssid = hotspotName;
                hotspot.password = hotspotPassword;
                reply(PacketTypes.GET_HOTSPOT, hotspot);
                break;
            }
            case PacketTypes.SET_HOTSPOT: {
                // WPA2 needs a password of at least 8 characters.
                PacketTypes.Hotspot hotspot = PacketTypes.decode(p, new PacketTypes.Hotspot());
                boolean refused = hotspot.ssid.isEmpty() || hotspot.password.length() < 8;
                if (!refused) {
                    hotspotName = hotspot.ssid;
                    hotspotPassword = hotspot.password;
                }
                reply(PacketTypes.SET_HOTSPOT, result(0, refused));
                break;
            }
        }
    }

    private void forward(PacketTypes.Forward request) {
        Slot slot = slots[request.simId - 1];
        if (request.option == 2) {
            for (byte cfType = 0; cfType < 4; cfType++) {
                replyForward(request, cfType, slot.forward[cfType]);
            }
            return;
        }
        if (request.cfType == 4) {
            Arrays.fill(slot.forward, null);
        } else {
            slot.forward[request.cfType] = request.option == 1 ? request.number : null;
        }
        replyForward(request, request.cfType, request.cfType == 4 ? null : slot.forward[request.cfType]);
    }

    private void replyForward(PacketTypes.Forward request, byte cfType, String number) {
        PacketTypes.ForwardResult result = new PacketTypes.ForwardResult();
        result.option = request.option;
        result.table.channel = request.simId;
        result.table.groupIndex = cfType;
        result.table.count = 1;
        PacketTypes.Row row = new PacketTypes.Row();
        row.kind = 1;
        row.level = (byte) (number == null ? 3 : 0);
        row.text = number == null ? null : number.getBytes();
        result.table.rows = new PacketTypes.Row[]{row};
        reply(PacketTypes.SET_CALL_FORWARD, result);
    }

    private void hangup() {
        if (call != 0) {
            call = 0;
            reply(PacketTypes.HANGUP, token());
        }
    }

    /** While a call is on, 20 ms voice frames (AMR 12.2 silence) go to the phone. */
    private void voice() {
        if (connected && call == 3) {
            // The link starts the phone's audio once it carries voice (n2jNotify 6).
            if (nio().n2jIsAudioUnitWorking() == 0) {
                nio().n2jNotify(6);
            }
            byte[] frame = new byte[32];
            frame[0] = 0x3C;
            nio().n2jPutBytes(PacketTypes.VOICE_CHANNEL, frame);
        }
    }

    private PacketTypes.Config status() {
        PacketTypes.Config config = new PacketTypes.Config();
        config.activeMask = (byte) ((slots[0].present ? 0x01 : 0) | (slots[1].present ? 0x10 : 0));
        config.plmn1 = plmn(slots[0].carrier);
        config.plmn2 = plmn(slots[1].carrier);
        config.code1 = (byte) (slots[0].present ? 3 : 0);
        config.code2 = (byte) (slots[1].present ? 3 : 0);
        config.signal1 = slots[0].signal;
        config.signal2 = slots[1].signal;
        config.index = 1;
        config.hotspot = (byte) (tethering ? 1 : 0);
        config.signal = (byte) (tethering ? 1 : 0);
        config.hwMode = 0x01;
        config.hwLevel = 1;
        return config;
    }

    private PacketTypes.CurrentCall currentCall() {
        PacketTypes.CurrentCall current = new PacketTypes.CurrentCall();
        current.state = (byte) call;
        current.call.uuid = uuid;
        current.call.param = callSim;
        current.call.text = callNumber == null ? null : callNumber.getBytes();
        return current;
    }

    private PacketTypes.Token token() {
        PacketTypes.Token token = new PacketTypes.Token();
        token.uuid = uuid;
        return token;
    }

    private PacketTypes.Result result(int key, boolean refused) {
        PacketTypes.Result result = new PacketTypes.Result();
        result.key = key;
        result.status = (byte) (refused ? 1 : 0);
        return result;
    }

    private void reply(byte id, PacketTypes.Packet packet) {
        if (connected) {
            nio().n2jPutBytes(PacketTypes.COMMAND_CHANNEL, PacketTypes.encode(id, packet));
        }
    }

    private void post(Runnable task) {
        thread.execute(task);
    }

    private static NIOLib nio() {
        return NIOLib.get();
    }

    /** A carrier code (MCC then a 2- or 3-digit MNC) as the PLMN AddressCodec.decode reads. */
    private static int plmn(int carrier) {
        String d = String.valueOf(carrier);
        int mnc3 = d.length() == 6 ? d.charAt(5) - '0' : 0xF;
        return (d.charAt(1) - '0') << 20 | (d.charAt(0) - '0') << 16 | mnc3 << 12 | (d.charAt(2) - '0') << 8
                | (d.charAt(4) - '0') << 4 | (d.charAt(3) - '0');
    }

    private static byte[] hex(String digits) {
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Two digits a byte, the first in the low nibble. */
    private static byte[] tbcd(String digits) {
        byte[] b = hex(digits);
        AddressCodec.getInstance().decode(b);
        return b;
    }
}
