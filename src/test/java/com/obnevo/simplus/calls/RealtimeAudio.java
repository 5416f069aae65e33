package com.obnevo.simplus.calls;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone's audio hardware at its real pace: a phone's AudioRecord.read and AudioTrack.write
 * block for the 10 ms block they carry, which paces the app's uplink and playout threads.
 * Robolectric's return at once; with this shadow (@Config) and install() they take the block's time.
 */
@Implements(AudioTrack.class)
public class RealtimeAudio extends ShadowAudioTrack {

    public static void install() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return block(sizeInShorts);
            }
        });
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        return block(sizeInShorts);
    }

    private static int block(int samples) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            return 0;
        }
        return samples;
    }
}
