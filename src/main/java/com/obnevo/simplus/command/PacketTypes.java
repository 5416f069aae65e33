/*
 * The wire layout of every frame on the box's command channel, in one place. A frame is the
 * command id (payload[0], the ids CommandRouter.logSentCmd names) followed by one packet. Each
 * packet lists its fields once, in wire order, in layout(Wire); the same method encodes a command
 * or reply (encode) and decodes one (decode). Integers are 4 bytes in native order (IntCodec),
 * byte[] fields have a fixed width and are NUL-padded, strings are a 4-byte length and UTF-8.
 */
package com.obnevo.simplus.command;

import com.obnevo.simplus.util.IntCodec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PacketTypes {
    public static final int COMMAND_CHANNEL = 2;
    public static final int VOICE_CHANNEL = 3;

    public static final byte DEV_CHECK = 1;
    public static final byte MAKE_CALL = 2;
    public static final byte DTMF = 3;
    public static final byte HANGUP = 4;
    public static final byte ANSWER = 5;
    public static final byte SMS = 6;
    public static final byte VERSION = 18;
    public static final byte LONG_SMS = 23;
    public static final byte MUTE = 112;
    public static final byte IMEI_INFO = 113;
    public static final byte SMS_RECVD = -87;
    public static final byte GET_CURRENT_CALL = -88;
    public static final byte SET_CALL_FORWARD = -44;
    public static final byte ENABLE_TETHERING = -43;
    public static final byte PRESET_SIM_PIN = -45;
    public static final byte GET_PID = -46;
    public static final byte SET_HOTSPOT = -42;
    public static final byte GET_HOTSPOT = -41;
    public static final byte GET_APN = -38;
    public static final byte APN_CONFIG = -112;

    public interface Packet {
        void layout(Wire w);
    }

    /**
     * Writes when built for encoding and reads (from after the id) when built on a payload; each
     * method returns the value read, or the value given when writing.
     */
    public static class Wire {
        private final ByteArrayOutputStream out;
        private final byte[] in;
        private int pos = 1;

        private Wire(byte[] in) {
            this.in = in;
            this.out = in == null ? new ByteArrayOutputStream() : null;
        }

        public byte b(byte v) {
            if (out == null) {
                return in[pos++];
            }
            out.write(v);
            return v;
        }

        public int i(int v) {
            if (out == null) {
                pos += 4;
                return IntCodec.readNativeInt(in, pos - 4);
            }
            out.write(IntCodec.intToNativeBytes(v), 0, 4);
            return v;
        }

        public byte[] bytes(byte[] v, int width) {
            if (out == null) {
                pos += width;
                return Arrays.copyOfRange(in, pos - width, pos);
            }
            out.write(Arrays.copyOf(v == null ? new byte[0] : v, width), 0, width);
            return v;
        }

        public String text(String v) {
            byte[] b = v == null ? new byte[0] : v.getBytes(StandardCharsets.UTF_8);
            return new String(bytes(b, i(b.length)), StandardCharsets.UTF_8);
        }
    }

    public static byte[] encode(byte id, Packet packet) {
        Wire w = new Wire(null);
        w.b(id);
        if (packet != null) {
            packet.layout(w);
        }
        return w.out.toByteArray();
    }

    public static <T extends Packet> T decode(byte[] payload, T packet) {
        packet.layout(new Wire(payload));
        return packet;
    }

    // --- Packets CallState reads ---

    /** DEV_CHECK reply: each channel's state; channel 1 in the low nibble of the masks. */
    public static class ShortConfig implements Packet {
        public byte activeMask, state, code1, code2, signal1, signal2, index, mode, roamingMask;
        public int plmn1, plmn2;

        public void layout(Wire w) {
            activeMask = w.b(activeMask);
            state = w.b(state);
            plmn1 = w.i(plmn1);
            plmn2 = w.i(plmn2);
            code1 = w.b(code1);
            code2 = w.b(code2);
            signal1 = w.b(signal1);
            signal2 = w.b(signal2);
            index = w.b(index);
            mode = w.b(mode);
            roamingMask = w.b(roamingMask);
        }
    }

    /** DEV_CHECK reply from a box that also reports its hotspot and hardware codes. */
    public static class Config extends ShortConfig {
        public byte hotspot, signal, hwMode, hwLevel, hwStatus;

        public void layout(Wire w) {
            super.layout(w);
            hotspot = w.b(hotspot);
            signal = w.b(signal);
            hwMode = w.b(hwMode);
            hwLevel = w.b(hwLevel);
            hwStatus = w.b(hwStatus);
        }
    }

    public static final int CONFIG_LENGTH = encode(DEV_CHECK, new Config()).length;

    /** A call on the box: its uuid, SIM (param) and number. */
    public static class Notice implements Packet {
        public int uuid;
        public byte param;
        public byte[] text;

        public void layout(Wire w) {
            uuid = w.i(uuid);
            param = w.b(param);
            text = w.bytes(text, 32);
        }
    }

    /** ANSWER and HANGUP, both ways; SMS_RECVD from the phone (the report's id). */
    public static class Token implements Packet {
        public int uuid;

        public void layout(Wire w) {
            uuid = w.i(uuid);
        }
    }

    /** VERSION reply: chip id, "model-hardware-build" and each SIM's preset PIN. */
    public static class Profile implements Packet {
        public byte[] mac, version, pin1, pin2;

        public void layout(Wire w) {
            mac = w.bytes(mac, 16);
            version = w.bytes(version, 32);
            pin1 = w.bytes(pin1, 8);
            pin2 = w.bytes(pin2, 8);
        }
    }

    /** MAKE_CALL, both ways: SIM (param) and number. */
    public static class Response implements Packet {
        public byte param;
        public byte[] text;

        public void layout(Wire w) {
            param = w.b(param);
            text = w.bytes(text, 32);
        }
    }

    /** IMEI_INFO reply: a SIM slot's IMEI. */
    public static class Frame implements Packet {
        public byte slot;
        public byte[] name;

        public void layout(Wire w) {
            slot = w.b(slot);
            name = w.bytes(name, 16);
        }
    }

    /** GET_PID reply: the chip id. */
    public static class Block implements Packet {
        public byte[] mac;

        public void layout(Wire w) {
            mac = w.bytes(mac, 16);
        }
    }

    /** Call forwarding of one SIM (channel) and one cfType (groupIndex). */
    public static class Table implements Packet {
        public byte channel, groupIndex, count;
        public Row[] rows;

        public void layout(Wire w) {
            channel = w.b(channel);
            groupIndex = w.b(groupIndex);
            count = w.b(count);
            if (rows == null) {
                rows = new Row[count];
            }
            for (int i = 0; i < count; i++) {
                if (rows[i] == null) {
                    rows[i] = new Row();
                }
                rows[i].layout(w);
            }
        }
    }

    /** kind: service class; level: 0 forwarding on, 3 off; text: the number. */
    public static class Row implements Packet {
        public byte kind, level;
        public byte[] text;

        public void layout(Wire w) {
            kind = w.b(kind);
            level = w.b(level);
            text = w.bytes(text, 32);
        }
    }

    /** ENABLE_TETHERING reply: the hotspot and hardware codes. */
    public static class Status implements Packet {
        public byte hotspot, hwMode, hwLevel, hwStatus, signal;

        public void layout(Wire w) {
            hotspot = w.b(hotspot);
            hwMode = w.b(hwMode);
            hwLevel = w.b(hwLevel);
            hwStatus = w.b(hwStatus);
            signal = w.b(signal);
        }
    }

    // --- Other commands and replies ---

    /** IMEI_INFO, GET_APN, GET_CURRENT_CALL: a SIM; DTMF both ways: the digit's code. */
    public static class Value implements Packet {
        public byte value;

        public void layout(Wire w) {
            value = w.b(value);
        }
    }

    /** MUTE and ENABLE_TETHERING. */
    public static class Toggle implements Packet {
        public byte simId, enable;

        public void layout(Wire w) {
            simId = w.b(simId);
            enable = w.b(enable);
        }
    }

    /** SMS and LONG_SMS (part seq of total). */
    public static class Sms implements Packet {
        public byte simId;
        public int transId, seq, total;
        public String number, content;

        public void layout(Wire w) {
            simId = w.b(simId);
            transId = w.i(transId);
            seq = w.i(seq);
            total = w.i(total);
            number = w.text(number);
            content = w.text(content);
        }
    }

    /** Replies of SMS/LONG_SMS (key: transId), APN_CONFIG and PRESET_SIM_PIN (key: SIM), SET_HOTSPOT. */
    public static class Result implements Packet {
        public int key;
        public byte status;

        public void layout(Wire w) {
            key = w.i(key);
            status = w.b(status);
        }
    }

    /** SMS_RECVD from the box: an SMS the box received (date in seconds). */
    public static class SmsReport implements Packet {
        public byte simId;
        public int date, reportId;
        public String number, content;

        public void layout(Wire w) {
            simId = w.b(simId);
            date = w.i(date);
            reportId = w.i(reportId);
            number = w.text(number);
            content = w.text(content);
        }
    }

    /** GET_CURRENT_CALL from the box: state 0 none, 1 ringing, 2 dialling, 3 talking. */
    public static class CurrentCall implements Packet {
        public byte state;
        public Notice call = new Notice();

        public void layout(Wire w) {
            state = w.b(state);
            call.layout(w);
        }
    }

    /** APN_CONFIG, and the GET_APN reply. */
    public static class Apn implements Packet {
        public byte simId;
        public String apn, name, password;

        public void layout(Wire w) {
            simId = w.b(simId);
            apn = w.text(apn);
            name = w.text(name);
            password = w.text(password);
        }
    }

    public static class Pin implements Packet {
        public byte simId;
        public String pin;

        public void layout(Wire w) {
            simId = w.b(simId);
            pin = w.text(pin);
        }
    }

    /** SET_CALL_FORWARD: option 0 off, 1 on, 2 query; cfType 0..3, 4 all. */
    public static class Forward implements Packet {
        public byte simId, option, cfType, delay;
        public String number;

        public void layout(Wire w) {
            simId = w.b(simId);
            option = w.b(option);
            cfType = w.b(cfType);
            delay = w.b(delay);
            number = w.text(number);
        }
    }

    /** SET_CALL_FORWARD reply: the request's result and the state of one cfType. */
    public static class ForwardResult implements Packet {
        public byte option, status, cause;
        public Table table = new Table();

        public void layout(Wire w) {
            option = w.b(option);
            status = w.b(status);
            cause = w.b(cause);
            table.layout(w);
        }
    }

    /** SET_HOTSPOT, and the GET_HOTSPOT reply: the box's Wi-Fi name and password. */
    public static class Hotspot implements Packet {
        public String ssid, password;

        public void layout(Wire w) {
            ssid = w.text(ssid);
            password = w.text(password);
        }
    }
}
