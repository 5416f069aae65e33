package com.obnevo.simplus.nio;

import com.obnevo.simplus.box.SimBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * NIOLib's natives answered in Java (robolectric.properties registers it for every run): the link
 * and the box are the stand-in stubs/com/obnevo/simplus/box/SimBox. The natives not listed here
 * do nothing; AecmProcess passes the microphone through.
 */
@Implements(NIOLib.class)
public class ShadowNIOLib {

    @Implementation
    protected int j2nGetConnectionState() {
        return SimBox.box().connectionState();
    }

    @Implementation
    protected int j2nPutBytes(int cmd, byte[] data, int length) {
        return SimBox.box().put(cmd, data);
    }

    @Implementation
    protected void j2nBondUpdate(int bonded) {
        SimBox.box().bondUpdate(bonded);
    }

    @Implementation
    protected void j2nNetworkChange() {
        SimBox.box().networkChange();
    }

    @Implementation
    protected void nativeStart(int type, String addr) {
        SimBox.box().start(addr);
    }

    @Implementation
    protected void nativeStop() {
        SimBox.box().stop();
    }

    @Implementation
    protected void j2nProbe(String dev) {
        SimBox.box().probe(dev);
    }

    @Implementation
    protected int AecmProcess(short[] near, short[] out, int len, short msInSndCard, short msInEchoCancellation) {
        System.arraycopy(near, 0, out, 0, len);
        return 0;
    }
}
