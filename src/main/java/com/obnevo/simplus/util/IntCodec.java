package com.obnevo.simplus.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class IntCodec {

    public static int readNativeInt(byte[] bytes, int offset) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.nativeOrder());
        return buf.getInt(offset);
    }

    public static byte[] intToNativeBytes(int value) {
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.nativeOrder());
        buf.putInt(value);
        return buf.array();
    }

    public static void writeNativeInt(int value, byte[] bytes, int offset) {
        byte[] tmpBytes = intToNativeBytes(value);
        System.arraycopy(tmpBytes, 0, bytes, offset, tmpBytes.length);
    }

    /**
     * Convert a {@code short[]} array to the equivalent {@literal byte[]} one.
     * @param shorts Array of sample input.
     * @return Array of little-endian encoded bytes that represent
     * each int16_t sample in the input.
     */
    public static byte[] shortsToBytes(short[] shorts) {
        int numShortBytes = shorts.length;
        numShortBytes *= 2;
        byte[] bytes = new byte[numShortBytes];
        for (int i = 0; i < shorts.length; ++i) {
            bytes[2 * i] = (byte) (shorts[i] & 0xff);
            bytes[2 * i + 1] = (byte) (shorts[i] >> 8);
        }
        return bytes;
    }

}
