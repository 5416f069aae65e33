/*
 * Plays the incoming-call ringtone on a background thread and drives the vibrator, each gated by a
 * SettingsManager switch. startRinging starts a pattern vibration and, unless ringing is muted or
 * a ring thread already exists, spawns a thread that picks the ringtone and blocks in
 * playRingtone. That loop polls the ringing flag every 50 ms and stops when stopRinging clears it
 * or about 60 seconds of playback pass. stopRinging also cancels vibration on the single Vibrator
 * taken from the app context when the singleton is built. playTexttone takes the same path for the
 * saved text tone, played once when a message arrives.
 */
package com.obnevo.simplus.services;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.util.PhoneUtils;

/**
 * 来电铃声播放与振动控制。
 */
public class Ringer {
    private static Ringer instance;
    private volatile boolean ringing = false;
    private Thread ringThread = null;
    /**
     * In the vibrator waveform the entries alternate wait and vibrate: wait 700 ms, buzz 300 ms,
     * wait 700 ms, buzz 300 ms, about 2 s in all; repeat index -1 plays it once.
     */
    long[] vibratePattern = { 700, 300, 700, 300 };
    private Vibrator vibrator = (Vibrator) PhoneUtils.getContext().getSystemService(Context.VIBRATOR_SERVICE);

    public static synchronized Ringer getInstance() {
        if (instance == null)
            instance = new Ringer();
        return instance;
    }

    private Uri getRingtoneUri(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(PhoneUtils.getContext(), type);
    }

    /**
     * 开始播放振铃
     */
    public void startRinging() {
        startRinging(false);
    }

    /**
     * 播放一次短信提示音（已保存的 texttone），与来电振铃一样受静音与振动设置控制。
     */
    public void playTexttone() {
        startRinging(true);
    }

    /**
     * isMsg true plays the saved text tone once; false rings the saved ringtone until stopRinging.
     */
    private void startRinging(final boolean isMsg) {
        if (SettingsManager.getInstance().isVibrate()) {
            vibrateWithPattern();
        }

        if (!SettingsManager.getInstance().isMuteRing()) {
            // A non-null ringThread means playback is still running, since playRingtone sets this
            // field back to null only when it ends.
            if (ringThread != null) {
                LogUtils.logWarning("Ring", "Playing ring task running.");
            } else {
                ringThread = new Thread() {
                    @Override
                    public void run() {
                        // Gives the thread a Looper so the MediaPlayer created on it has one for
                        // its events; it is quit once playback returns, ending the thread.
                        Looper.prepare();
                        String ringName;
                        String ringTone = isMsg ? SettingsManager.getInstance().getTexttone()
                                : SettingsManager.getInstance().getRingtone();
                        if (ringTone == null) {
                            // With no saved ringtone this falls back to the system default
                            // ringtone URI, played as a whole URI by playRingtone; with no
                            // default set, nothing plays.
                            Uri defaultUri = getRingtoneUri(RingtoneManager.TYPE_RINGTONE);
                            ringName = defaultUri != null ? defaultUri.toString() : null;
                        } else {
                            ringName = ringTone;
                        }

                        playRingtone(ringName, isMsg, !isMsg);
                        Looper.myLooper().quit();
                    }
                };
                ringThread.setName(isMsg ? "Media play receive sms tone" : "Media play receive call ring");
                ringing = true;
                ringThread.start();
            }
        }
    }

    /**
     * 播放铃声。
     * ringName 以 "0" 开头时从 assets 读取（isMsg 为 true 时取 texttones，否则取 ringtones），
     * 以 "2" 开头时按其后的 URI 播放，其余按整串 URI 播放。
     * loop 为 true 时循环播放，播放累计超过 60 秒后结束。
     */
    private void playRingtone(final String ringName, boolean isMsg, final boolean loop) {
        final MediaPlayer mp = new MediaPlayer();
        int time = 0;
        String ringtoneName = ringName;
        // The loop only checks the flag between 50 ms sleeps, so stopRinging takes effect within
        // about 50 ms.
        while (ringing) {
            if (mp.isPlaying()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    LogUtils.logException(e);
                    break;
                }
                time += 50;
                // Elapsed time counts only the sleeps while playing; 1201 sleeps of 50 ms pass
                // 60000 and end the loop.
                if (time > 60000) {
                    ringing = false;
                }
            } else {
                // 非循环播放时只播放一次
                if (loop || time == 0) {
                    if (loop) {
                        mp.setLooping(true);
                    }

                    mp.setAudioStreamType(AudioManager.STREAM_RING);
                    try {
                        if (ringtoneName != null && ringtoneName.length() > 0) {
                            String type = ringtoneName.substring(0, 1);
                            if (type.equals("0")) {
                                // Skips the type character and the one after it, so "0x" followed
                                // by a file name opens that file under ringtones/ or texttones/.
                                String fileName = ringtoneName.substring(2, ringtoneName.length());
                                AssetFileDescriptor fd = null;
                                if (isMsg)
                                    fd = PhoneUtils.getContext().getAssets()
                                            .openFd("texttones/" + fileName);
                                else
                                    fd = PhoneUtils.getContext().getAssets()
                                            .openFd("ringtones/" + fileName);
                                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                                        fd.getLength());
                            } else if (!type.equals("1")) {
                                if (type.equals("2")) {
                                    String uriString = ringtoneName.substring(2, ringtoneName.length());
                                    mp.setDataSource(PhoneUtils.getContext(),
                                            Uri.parse(uriString));
                                } else {
                                    mp.setDataSource(PhoneUtils.getContext(),
                                            Uri.parse(ringtoneName));
                                }
                            }
                            mp.prepare();
                        } else {
                            break;
                        }
                    } catch (Exception e1) {
                        LogUtils.logException(e1);
                        break;
                    }
                    mp.start();
                } else {
                    break;
                }
            }
        }
        // Every exit path reaches this point, which frees the player and clears ringThread so
        // startRinging can start a new thread.
        mp.stop();
        mp.release();
        ringThread = null;
    }

    /**
     * 停止振铃
     */
    public void stopRinging() {
        // Only signals the loop; the playback thread releases the player itself on its next check.
        ringing = false;
        cancelVibration();
    }

    /**
     * 如果设置为开振动，则振动
     */
    public void vibrateIfEnabled() {
        if (SettingsManager.getInstance().isVibrate()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect vibe = VibrationEffect.createWaveform(vibratePattern, -1);
                vibrator.vibrate(vibe);
            } else {
                vibrator.vibrate(vibratePattern, -1);
            }
        }
    }

    public void vibrateWithPattern() {
        if (SettingsManager.getInstance().isVibrate()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect vibe = VibrationEffect.createWaveform(vibratePattern, -1);
                vibrator.vibrate(vibe);
            } else {
                vibrator.vibrate(vibratePattern, -1);
            }
        }
    }

    private void cancelVibration() {
        vibrator.cancel();
    }

    /**
     * 短振动一次
     */
    public void vibrateOnce() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Vibrates once for 100 ms at amplitude 100 out of 255 on API 26 and later. Older
            // versions use the default amplitude.
            VibrationEffect vibe = VibrationEffect.createOneShot(100, 100);
            vibrator.vibrate(vibe);
        } else {
            vibrator.vibrate(100);
        }
    }
}
