package com.obnevo.simplus.util;

import java.util.Arrays;

/**
 * The box's identity fields travel as TBCD: two digits a byte, the first digit in the low nibble
 * (the IMEI as 7 bytes, the chip id as hex). Its BLE advert (manufacturer data, 14 bytes): a
 * format byte 0x01, the IMEI (bytes 1-7), a reserved byte, the chip id's last 4 bytes (9-12) and
 * the sum of bytes 0-12 (13). A carrier code travels as the 3-byte PLMN of 3GPP TS 24.008.
 */
public class AddressCodec {
    private static final AddressCodec instance = new AddressCodec();

    public static AddressCodec getInstance() {
        return instance;
    }

    public boolean isValidAdvert(byte[] data) {
        int sum = 0;
        for (int i = 0; i < 13; i++) {
            sum += data[i];
        }
        return data[0] == 0x01 && (byte) sum == data[13];
    }

    /**
     * Swaps the nibbles of every byte in place, turning TBCD into plain BCD/hex and back.
     */
    public void decode(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (((data[i] & 0x0F) << 4) | ((data[i] >> 4) & 0x0F));
        }
    }

    /**
     * The PLMN packed in the low 3 bytes (MCC2 MCC1, MNC3 MCC3, MNC2 MNC1; MNC3 0xF for a
     * two-digit MNC) as the carrier code MCC followed by MNC, e.g. 46000.
     */
    public int decode(int plmn) {
        int mcc = (plmn >> 16 & 0xF) * 100 + (plmn >> 20 & 0xF) * 10 + (plmn >> 8 & 0xF);
        int mnc3 = plmn >> 12 & 0xF;
        int mnc = (plmn & 0xF) * 10 + (plmn >> 4 & 0xF);
        return mnc3 == 0xF ? mcc * 100 + mnc : mcc * 1000 + mnc * 10 + mnc3;
    }

    public String bytesToString(int len, byte[] data, int off) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    public String decodeField(int len, byte[] data, int off) {
        byte[] field = Arrays.copyOfRange(data, off, off + len);
        decode(field);
        return bytesToString(len, field, 0);
    }
}
