/*
 * Plays received call audio through an AudioTrack, fed 10 ms at a time by a dedicated playout
 * thread. In hotspot mode each block is pulled from NIOLib. Otherwise decodeAndQueue decodes
 * encoded frames with AmrDecoder into 10 ms AudioFrames on a bounded queue, which the thread
 * drains, playing silence when it is empty. Every block written is also handed to
 * NIOLib.BufferFarend. Callers go prepare, startPlayoutThread, then release; trackLock guards the
 * track, and queueLock guards the frame list and the decoder's use and release.
 */
package com.obnevo.simplus.services.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.obnevo.simplus.nio.NIOLib;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.util.log.LogUtils;

import io.kvh.media.amr.AmrDecoder;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class AudioDownlink {
    private AudioTrack track = null;
    /**
     * Sized for 10 ms at 16000 Hz; at 8000 Hz only the first 80 entries are filled and written.
     */
    private short[] frame = new short[160];
    private final ReentrantLock trackLock = new ReentrantLock();
    private final ReentrantLock queueLock = new ReentrantLock();
    /**
     * Thread priority is per thread, so this flag tells each new playout thread to raise its own
     * priority once in writeNextFrame.
     */
    private boolean priorityUnset = true;
    /**
     * Set by startPlayout and cleared by stopPlayout; it is the playout thread's loop condition.
     */
    private boolean playing = false;
    private boolean started = false;
    private int sampleRate = 8000;
    private ArrayList<AudioFrame> frames = new ArrayList<AudioFrame>();
    private boolean nativeMode = false;
    /**
     * Static, so the decoder and its buffer are shared by every AudioDownlink until release frees
     * them.
     */
    private static long decoderHandle;
    private static short[] decodeBuffer;

    void prepare() {
        // init track
        if (CallState.getInstance().isHotspotOn()) {
            initTrack(16000);
        } else {
            initTrack(8000);
        }
        // started becomes true even when initTrack fails; startPlayout then finds no track, and no
        // thread is started.
        started = true;
    }

    public void startPlayoutThread() {
        // start playout if previous is stopped, and play was not started success last time
        if (started && !playing) {
            // If play() fails, no thread starts and playing stays false, so a later call retries.
            if (startPlayout() == 0) {
                new PlayoutThread().start();
            }
        }
    }

    void release() {
        // stopPlayout clears playing first, so the playout thread leaves its loop after its
        // current frame.
        stopPlayout();
        started = false;

        queueLock.lock();
        if (frames != null)
            frames.clear();

        // initTrack creates the decoder and buffer again on the next non-hotspot prepare.
        if (decoderHandle != 0) {
            AmrDecoder.exit(decoderHandle);
            decoderHandle = 0;
        }
        if (decodeBuffer != null) {
            decodeBuffer = null;
        }
        queueLock.unlock();
    }

    private int initTrack(int playSampleRate) {
        trackLock.lock();
        sampleRate = playSampleRate;
        int minPlayBufSize = AudioTrack.getMinBufferSize(playSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Small minimums are doubled: a minimum of 4000 bytes becomes 8000, while 7000 stays as
        // is.
        if (minPlayBufSize < 6000) {
            minPlayBufSize *= 2;
        }
        LogUtils.logWarning("AudioDownlinkTask", "----------start downlink init player! minBufferSize:" + minPlayBufSize);
        // Any earlier track is released before a new one is built, so only one track exists at a
        // time.
        if (track != null) {
            track.release();
            track = null;
        }
        try {
            // API 23 and later use the Builder with voice-communication attributes; older versions
            // use the stream-type constructor on STREAM_VOICE_CALL.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(playSampleRate)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(minPlayBufSize)
                        .build();
            else
                track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                        playSampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minPlayBufSize, AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            e.printStackTrace();
            trackLock.unlock();
            return -1;
        }
        // check state
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            // fail to initialize
            LogUtils.logWithCaller("AudioDownlinkTask", "play not initialized");
            trackLock.unlock();
            return -1;
        }
        LogUtils.logWithCaller("AudioDownlinkTask", "play sample rate set to " + playSampleRate);
        // pre allocate buffer for decoder
        if (!CallState.getInstance().isHotspotOn()) {
            // decodeBuffer holds 20 ms: 8000 * 20 / 1000 = 160 samples, which decodeAndQueue
            // splits into two 10 ms frames.
            if (decoderHandle == 0) {
                decoderHandle = AmrDecoder.init();
            }
            if (decodeBuffer == null) {
                // 20ms of data
                decodeBuffer = new short[(sampleRate * 20 / 1000)];
            }
            nativeMode = false;
        } else {
            // No decoder is set up in hotspot mode, and decodeAndQueue skips decoding while
            // decoderHandle is 0.
            nativeMode = true;
        }
        trackLock.unlock();
        return 0;
    }

    private int startPlayout() {
        LogUtils.logWarning("AudioDownlinkTask", "start playout");
        trackLock.lock();
        // After stopPlayout the track is null, so prepare must run again before playback can
        // restart.
        if (track == null) {
            trackLock.unlock();
            LogUtils.logWarning("AudioDownlinkTask", "------------------can not start not init");
            return -1;
        }
        try {
            track.play();
        } catch (Exception e) {
            e.printStackTrace();
            trackLock.unlock();

            return -1;
        }
        trackLock.unlock();


        playing = true;
        LogUtils.logWarning("AudioDownlinkTask", "------------------start playout success");
        return 0;
    }

    private int stopPlayout() {
        LogUtils.logWarning("AudioDownlinkTask", "------------------audiotrack play stop");
        // Cleared before taking the lock, so the playout thread stops looping even while this call
        // waits for the frame being written.
        playing = false;
        trackLock.lock();
        if (track == null) {
            trackLock.unlock();
            LogUtils.logWarning("AudioDownlinkTask", "------------------audiotrack play already stop");
            return 0;
        }
        try {
            // stop() and flush() run only while the track is playing. The finally block resets
            // priorityUnset and unlocks on every path, including the early return.
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    track.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return -1;
                }
                track.flush();
            }
            track.release();
            track = null;
        } finally {
            // the next playout thread raises its priority again
            priorityUnset = true;
            trackLock.unlock();
        }
        return 0;
    }

    private class PlayoutThread extends Thread {
        @Override
        public void run() {
            // Writes blocks back to back; the blocking track.write is what paces the loop.
            while (playing) {
                writeNextFrame();
            }
            LogUtils.logWarning("AudioDownlinkTask", "------------------audiotrack play thread exit");
        }
    }

    private int writeNextFrame() {
        int ret = 0;
        trackLock.lock();
        try {
            if (track == null) {
                // -2 means no track. The playout loop ignores the value and keeps calling while
                // playing is true.
                ret = -2;
            } else {
                if (priorityUnset) {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    priorityUnset = false;
                }
                if (nativeMode) {
                    // Hotspot mode asks NIOLib to fill frame with the next 10 ms.
                    NIOLib.get().j2nNeedMore10MsData(frame);
                } else {
                    queueLock.lock();
                    // Takes the oldest decoded block, or 10 ms of silence when none is queued, so
                    // a block is written on every pass.
                    if (frames.size() > 0) {
                        System.arraycopy(frames.get(0).samples, 0, frame, 0, sampleRate / 100);
                        frames.remove(0);
                    } else {
                        for (int i = 0; i < (sampleRate / 100); i++) {
                            frame[i] = 0;
                        }
                    }
                    queueLock.unlock();
                }
                track.write(frame, 0, (sampleRate / 100));
                // The same samples just played are also passed to BufferFarend, with the count
                // cast to short (80 or 160).
                NIOLib.get().BufferFarend(frame, 0, (short)(sampleRate / 100));
            }
        } finally {
            trackLock.unlock();
        }
        return ret;
    }

    /**
     * Splits a payload into fixed-size encoded frames and decodes each into 20 ms of samples,
     * queued as two 10 ms AudioFrames. Nothing is queued while decoderHandle is 0.
     */
    void decodeAndQueue(byte[] encodedFrame) {
        int frameCount = 0;
        int frameSize = 12;
        // The first size that divides the length wins, in the order 32, 27, 14, 13. A 416-byte
        // payload is 13 × 32, so it is treated as thirteen 32-byte frames. A length matching none,
        // such as 15, gives frameCount 0 and is dropped, and an empty array also yields no frames.
        if (encodedFrame.length % 32 == 0) {
            frameSize = 32;
            frameCount = encodedFrame.length / 32;
        } else if (encodedFrame.length % 27 == 0) {
            frameSize = 27;
            frameCount = encodedFrame.length / 27;
        } else if (encodedFrame.length % 14 == 0) {
            frameSize = 14;
            frameCount = encodedFrame.length / 14;
        } else if (encodedFrame.length % 13 == 0) {
            frameSize = 13;
            frameCount = encodedFrame.length / 13;
        }
        if (frameCount > 0) {
            byte[] singleFrame = new byte[frameSize];
            for (int i = 0; i < frameCount; i++) {
                // Held over each frame's decode so release cannot free the decoder mid-decode.
                queueLock.lock();
                try {
                    System.arraycopy(encodedFrame, i * frameSize, singleFrame, 0, frameSize);
                    if (decoderHandle != 0) {
                        AmrDecoder.decode(decoderHandle, singleFrame, decodeBuffer);

                        // limit the cached frames
                        queueLock.lock();
                        // Caps the backlog: above 20 frames, the two oldest are dropped before two
                        // are added, so the queue peaks at 22 frames, 220 ms of audio.
                        if (frames.size() > 20) {
                            frames.remove(1);
                            frames.remove(0);
                        }
                        queueLock.unlock();

                        // The first half of the 20 ms buffer becomes one frame, and the second
                        // half, starting at sampleRate / 100, another; at 8000 Hz that is samples
                        // 0–79 and 80–159.
                        AudioFrame f = new AudioFrame(sampleRate);
                        System.arraycopy(decodeBuffer, 0, f.samples, 0, sampleRate / 100);
                        queueLock.lock();
                        frames.add(f);
                        queueLock.unlock();

                        f = new AudioFrame(sampleRate);
                        System.arraycopy(decodeBuffer, sampleRate / 100, f.samples, 0, sampleRate / 100);
                        queueLock.lock();
                        frames.add(f);
                        queueLock.unlock();
                    }
                } catch (Exception e) {
                    // A failure in one frame abandons the rest of this payload; frames already
                    // queued stay.
                    e.printStackTrace();
                    break;
                } finally {
                    queueLock.unlock();
                }
            }
        }
    }

}
