/*
 * One 10 ms sample block: 80 samples at 8000 Hz, 160 at 16000.
 */
package com.obnevo.simplus.services.audio;

class AudioFrame {
    short[] samples = null;

    AudioFrame(int sampleRate) {
        this.samples = new short[sampleRate / 100];
    }
}
