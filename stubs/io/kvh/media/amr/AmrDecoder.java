/*
 * Stand-in for the io.kvh AMR decoder (a native library, not served by any registry). Here the
 * box stand-in's voice frames carry no speech: each frame decodes to 20 ms of silence.
 */
package io.kvh.media.amr;

import java.util.Arrays;

public class AmrDecoder {
    private static long nextHandle = 1;

    public static synchronized long init() {
        return nextHandle++;
    }

    public static void decode(long handle, byte[] frame, short[] out) {
        Arrays.fill(out, (short) 0);
    }

    public static void exit(long handle) {
    }
}
