/*
 * Runs the in-call screen from the shared CallState singleton and from broadcasts. refreshUi reads
 * the stage, type, number, SIM and toggle flags from CallState and rebuilds the visible layouts,
 * while user actions leave as broadcast commands: answer, hang up, DTMF digit, mute, speaker and
 * record. The inner receiver reacts to EVT_ENTRY_IN_CALL, call-end, connection-state and
 * network-stats events by moving the stage to 2, starting a one-second timer, closing the screen
 * or redrawing the stats. A proximity wake lock blanks the display while the sensor reads covered.
 * onCreate sets up the layout, views, receiver and sensors in that order, and onDestroy releases
 * them.
 */
package com.obnevo.simplus.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.util.ContactLookup;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.services.CallState;

import java.util.Timer;
import java.util.TimerTask;

public class CallActivity extends BaseActivity implements SensorEventListener,
		View.OnClickListener {
	private TextView numberTextView;
	private TextView simTextView;
	private TextView callingStateTextView;
	private TextView timerTextView;
	private TextView blockedTextView;

	private Button muteButton;
	private Button keypadButton;
	private Button handfreeButton;
	private Button recordButton;

	private RelativeLayout menuAreaLayout;
	private RelativeLayout keypadAreaLayout;
	private RelativeLayout callAreaLayout;
	private LinearLayout callDefaultStateLayout;
	private LinearLayout callReceiveStateLayout;
	private LinearLayout showKeypadLayout;

	private CallEventReceiver callEventReceiver = new CallEventReceiver();

	/**
	 * Elapsed call seconds shown as mm:ss; refreshUi recomputes it from CallState's start time,
	 * and onTimerTick then adds one per tick from that value.
	 */
	private int callSeconds = 0;
	/**
	 * Guards finishActivity so finish() runs once even when hangUp's delayed close and a call-end
	 * broadcast both arrive.
	 */
	private boolean finishing = false;
	/**
	 * When true, the next keypad digit replaces the displayed name or number instead of appending
	 * to it; refreshUi sets it back to true on every refresh.
	 */
	private boolean firstDigit = true;
	/**
	 * Read by refreshUi so a redraw keeps the keypad panel open; only showKeypadPanel and
	 * hideKeypadPanel write it.
	 */
	private boolean keypadShown = false;
	private MediaPlayer dtmfPlayer;

	/**
	 * Latest link statistics from ACTION__NETWORK_UPDATED with a nonzero isLocal extra; the remote
	 * set below is filled when isLocal is 0, and both feed str_network_status with the local
	 * values first.
	 */
	private int localRtt = 0;
	private int localLost = 0;
	private int localAvgJitter = 0;
	private int localMaxJitter = 0;

	private int remoteRtt = 0;
	private int remoteLost = 0;
	private int remoteAvgJitter = 0;
	private int remoteMaxJitter = 0;

	/**
	 * Stays false until the first network update, so updateNetworkStats leaves blockedTextView
	 * alone until then; nothing sets it back to false.
	 */
	private boolean hasNetworkStats = false;

	private Timer callTimer;
	private TimerTask timerTask;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private PowerManager.WakeLock proximityWakeLock;

	/**
	 * Built with the activity on the main thread, so ticks from the Timer's own thread arrive here
	 * as what == 1 messages and the timer TextView is only touched on the UI thread.
	 */
	private Handler timerHandler = new Handler(
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == 1) {
						onTimerTick();
					}
					return false;
				}
			});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		BaseApplication.getInstance().addActivity(this);
		// This binds all views and click listeners, so it must run after
		// setContentView and before anything reads the view fields.
		initViews();
		registerCallReceiver();
		initSensors();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads CallState each time the screen returns, so it shows any stage change that
		// happened while it was not in the foreground.
		BaseApplication.getInstance().setCurrentActivity(this);
		refreshUi();
		// getDefaultSensor returns null on devices without a proximity sensor; then no listener is
		// registered and the wake lock is never acquired.
		if (proximitySensor != null) {
			sensorManager.registerListener(this, proximitySensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	// Turns the screen off while the proximity sensor is covered
	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading of 0 means covered; the isHeld checks keep acquire and release balanced when
		// several equal readings arrive in a row.
		if (event.values[0] == 0.0D) {
			if (!proximityWakeLock.isHeld()) {
				proximityWakeLock.acquire();
			}
		} else if (proximityWakeLock.isHeld()) {
			proximityWakeLock.release();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
		unregisterReceiver(callEventReceiver);
		// The listener is removed before the wake lock is nulled, so no later onSensorChanged call
		// reaches a null lock.
		sensorManager.unregisterListener(this);
		if (proximityWakeLock.isHeld()) {
			proximityWakeLock.release();
		}
		proximityWakeLock = null;
		stopTimer();
		// playDtmfTone creates dtmfPlayer lazily, so it is still null here if no tone was played.
		if (dtmfPlayer != null) {
			dtmfPlayer.release();
			dtmfPlayer = null;
		}
	}

	// The back key is ignored during a call
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key keeps the user from leaving the call screen with back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id alone; the default branch only catches ids not listed, so its
		// place in the middle of the switch has no effect. The end-call buttons in the default,
		// receive and keypad layouts all lead to hangUp.
		switch (v.getId()) {
			case R.id.menu_mute_button:
				toggleMute();
				return;
			case R.id.menu_keypad_button:
				openKeypad();
				return;
			case R.id.menu_handfree_button:
				toggleHandsfree();
				return;
			case R.id.menu_record_button:
				toggleRecord();
				return;
			default:
				return;
			case R.id.default_end_call_imagebutton:
			case R.id.receive_end_call_imagebutton:
				hangUp();
				return;
			case R.id.receive_pick_call_imagebutton:
				answerCall();
				return;
			case R.id.showkeypad_hide_keypad_imagebutton:
				hideKeypadPanel();
				return;
			case R.id.showkeypad_end_call_imagebutton:
				hangUp();
				return;
			case R.id.callpad_number_0_imagebutton:
				sendDtmf("0");
				return;
			case R.id.callpad_number_1_imagebutton:
				sendDtmf("1");
				return;
			case R.id.callpad_number_2_imagebutton:
				sendDtmf("2");
				return;
			case R.id.callpad_number_3_imagebutton:
				sendDtmf("3");
				return;
			case R.id.callpad_number_4_imagebutton:
				sendDtmf("4");
				return;
			case R.id.callpad_number_5_imagebutton:
				sendDtmf("5");
				return;
			case R.id.callpad_number_6_imagebutton:
				sendDtmf("6");
				return;
			case R.id.callpad_number_7_imagebutton:
				sendDtmf("7");
				return;
			case R.id.callpad_number_8_imagebutton:
				sendDtmf("8");
				return;
			case R.id.callpad_number_9_imagebutton:
				sendDtmf("9");
				return;
			case R.id.callpad_number_star_imagebutton:
				sendDtmf("*");
				return;
			case R.id.callpad_number_pound_imagebutton:
				sendDtmf("#");
		}
	}

	/**
	 * The image buttons are looked up only to attach this activity as listener, because onClick
	 * tells them apart by id and nothing else needs them later.
	 */
	private void initViews() {
		numberTextView = (TextView) findViewById(R.id.number_textview);
		simTextView = (TextView) findViewById(R.id.sim_textview);
		callingStateTextView = (TextView) findViewById(R.id.calling_state_textview);
		timerTextView = (TextView) findViewById(R.id.timer_textview);
		blockedTextView = (TextView) findViewById(R.id.blocked_textview);

		muteButton = (Button) findViewById(R.id.menu_mute_button);
		keypadButton = (Button) findViewById(R.id.menu_keypad_button);
		handfreeButton = (Button) findViewById(R.id.menu_handfree_button);
		recordButton = (Button) findViewById(R.id.menu_record_button);

		menuAreaLayout = (RelativeLayout) findViewById(R.id.menu_area_layout);
		keypadAreaLayout = (RelativeLayout) findViewById(R.id.keypad_area_layout);
		callAreaLayout = (RelativeLayout) findViewById(R.id.call_area_layout);
		callDefaultStateLayout = (LinearLayout) findViewById(R.id.call_default_state_layout);
		callReceiveStateLayout = (LinearLayout) findViewById(R.id.call_receive_state_layout);
		showKeypadLayout = (LinearLayout) findViewById(R.id.show_keypad_layout);

		muteButton.setOnClickListener(this);
		keypadButton.setOnClickListener(this);
		handfreeButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);

		((ImageButton) findViewById(R.id.default_end_call_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.receive_end_call_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.receive_pick_call_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.showkeypad_end_call_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.showkeypad_hide_keypad_imagebutton))
				.setOnClickListener(this);

		((ImageButton) findViewById(R.id.callpad_number_0_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.callpad_number_1_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.callpad_number_2_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.callpad_number_3_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.callpad_number_4_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.callpad_number_5_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.callpad_number_6_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.callpad_number_7_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.callpad_number_8_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.callpad_number_9_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.callpad_number_star_imagebutton))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.callpad_number_pound_imagebutton))
				.setOnClickListener(this);
	}

	private void registerCallReceiver() {
		// From API 33 on, a receiver registered at runtime must declare whether it is exported, so
		// it is registered as not exported; older versions instead require senders to hold
		// BaseApplication.RECEIVER_PERMISSION. The null handler makes onReceive run on the main
		// thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(callEventReceiver, callEventReceiver.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(callEventReceiver, callEventReceiver.createIntentFilter(), BaseApplication.RECEIVER_PERMISSION, null);
		}
	}

	/**
	 * proximitySensor may be null, but the wake lock is always created, which onDestroy relies on
	 * when it calls isHeld.
	 */
	private void initSensors() {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is acquired only from onSensorChanged.
		proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getPackageName() + ":prox");
	}

	/**
	 * Turns blockedTextView into a small multiline monospace stats panel. refreshUi clears its
	 * text in stage 2 and then calls this, so once any update has arrived the stats reappear after
	 * every refresh. The format takes eight integers: local RTT, lost, average jitter and max
	 * jitter, then the same four for remote.
	 */
	private void updateNetworkStats() {
		if (hasNetworkStats) {
			blockedTextView.setVisibility(View.VISIBLE);
			blockedTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			blockedTextView.setTypeface(Typeface.MONOSPACE);
			blockedTextView.setSingleLine(false);
			blockedTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);

			String stats = String.format(getApplicationContext().getString(R.string.str_network_status), localRtt, localLost, localAvgJitter, localMaxJitter, remoteRtt,
					remoteLost, remoteAvgJitter, remoteMaxJitter);
			blockedTextView.setText(stats);
		}
	}

	/**
	 * Stage 0 gives the str_callpad_state_callend text, stage 1 with type 4 the calling text, and
	 * stage 1 with type 6 the incoming text; any other pair, such as stage 1 with type 5 or stage
	 * 2, yields an empty string.
	 */
	private String getCallStateText(int callStage, int callType) {
		String text = "";
		if (callStage == 0) {
			text = getString(R.string.str_callpad_state_callend);
		} else if (callStage == 1) {
			if (callType == 4) {
				text = getString(R.string.str_callpad_state_calling);
			} else if (callType == 6) {
				text = getString(R.string.str_callpad_state_incoming_call);
			}
		}
		return text;
	}

	private void startTimer() {
		// Does nothing while a timer exists, so repeated EVT_ENTRY_IN_CALL broadcasts do not reset
		// the count. stopTimer nulls both fields because a cancelled Timer or TimerTask cannot be
		// scheduled again; the checks here then make fresh ones.
		if (callTimer == null) {
			callSeconds = 0;
			timerTextView.setText("00:00");
			callTimer = new Timer();
			if (timerTask == null) {
				timerTask = new TimerTask() {
					@Override
					public void run() {
						Message message = new Message();
						message.what = 1;
						timerHandler.sendMessage(message);
					}
				};
			}
			// The first tick fires after one second and the next ones every second after that.
			callTimer.schedule(timerTask, 1000L, 1000L);
		}
	}

	private void stopTimer() {
		if (callTimer != null) {
			callTimer.cancel();
			callTimer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Example: callSeconds 124 becomes 125 and shows 02:05. Minutes are not capped at 59, so a
	 * one-hour call shows 60:00.
	 */
	private void onTimerTick() {
		callSeconds++;
		int minutes = callSeconds / 60;
		int seconds = callSeconds % 60;
		timerTextView.setText(String.format("%02d:%02d", minutes, seconds));
	}

	@SuppressLint("DefaultLocale")
	private void refreshUi() {
		CallState callState = CallState.getInstance();
		String callText = callState.getCallText();
		byte simId = callState.getCallSimId();
		int callStage = callState.getCallStage();
		int callType = callState.getCallType();
		long callTime = callState.getCallTime();
		String displayNumber = ContactLookup.getContactName(this, callText);
		numberTextView.setText(displayNumber);
		firstDigit = true;
		if (callStage == 2) {
			simTextView.setVisibility(View.GONE);
			callingStateTextView.setVisibility(View.GONE);
			timerTextView.setVisibility(View.VISIBLE);
			blockedTextView.setText("");
			updateNetworkStats();

			muteButton.setEnabled(true);
			// The mute, handsfree and record buttons read the muted, speakerOn and recording flags, the
			// same flags their setters write.
			muteButton.setSelected(callState.isCallMuted());
			handfreeButton.setSelected(callState.isSpeakerOn());
			recordButton.setSelected(callState.isRecording());

			// Elapsed time comes from the stored start time, not from callSeconds, so the display
			// is right after a pause. Example: a start 125000 ms ago gives 125 seconds, shown as
			// 02:05.
			callSeconds = (int) ((System.currentTimeMillis() - callTime) / 1000L);
			timerTextView.setText(String.format("%02d:%02d", callSeconds / 60, callSeconds % 60));
		} else {
			simTextView.setVisibility(View.VISIBLE);
			callingStateTextView.setVisibility(View.VISIBLE);
			timerTextView.setVisibility(View.GONE);

			muteButton.setEnabled(false);
			muteButton.setSelected(false);
			keypadButton.setSelected(false);
			handfreeButton.setSelected(false);
			recordButton.setSelected(false);

			// A null or empty custom name falls back to the name PhoneUtils gives for the same SIM
			// id.
			String customName = SettingsManager.getInstance().getCustomSimName(simId);
			if (customName == null || customName.length() == 0) {
				customName = PhoneUtils.getSimName(this, simId);
			}
			simTextView.setText(customName);
			callingStateTextView.setText(getCallStateText(callStage, callType));
		}

		// refreshUi runs after every toggle and every call event, so an open keypad panel stays
		// open through those redraws.
		if (keypadShown) {
			callAreaLayout.setVisibility(View.GONE);
			showKeypadLayout.setVisibility(View.VISIBLE);
		} else {
			callAreaLayout.setVisibility(View.VISIBLE);
			showKeypadLayout.setVisibility(View.GONE);
			// Only stage 1 with type 6, which getCallStateText labels incoming, shows the receive
			// layout with its pick-call button; every other case, stage 2 included, shows the
			// default layout.
			if (callStage == 1) {
				if (callType == 6) {
					callDefaultStateLayout.setVisibility(View.GONE);
					callReceiveStateLayout.setVisibility(View.VISIBLE);
				} else {
					callDefaultStateLayout.setVisibility(View.VISIBLE);
					callReceiveStateLayout.setVisibility(View.GONE);
				}
			} else {
				callDefaultStateLayout.setVisibility(View.VISIBLE);
				callReceiveStateLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Plays a local tone unless keyboard sounds are muted in settings, broadcasts the key's code,
	 * and adds the digit to the number line. The codes are 0 to 9 for digits, 10 for star and 11
	 * for pound.
	 */
	private void sendDtmf(String digit) {
		if (!SettingsManager.getInstance().isMuteKeyboard()) {
			playDtmfTone(digit);
		}

		// "0" and unknown keys are sent as code 0
		byte dtmfCode;
		switch (digit) {
			case "#":
				dtmfCode = 11;
				break;
			case "*":
				dtmfCode = 10;
				break;
			case "9":
				dtmfCode = 9;
				break;
			case "8":
				dtmfCode = 8;
				break;
			case "7":
				dtmfCode = 7;
				break;
			case "6":
				dtmfCode = 6;
				break;
			case "5":
				dtmfCode = 5;
				break;
			case "4":
				dtmfCode = 4;
				break;
			case "3":
				dtmfCode = 3;
				break;
			case "2":
				dtmfCode = 2;
				break;
			case "1":
				dtmfCode = 1;
				break;
			default:
				dtmfCode = 0;
				break;
		}

		Intent intent = new Intent("com.obnevo.simplus.CMD_DTMF");
		// setPackage restricts delivery of the DTMF command to receivers inside this app.
		intent.setPackage(getPackageName());
		intent.putExtra("dtmf", dtmfCode);
		sendBroadcast(intent);

		// The first digit after a refresh replaces the shown name or number, and later digits
		// append: pressing 1 and then 2 shows 12.
		String currentText = "";
		if (firstDigit) {
			firstDigit = false;
		} else {
			currentText = numberTextView.getText().toString();
		}
		numberTextView.setText(currentText + digit);
	}

	/**
	 * Each toggle inverts the flag stored in CallState and hands the result to the matching
	 * setter, which broadcasts it and redraws.
	 */
	private void toggleMute() {
		setMute(!CallState.getInstance().isCallMuted());
	}

	private void openKeypad() {
		showKeypadPanel();
	}

	private void toggleHandsfree() {
		setSpeaker(!CallState.getInstance().isSpeakerOn());
	}

	private void toggleRecord() {
		setRecord(!CallState.getInstance().isRecording());
	}

	/**
	 * Replaces the menu area with the keypad area and callAreaLayout with showKeypadLayout;
	 * hideKeypadPanel makes exactly the opposite changes.
	 */
	private void showKeypadPanel() {
		keypadShown = true;
		menuAreaLayout.setVisibility(View.GONE);
		keypadAreaLayout.setVisibility(View.VISIBLE);
		callAreaLayout.setVisibility(View.GONE);
		showKeypadLayout.setVisibility(View.VISIBLE);
	}

	private void hideKeypadPanel() {
		keypadShown = false;
		menuAreaLayout.setVisibility(View.VISIBLE);
		keypadAreaLayout.setVisibility(View.GONE);
		callAreaLayout.setVisibility(View.VISIBLE);
		showKeypadLayout.setVisibility(View.GONE);
	}

	private void answerCall() {
		// Only sends the request; the screen changes when EVT_ENTRY_IN_CALL comes back through the
		// receiver.
		sendBroadcast(new Intent("com.obnevo.simplus.CMD_ANSWER_CALL"));
	}

	/**
	 * Stops the local timer at once and switches off any active mute, speaker or record flag
	 * through the same setters the buttons use, so each reset is broadcast too and the shared
	 * CallState does not carry these flags into a later call. The screen then closes 800 ms later.
	 */
	private void hangUp() {
		sendBroadcast(new Intent("com.obnevo.simplus.CMD_HANGUP_CALL"));
		stopTimer();

		if (CallState.getInstance().isCallMuted()) {
			setMute(false);
		}
		if (CallState.getInstance().isSpeakerOn()) {
			setSpeaker(false);
		}
		if (CallState.getInstance().isRecording()) {
			setRecord(false);
		}
		finishDelayed();
	}

	/**
	 * CallState is written before refreshUi, which reads the flag back to set the button's
	 * selected state; with the two calls swapped, the button would show the old value. The new
	 * value goes out as the boolean extra "state".
	 */
	private void setMute(boolean mute) {
		CallState.getInstance().setCallMuted(mute);
		Intent intent = new Intent("ACTION_SET_MUTE");
		intent.putExtra("state", mute);
		sendBroadcast(intent);
		refreshUi();
	}

	private void setSpeaker(boolean speaker) {
		CallState.getInstance().setSpeakerOn(speaker);
		Intent intent = new Intent("ACTION_SET_SPEAKER");
		intent.putExtra("state", speaker);
		sendBroadcast(intent);
		refreshUi();
	}

	private void setRecord(boolean record) {
		CallState.getInstance().setRecording(record);
		Intent intent = new Intent("ACTION_SET_RECORD");
		intent.putExtra("state", record);
		sendBroadcast(intent);
		refreshUi();
	}

	private void finishDelayed() {
		// The close is delayed by 800 ms; because finishActivity checks the finishing flag, a
		// call-end broadcast in the meantime does not finish the activity twice.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finishActivity();
			}
		}, 800L);
	}

	private void finishActivity() {
		if (!finishing) {
			finishing = true;
			finish();
		}
	}

	// Plays the key tone from the app's raw resources
	private void playDtmfTone(String digit) {
		Uri soundUri;
		// Each key has its own raw resource id; any other string returns without playing anything.
		switch (digit) {
			case "#":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492877");
				break;
			case "*":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492878");
				break;
			case "9":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492876");
				break;
			case "8":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492875");
				break;
			case "7":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492874");
				break;
			case "6":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492873");
				break;
			case "5":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492872");
				break;
			case "4":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492871");
				break;
			case "3":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492870");
				break;
			case "2":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492869");
				break;
			case "1":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492868");
				break;
			case "0":
				soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492867");
				break;
			default:
				return;
		}
		// One MediaPlayer is reused: reset returns it to the idle state from any state, so a new
		// source can be set even if the last tone is still playing.
		if (dtmfPlayer == null) {
			dtmfPlayer = new MediaPlayer();
		} else {
			dtmfPlayer.reset();
		}

		dtmfPlayer.setLooping(false);
		dtmfPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		// prepare runs synchronously; if it fails, the exception is logged and no tone plays, but
		// sendDtmf still broadcasts the code.
		try {
			dtmfPlayer.setDataSource(this, soundUri);
			dtmfPlayer.prepare();
		} catch (Exception e) {
			LogUtils.logException(e);
			return;
		}
		dtmfPlayer.start();
	}

	/**
	 * An inner class so it can change the activity's views and fields directly; onCreate registers
	 * it and onDestroy unregisters it.
	 */
	private class CallEventReceiver extends BroadcastReceiver {
		public IntentFilter createIntentFilter() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.obnevo.simplus.EVT_ENTRY_IN_CALL");
			intentFilter.addAction("com.obnevo.simplus.EVT_DTMF");
			intentFilter.addAction("com.obnevo.simplus.EVT_RECEIVE_CALL_END");
			intentFilter.addAction("ACTION_CONNECT_STATE_CHANGED");
			intentFilter.addAction("com.obnevo.simplus.EVT_HOTSPOT_STATUS");
			intentFilter.addAction("ACTION__NETWORK_UPDATED");
			return intentFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				// Marks the call active: stage 2 and the start time are written to CallState
				// before refreshUi reads them, so the timer shows 00:00 and counts up from there.
				case "com.obnevo.simplus.EVT_ENTRY_IN_CALL":
					callReceiveStateLayout.setVisibility(View.GONE);
					callDefaultStateLayout.setVisibility(View.VISIBLE);
					CallState.getInstance().setCallStage(2);
					CallState.getInstance().setCallTime(System.currentTimeMillis());
					startTimer();
					refreshUi();
					break;
				case "com.obnevo.simplus.EVT_RECEIVE_CALL_END":
					finishActivity();
					break;
				case "ACTION_CONNECT_STATE_CHANGED":
					// A missing connect_state extra reads as 0 and ends the call just like an
					// explicit 0.
					int connectState = intent.getIntExtra("connect_state", 0);
					if (connectState == 0) {
						hangUp();
					}
					break;
				case "ACTION__NETWORK_UPDATED":
					// A missing isLocal extra reads as 0 and so fills the remote set; any missing
					// statistic becomes 0.
					int isLocal = intent.getIntExtra("isLocal", 0);
					if (isLocal == 0) {
						remoteRtt = intent.getIntExtra("RTT", 0);
						remoteLost = intent.getIntExtra("Lost", 0);
						remoteAvgJitter = intent.getIntExtra("avgJitter", 0);
						remoteMaxJitter = intent.getIntExtra("maxJitter", 0);
					} else {
						localRtt = intent.getIntExtra("RTT", 0);
						localLost = intent.getIntExtra("Lost", 0);
						localAvgJitter = intent.getIntExtra("avgJitter", 0);
						localMaxJitter = intent.getIntExtra("maxJitter", 0);
					}
					hasNetworkStats = true;
					updateNetworkStats();
					break;
				case "com.obnevo.simplus.EVT_DTMF":
				// These two actions are received but cause no change here.
				case "com.obnevo.simplus.EVT_HOTSPOT_STATUS":
					break;
			}
		}
	}
}
