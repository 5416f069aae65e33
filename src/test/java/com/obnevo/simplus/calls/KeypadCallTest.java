package com.obnevo.simplus.calls;

import static com.obnevo.simplus.TestSupport.app;
import static com.obnevo.simplus.TestSupport.visibleTexts;
import static com.obnevo.simplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.CallActivity;
import com.obnevo.simplus.activity.ContactDetailActivity;
import com.obnevo.simplus.activity.MainActivity;
import com.obnevo.simplus.box.SimBox;
import com.obnevo.simplus.command.PacketTypes;
import com.obnevo.simplus.contacts.TestContacts;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.vendors.pulllistview.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Calls dialled on the keypad: out, connected, DTMF and the in-call switches, hung up and logged. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealtimeAudio.class)
public class KeypadCallTest {

    @Before
    public void audio() {
        RealtimeAudio.install();
    }

    @Test
    public void dialTalkHangUp() throws Exception {
        TestContacts contacts = TestContacts.install();
        SimBox box = TestSupport.bondBox();
        ServiceController<SIMPlusService> service = Robolectric.buildService(SIMPlusService.class).create();
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = mainScreen.get();
        View simButtons = main.findViewById(R.id.keyboard_multi_cards_call_area_layout);
        assertTrue(waitFor(() -> simButtons.getVisibility() == View.VISIBLE));

        TextView input = main.findViewById(R.id.keyboard_number_input_textview);
        type(main, R.id.keyboard_number_1_imagebutton, R.id.keyboard_number_0_imagebutton,
                R.id.keyboard_number_0_imagebutton, R.id.keyboard_number_8_imagebutton,
                R.id.keyboard_number_6_imagebutton);
        main.findViewById(R.id.keyboard_call_2_imagebutton).performClick();
        assertTrue(waitFor(() -> input.getText().length() == 0));
        Activity call = openScreen(CallActivity.class);
        String screen = visibleTexts(call.getWindow().getDecorView());
        assertTrue(screen, screen.contains("10086") && screen.contains("SIM 2") && screen.contains("Calling"));

        box.remoteAnswer();
        TextView timer = call.findViewById(R.id.timer_textview);
        assertTrue(waitFor(() -> timer.getVisibility() == View.VISIBLE && timer.getText().toString().equals("00:01")));
        assertTrue(waitFor(() -> box.voiceFrames > 10));
        // Back on the main screen during the call, the call screen comes up again.
        mainScreen.pause().resume();
        started(CallActivity.class);

        call.findViewById(R.id.menu_keypad_button).performClick();
        call.findViewById(R.id.callpad_number_1_imagebutton).performClick();
        call.findViewById(R.id.callpad_number_pound_imagebutton).performClick();
        assertTrue(waitFor(() -> box.dtmf.toString().equals("1#")));
        call.findViewById(R.id.showkeypad_hide_keypad_imagebutton).performClick();
        View mute = call.findViewById(R.id.menu_mute_button);
        View speaker = call.findViewById(R.id.menu_handfree_button);
        View record = call.findViewById(R.id.menu_record_button);
        mute.performClick();
        speaker.performClick();
        record.performClick();
        assertTrue(mute.isSelected() && speaker.isSelected() && record.isSelected());
        assertTrue(waitFor(() -> box.muted));
        assertTrue(((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        call.findViewById(R.id.default_end_call_imagebutton).performClick();
        assertTrue(waitFor(call::isFinishing));
        assertFalse(box.muted);
        // The call's audio focus is given back.
        ShadowAudioManager audio = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE));
        assertTrue(waitFor(() -> audio.getLastAbandonedAudioFocusListener() != null
                && audio.getLastAbandonedAudioFocusListener() == audio.getLastAudioFocusRequest().listener));
        // The call screen's number lookups closed their cursors.
        assertTrue(waitFor(() -> contacts.allCursorsClosed()));

        // The call log lists it; its detail shows an outgoing call that lasted.
        main.findViewById(R.id.segment_second_textview).performClick();
        ListView list = (ListView) ((PullToRefreshListView) main.findViewById(R.id.messages_listview)).getRefreshableView();
        View row = row(list, "10086");
        row.findViewById(R.id.calllog_detail_info_imagebutton).performClick();
        String detail = visibleTexts(openScreen(ContactDetailActivity.class).getWindow().getDecorView());
        assertTrue(detail, detail.contains("Outgoing call") && detail.matches("(?s).*\\b[1-9]\\d*s\\b.*"));
        service.destroy();
        // The dialled digits go only to the app itself.
        List<Intent> dtmf = TestSupport.broadcasts("com.obnevo.simplus.CMD_DTMF");
        assertEquals(2, dtmf.size());
        for (Intent digit : dtmf) {
            assertEquals(app().getPackageName(), digit.getPackage());
        }
    }

    @Test
    public void keypadBranches() {
        PreferenceStore.getInstance().clearBondInfo();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView input = main.findViewById(R.id.keyboard_number_input_textview);
        type(main, R.id.keyboard_number_5_imagebutton);
        main.findViewById(R.id.keyboard_call_auto_imagebutton).performClick();
        assertEquals(app().getString(R.string.str_no_device_bond_prompt), ShadowToast.getTextOfLatestToast());

        // Both SIMs active: a button per SIM; an empty field recalls the SIM's last number.
        SimBox box = TestSupport.bondBox();
        ServiceController<SIMPlusService> service = Robolectric.buildService(SIMPlusService.class).create();
        View simButtons = main.findViewById(R.id.keyboard_multi_cards_call_area_layout);
        assertTrue(waitFor(() -> simButtons.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.findViewById(R.id.keyboard_call_auto_imagebutton).getVisibility());
        PreferenceStore.getInstance().setLastCallNumber(1, "10010");
        type(main, R.id.keyboard_delete_imagebutton);
        main.findViewById(R.id.keyboard_call_1_imagebutton).performClick();
        assertEquals("10010", input.getText().toString());
        assertFalse(box.commands.contains(PacketTypes.MAKE_CALL));
        service.destroy();
    }

    static Activity openScreen(Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** The next start of screen. */
    static Intent started(Class<? extends Activity> screen) {
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(screen.getName())));
        return started[0];
    }

    /** The list row showing text, once it shows. */
    static View row(ListView list, String text) {
        View[] found = new View[1];
        assertTrue(waitFor(() -> {
            shadowOf(list).populateItems();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (visibleTexts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** Presses keypad keys, which take digits on touch down. */
    private static void type(Activity activity, int... keys) {
        for (int key : keys) {
            View view = activity.findViewById(key);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
            }
        }
    }
}
