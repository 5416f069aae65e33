/*
 * A dial pad view that inflates its own layout, turns touches on the digit, star, pound and delete
 * keys into edits of a number field, and turns taps on the call buttons into a dial through slot 1
 * or 2. Press-and-hold uses java.util.Timer tasks that post messages to a Handler, so that text
 * edits happen on the thread that built the view and not on a timer thread. Message 1 removes the
 * last character, and message 2 swaps it for a symbol. One MediaPlayer is reused for key tones. A
 * receiver, registered only while the view is attached, clears the field when a make-call
 * broadcast arrives.
 */
package com.obnevo.simplus.widget.tabview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.util.CallUtils;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.widget.AutoZoomTextView;

import java.util.Timer;
import java.util.TimerTask;

public class TabKeyboardView extends FrameLayout implements View.OnClickListener,
        View.OnTouchListener {

    private AutoZoomTextView numberInput;
    private ListView contactsSearchList;
    private LinearLayout multiCardsArea;
    private ImageButton autoCallButton;

    /**
     * Replaced by a new Timer on each press of the delete key, and cancelled on release, so it
     * only refers to the latest press.
     */
    private Timer deleteTimer;
    /**
     * Same pattern as deleteTimer, but for the single delayed swap started when 0, star or pound
     * is pressed.
     */
    private Timer longClickTimer;
    /**
     * Created lazily by playDtmfTone and reused through reset; it is null before the first tone
     * and again after detach.
     */
    private MediaPlayer tonePlayer;

    private View contentView;
    /**
     * One instance for the whole life of the view, so the object that is unregistered is the same
     * one that was registered.
     */
    private MakeCallReceiver receiver = new MakeCallReceiver();

    public TabKeyboardView(Context context) {
        super(context);
        initViews();
    }

    public TabKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerMakeCallReceiver();
    }

    /**
     * Undoes the registration made in onAttachedToWindow and frees the shared tone player. The
     * player is nulled so that a later tone creates a new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(receiver);

        // Release the player
        if(tonePlayer != null) {
            tonePlayer.release();
            tonePlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Slot buttons dial directly. The auto button first needs a bound device with a non-empty
        // IMEI, then prefers channel 1, falls back to channel 2, and prompts for a SIM card when
        // neither is active.
        switch (v.getId()) {
            case R.id.keyboard_call_1_imagebutton: {
                callWithSlot((byte)1);
                break;
            }
            case R.id.keyboard_call_2_imagebutton: {
                callWithSlot((byte)2);
                break;
            }
            case R.id.keyboard_call_auto_imagebutton: {
                DeviceIdentity identity = PreferenceStore.getInstance().getBondInfo();
                if(identity == null || identity.getImei() == null || identity.getImei().isEmpty()) {
                    Toast.makeText(getContext(), getContext().getString(R.string.str_no_device_bond_prompt), Toast.LENGTH_SHORT).show();
                } else if(CallState.getInstance().isChannelActive(1)){
                    callWithSlot((byte)1);
                } else if (CallState.getInstance().isChannelActive(2)) {
                    callWithSlot((byte)2);
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.str_insert_simcard_prompt), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Keys 1 to 9 act once on ACTION_DOWN. 0, star and pound also start a hold timer, and
        // delete starts a repeat timer. Returning true consumes every event, so the buttons' own
        // touch handling, including click dispatch, never runs for these keys.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                switch (v.getId()) {
                    case R.id.keyboard_number_1_imagebutton:
                        appendDigit("1");
                        break;
                    case R.id.keyboard_number_2_imagebutton:
                        appendDigit("2");
                        break;
                    case R.id.keyboard_number_3_imagebutton:
                        appendDigit("3");
                        break;
                    case R.id.keyboard_number_4_imagebutton:
                        appendDigit("4");
                        break;
                    case R.id.keyboard_number_5_imagebutton:
                        appendDigit("5");
                        break;
                    case R.id.keyboard_number_6_imagebutton:
                        appendDigit("6");
                        break;
                    case R.id.keyboard_number_7_imagebutton:
                        appendDigit("7");
                        break;
                    case R.id.keyboard_number_8_imagebutton:
                        appendDigit("8");
                        break;
                    case R.id.keyboard_number_9_imagebutton:
                        appendDigit("9");
                        break;
                    case R.id.keyboard_number_0_imagebutton:
                        startLongClickNumber("0");
                        break;
                    case R.id.keyboard_number_star_imagebutton:
                        startLongClickNumber("*");
                        break;
                    case R.id.keyboard_number_pound_imagebutton:
                        startLongClickNumber("#");
                        break;
                    case R.id.keyboard_delete_imagebutton:
                        startDeleteNumber();
                        break;
                    default:
                        break;
                }
                break;
            }
            // CANCEL is handled like UP, so a timer also stops when the gesture is taken away, for
            // example when a parent intercepts it. Without this the repeat delete would keep
            // running.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                switch (v.getId()) {
                    case R.id.keyboard_number_0_imagebutton:
                    case R.id.keyboard_number_star_imagebutton:
                    case R.id.keyboard_number_pound_imagebutton:
                        stopLongClickNumber();
                        break;
                    case R.id.keyboard_delete_imagebutton:
                        stopDeleteNumber();
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    public String getInputNumber() {
        return numberInput.getText().toString();
    }

    private void initViews() {
        // With a null root, the inflated view's own layout_ attributes are not applied, and
        // addView gives it FrameLayout's default params.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_tab_keyboard, null);
        addView(contentView);

        // findViewById searches this view's children, so these lookups only work after contentView
        // has been added above.
        numberInput = (AutoZoomTextView) findViewById(R.id.keyboard_number_input_textview);
        contactsSearchList = (ListView) findViewById(R.id.keyboard_contacts_search_listview);
        multiCardsArea = (LinearLayout) findViewById(R.id.keyboard_multi_cards_call_area_layout);

        autoCallButton = (ImageButton) findViewById(R.id.keyboard_call_auto_imagebutton);
        autoCallButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.keyboard_call_1_imagebutton);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_call_2_imagebutton);
        imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.keyboard_number_1_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_number_2_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_number_3_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_number_4_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_number_5_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_number_6_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_number_7_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_number_8_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_number_9_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_number_0_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_number_star_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_number_pound_imagebutton);
        imageButton.setOnTouchListener(this);
        imageButton = (ImageButton) findViewById(R.id.keyboard_delete_imagebutton);
        imageButton.setOnTouchListener(this);

        // Runs once at construction. After that the buttons change only when outside code calls
        // updateCallButtons again.
        updateCallButtons();
    }

    /**
     * onAttachedToWindow registers the receiver, and onDetachedFromWindow unregisters it. The two
     * must stay paired.
     */
    private void registerMakeCallReceiver() {
        // From API 33, RECEIVER_NOT_EXPORTED limits delivery to this app. Earlier versions filter
        // senders by the permission string instead, with null meaning callbacks run on the main
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, receiver.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, receiver.createIntentFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    private void deleteLastDigit() {
        CharSequence text = numberInput.getText();
        int length = text.length();
        // On an empty field nothing happens, so repeated deletes on an empty field are harmless.
        // For example, "123" becomes "12".
        if (length > 0) {
            text = text.subSequence(0, length - 1);
            numberInput.setText(text);
        }
    }

    private void startDeleteNumber() {
        LogUtils.logMessage("startDeleteNumber");
        // One character goes at once. The timer first fires after 500 ms and then every 200 ms, so
        // holding for 1.1 s deletes 5 characters in all: one immediately, then at 500, 700, 900
        // and 1100 ms.
        deleteLastDigit();
        deleteTimer = new Timer();
        deleteTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so it only posts a message, and the
                // Handler does the view change.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }, 500, 200);
    }

    private void stopDeleteNumber() {
        LogUtils.logMessage("stopDeleteNumber");
        // cancel stops future runs, but a message already posted is still handled, so one more
        // delete can land after release. deleteTimer is only set by startDeleteNumber, so this
        // expects a DOWN on the delete key before the UP.
        deleteTimer.cancel();
    }

    private void appendDigit(String digit){
        // The tone is played before the text changes, and is skipped entirely when the keyboard is
        // muted.
        if(!SettingsManager.getInstance().isMuteKeyboard()) {
            playDtmfTone(digit);
        }
        String text = numberInput.getText().toString();
        text += digit;
        numberInput.setText(text);
    }

    private void startLongClickNumber(String digit) {
        LogUtils.logMessage("startLongClickNumber:"+digit);
        // The digit is appended at once, so a short tap behaves like any other key. Only a hold
        // longer than 1000 ms leads to the swap in replaceLastWithSymbol.
        appendDigit(digit);
        longClickTimer = new Timer();
        // This is a single-shot schedule with no period. If release comes first,
        // stopLongClickNumber cancels it and the digit stays.
        longClickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 2;
                message.obj = digit;
                handler.sendMessage(message);
            }
        }, 1000);
    }

    private void stopLongClickNumber() {
        LogUtils.logMessage("stopLongClickNumber");
        longClickTimer.cancel();
    }

    /**
     * The last character is dropped whatever it is, on the assumption that it is the digit
     * appended when the hold began. For example, holding 0 on "12" gives "120" and then "12+".
     */
    private void replaceLastWithSymbol(String digit) {
        CharSequence text = numberInput.getText();
        int length = text.length();
        if (length > 0) {
            text = text.subSequence(0, length - 1).toString();
            // Any value other than 0, star or pound leaves symbol empty, so the last character is
            // just removed.
            String symbol = "";
            if(digit.equals("0")) {
                symbol="+";
            } else if(digit.equals("*")) {
                symbol=",";
            } else if(digit.equals("#")) {
                symbol=";";
            }
            numberInput.setText(text + symbol);
        }
    }

    private void callWithSlot(byte slot) {
        // The search list is hidden before dialing, whether or not a call is actually placed.
        contactsSearchList.setVisibility(View.GONE);
        final String number = numberInput.getText().toString();
        if (canDial(slot, number)) {
            dialNumber(number, slot);
        }
    }

    private void dialNumber(String number, byte slot) {
        // The number is saved per slot before the call, so a later tap on the same slot with an
        // empty field can bring it back.
        PreferenceStore.getInstance().setLastCallNumber(slot, number);
        CallUtils.makeCall(getContext(), number, slot);
    }

    private boolean canDial(byte slot, String number) {
        // An empty field does not dial. It fills the field with the last number saved for that
        // slot and returns false, so the first tap recalls the number and a second tap calls it.
        if (number == null || number.length() == 0) {
            loadLastCallNumber(slot);
            return false;
        }

        return !isNumberBlocked(number);
    }

    private boolean isNumberBlocked(String number) {
        return false;
    }

    private void loadLastCallNumber(byte slot) {
        String number = PreferenceStore.getInstance().getLastCallNumber(slot);
        // A null means no number has been saved for this slot, and the field is then left as it
        // is.
        if (number != null) {
            numberInput.setText(number);
        }
    }

    public void updateCallButtons(){
        final CallState callState = CallState.getInstance();
        // Only the case where both channels are active and getSignal returns 0 shows the two-slot
        // area. No active channel, or any other mix, shows the single auto button.
        if (!callState.hasActiveChannel()) {
            autoCallButton.setVisibility(VISIBLE);
            multiCardsArea.setVisibility(GONE);
        } else if (callState.isChannelActive(1) && callState.isChannelActive(2) && callState.getSignal() == 0) {
            autoCallButton.setVisibility(GONE);
            multiCardsArea.setVisibility(VISIBLE);
        } else {
            autoCallButton.setVisibility(VISIBLE);
            multiCardsArea.setVisibility(GONE);
        }
    }

    /**
     * Plays the key tone for the given digit.
     */
    private void playDtmfTone(String digit) {
        Uri uri = null;
        switch (digit) {
            case "0":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_0);
                break;
            case "1":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_1);
                break;
            case "2":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_2);
                break;
            case "3":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_3);
                break;
            case "4":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_4);
                break;
            case "5":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_5);
                break;
            case "6":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_6);
                break;
            case "7":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_7);
                break;
            case "8":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_8);
                break;
            case "9":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_9);
                break;
            case "#":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_pound);
                break;
            case "*":
                uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.dtmf_star);
                break;
            default:
                return;
        }

        // reset returns an existing player to the idle state, which is the state setDataSource
        // needs, so one player can serve every key press.
        if(tonePlayer == null) {
            tonePlayer = new MediaPlayer();
        } else {
            tonePlayer.reset();
        }

        tonePlayer.setLooping(false);
        tonePlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        // prepare runs synchronously on the calling thread. On failure the error is logged and no
        // tone plays, and the next call resets the player before using it again.
        try {
            tonePlayer.setDataSource(getContext(), uri);
            tonePlayer.prepare();
        } catch(Exception e) {
            LogUtils.logException(e);
            return;
        }

        tonePlayer.start();
    }

    /**
     * Holds no state of its own. It reaches numberInput through the enclosing view, so it is only
     * useful while registered from that view.
     */
    private class MakeCallReceiver extends BroadcastReceiver {
        /**
         * Only one action is matched, and the same action string is checked again in onReceive.
         */
        public IntentFilter createIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obnevo.simplus.EVT_MAKE_CALL");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.obnevo.simplus.EVT_MAKE_CALL")) {
                // Clearing the field here means the next call-button tap with an empty field
                // recalls the saved number instead of dialing stale input.
                numberInput.setText("");
            }
        }
    }

    /**
     * Built during field initialization, before the constructor body runs, with the Looper of the
     * constructing thread. Timer messages therefore reach the view on the thread that created it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // what 1 comes from the delete timer, and what 2 comes from the hold timer with the
            // pressed key in obj. Other values are ignored.
            switch (message.what) {
                case 1: {
                    deleteLastDigit();
                    break;
                }
                case 2: {
                    String digit = (String)message.obj;
                    replaceLastWithSymbol(digit);
                    break;
                }
            }
            // Returning false lets Handler.handleMessage run as well, and the base Handler does
            // nothing there.
            return false;
        }
    });
}
