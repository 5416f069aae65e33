/*
 * Starts and stops voice-call audio by coordinating the downlink player, the uplink recorder and
 * the native NIOLib layer. A call goes openVoice, then startAudio, then closeVoice. startAudio
 * does nothing until openVoice has run, and nothing again while audio is already running. The two
 * static flags carry that state. When the hotspot is on, the controller also switches native audio
 * on and off and uses 16000 Hz instead of 8000.
 */
package com.obnevo.simplus.services.audio;

import android.content.Context;
import android.media.AudioManager;

import com.obnevo.simplus.nio.NIOLib;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

public class AudioController {
    private static AudioController instance = null;
    /**
     * Creates the single instance on first use and returns the same one afterwards.
     */
    public static AudioController getInstance() {
        if (null == instance) {
            instance = new AudioController();
        }
        return instance;
    }
    private final String TAG = "AudioCustomManager";

    private static boolean callActive = false;  // audio streams are running
    private static boolean voiceOpen = false;  // voice was opened and audio may be started
    private AudioDownlink mAudioDL = new AudioDownlink();
    private AudioUplink mAudioUL = new AudioUplink();

    public void openVoice(){
        LogUtils.logWarning(TAG,"openVoice");
        // start audio
        if (CallState.getInstance().isHotspotOn()) {
            // closeVoice switches native audio off again with 0, but only when it also finds the
            // hotspot on.
            NIOLib.get().j2nStartAudio(1);
        }
        voiceOpen = true;
    }
    public void startAudio() {
        // Returns early unless voice is open and streams are not yet running, so repeated calls
        // cannot create a second player or recorder.
        if (!voiceOpen || callActive)
            return;
        // request audio focus
        AudioManager audio = (AudioManager) PhoneUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
        // ret stays 0 when no AudioManager is available, which is not AUDIOFOCUS_REQUEST_GRANTED,
        // so startAudio gives up. Since callActive stays false, a later call can try again.
        int ret = 0;
        if (audio != null) {
            ret = audio.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
        if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // request not granted, return
            return;
        }

        // AudioDownlink.prepare picks its track rate by the same hotspot test.
        int sampleRate = 8000;
        if (CallState.getInstance().isHotspotOn())
            sampleRate = 16000;

        // The NIOLib instance is created before the streams are prepared and is freed in
        // closeVoice.
        NIOLib.get().CreateAecmInstance(sampleRate);
        mAudioDL.prepare();
        mAudioUL.prepare();

        // The unit state is set before the playout thread and recorder start, and cleared in
        // closeVoice after both are released.
        NIOLib.setAudioUnitState(true);
        mAudioDL.startPlayoutThread();
        mAudioUL.startRecording();

        callActive = true;
    }

    public void closeVoice(){
        LogUtils.logWarning(TAG,"closeVoice");
        // Stream teardown runs only if startAudio completed; native audio is switched off whenever
        // openVoice ran. voiceOpen is cleared either way, so the next call must begin with
        // openVoice again.
        if (callActive) {
            mAudioDL.release();
            mAudioUL.release();

            NIOLib.get().FreeAecmInstance();
            NIOLib.setAudioUnitState(false);
            callActive = false;
            AudioManager audio = (AudioManager) PhoneUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                audio.abandonAudioFocus(focusListener);
            }
        }
        if (voiceOpen && CallState.getInstance().isHotspotOn()) {
            NIOLib.get().j2nStartAudio(0);
        }
        voiceOpen = false;
    }

    private void openSpeaker(){
        LogUtils.logWarning(TAG,"openSpeaker");
        AudioManager audio = (AudioManager)PhoneUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            audio.setSpeakerphoneOn(true);
        }
    }

    private void closeSpeaker(){
        LogUtils.logWarning(TAG,"closeSpeaker");
        AudioManager audio = (AudioManager)PhoneUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            audio.setSpeakerphoneOn(false);
        }
    }
    public void setSpeaker(boolean isSpeaker) {
        if (isSpeaker)
            openSpeaker();
        else
            closeSpeaker();
    }

    public void setMicEnabled(boolean enabled) {
        mAudioUL.setMicEnabled(enabled);
    }

    public void feedDownlink(byte[] data) {
        mAudioDL.decodeAndQueue(data);
    }
    /**
     * Only logs focus changes; no focus event stops or restarts the streams.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {
            if (i == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                LogUtils.logWarning(TAG, "pause audio");
            } else if (i == AudioManager.AUDIOFOCUS_GAIN) {
                LogUtils.logWarning(TAG, "resume audio");
            } else if (i == AudioManager.AUDIOFOCUS_LOSS) {
                AudioManager audio = (AudioManager) PhoneUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
                LogUtils.logWarning(TAG, "should stop audio");

            }
        }
    };
}
