/*
 * Records call audio from the microphone, the mirror of AudioDownlink: an AudioRecord at the
 * controller's rate (16000 Hz with the hotspot on, else 8000) read 10 ms at a time by a dedicated
 * thread, each block run through NIOLib's echo canceller and sent to the box on the voice channel.
 * While the microphone is muted blocks are still read but not sent. Callers go prepare,
 * startRecording, then release.
 */
package com.obnevo.simplus.services.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obnevo.simplus.command.CommandRouter;
import com.obnevo.simplus.command.PacketTypes;
import com.obnevo.simplus.nio.NIOLib;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.util.IntCodec;
import com.obnevo.simplus.util.log.LogUtils;

public class AudioUplink {
    private AudioRecord record = null;
    private int sampleRate = 8000;
    private volatile boolean recording = false;
    private volatile boolean micEnabled = true;

    void prepare() {
        sampleRate = CallState.getInstance().isHotspotOn() ? 16000 : 8000;
        int minRecBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minRecBufSize);
        } catch (Exception e) {
            LogUtils.logException(e);
            record = null;
        }
    }

    void startRecording() {
        if (record == null || record.getState() != AudioRecord.STATE_INITIALIZED) {
            LogUtils.logWarning("AudioUplinkTask", "record not initialized");
            return;
        }
        record.startRecording();
        recording = true;
        final AudioRecord source = record;
        new Thread("Audio uplink") {
            @Override
            public void run() {
                AudioFrame near = new AudioFrame(sampleRate);
                AudioFrame out = new AudioFrame(sampleRate);
                while (recording) {
                    if (source.read(near.samples, 0, near.samples.length) != near.samples.length) {
                        continue;
                    }
                    NIOLib.get().AecmProcess(near.samples, out.samples, out.samples.length, (short) 0,
                            (short) (sampleRate / 100));
                    if (micEnabled) {
                        byte[] data = IntCodec.shortsToBytes(out.samples);
                        CommandRouter.sendToNio(data, PacketTypes.VOICE_CHANNEL, data.length);
                    }
                }
                source.stop();
                source.release();
            }
        }.start();
    }

    void release() {
        // A running recording thread stops and releases the recorder after its current block.
        if (recording) {
            recording = false;
        } else if (record != null) {
            record.release();
        }
        record = null;
    }

    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
    }
}
