package com.obnevo.simplus.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.SMSActivity;
import com.obnevo.simplus.box.SimBox;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.SmsSummary;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.data.sms.MessageDatabase;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.vendors.pulllistview.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {
    private static final String NUMBER = "13800138000";

    @Test
    public void sendInConversation() {
        SimBox box = TestSupport.bondBox();
        ServiceController<SIMPlusService> service = Robolectric.buildService(SIMPlusService.class).create();
        assertTrue(TestSupport.waitFor(() -> CallState.getInstance().isChannelActive(2)));
        SMSActivity screen = open(NUMBER);

        // The state the message is saved with, read when the screens are told it was saved.
        List<Integer> savedStates = new ArrayList<Integer>();
        TestSupport.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                savedStates.add(((MessageRecord) intent.getSerializableExtra("sms")).type);
            }
        }, new IntentFilter("ACTION_SEND_SMS_DB"), Context.RECEIVER_NOT_EXPORTED);
        send(screen, "hello");
        assertEquals("", ((EditText) screen.findViewById(R.id.sms_input_edittext)).getText().toString());
        assertTrue(TestSupport.waitFor(() -> box.sms.contains(NUMBER + ":hello") && allSent(screen)));
        assertEquals(Arrays.asList(1), savedStates);

        // A long one goes in parts of 80 characters.
        String text = new String(new char[200]).replace('\0', 'a');
        send(screen, text);
        assertTrue(TestSupport.waitFor(() -> box.sms.size() == 4 && allSent(screen)));
        assertEquals(Arrays.asList(NUMBER + ":hello", NUMBER + ":" + text.substring(0, 80),
                NUMBER + ":" + text.substring(80, 160), NUMBER + ":" + text.substring(160)), box.sms);

        // The box refuses it: the bubble shows failed; once the box takes it again, it resends from the bubble.
        box.refuseSmsTo = NUMBER;
        send(screen, "refused");
        assertTrue(TestSupport.waitFor(() -> shown(screen, R.id.sms_send_failed_imagebutton) != null));
        box.refuseSmsTo = null;
        shown(screen, R.id.sms_send_failed_imagebutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(101).performClick();
        assertTrue(TestSupport.waitFor(() -> box.sms.size() == 6 && allSent(screen)));
        assertEquals(NUMBER + ":refused", box.sms.get(5));
        assertEquals(3, stored().size());
        for (MessageRecord sent : stored()) {
            assertEquals(0, sent.priority); // listed as sent
            assertEquals(2, sent.type);
        }
        service.destroy();
    }

    @Test
    public void notSentWithoutBoxOrText() {
        PreferenceStore.getInstance().clearBondInfo();
        CallState.getInstance().reset();
        SMSActivity screen = open(NUMBER);
        screen.findViewById(R.id.sms_send_imagebutton).performClick();
        assertNull(ShadowToast.getLatestToast());

        ((EditText) screen.findViewById(R.id.sms_input_edittext)).setText("hello");
        screen.findViewById(R.id.sms_send_imagebutton).performClick();
        assertEquals(screen.getString(R.string.str_no_device_bond_prompt), ShadowToast.getTextOfLatestToast());
        // Bonded but not linked.
        TestSupport.bondBox();
        screen.findViewById(R.id.sms_send_imagebutton).performClick();
        assertEquals(screen.getString(R.string.str_remote_device_offline), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.broadcasts("ACTION_SEND_SMS_QUEUE").isEmpty());
    }

    private static List<MessageRecord> stored() {
        return MessageDatabase.getInstance().getMessages(PhoneUtils.formatPhoneNumber(NUMBER), NUMBER, 0, 50);
    }

    /** Bubbles are shown, none of them sending or failed. */
    private static boolean allSent(SMSActivity screen) {
        return shown(screen, R.id.sms_content_textview) != null && shown(screen, R.id.sms_sending_textview) == null
                && shown(screen, R.id.sms_send_failed_imagebutton) == null;
    }

    /** The first view with this id that the conversation list shows. */
    static View shown(SMSActivity screen, int id) {
        ViewGroup list = (ViewGroup) ((PullToRefreshListView) screen.findViewById(R.id.sms_listview)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return null;
    }

    static SMSActivity open(String number) {
        SmsSummary group = new SmsSummary();
        group.number = number;
        group.normalizedNumber = PhoneUtils.formatPhoneNumber(number);
        group.contactName = number;
        Intent intent = new Intent(TestSupport.app(), SMSActivity.class).putExtra("smsGroup", group);
        return Robolectric.buildActivity(SMSActivity.class, intent).setup().get();
    }

    /** Types the text, taps send and picks SIM 1. */
    static void send(SMSActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.sms_input_edittext)).setText(text);
        screen.findViewById(R.id.sms_send_imagebutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(101).performClick();
    }
}
