package com.obnevo.simplus.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.ContactDetailActivity;
import com.obnevo.simplus.activity.MainActivity;
import com.obnevo.simplus.activity.SMSCreatorActivity;
import com.obnevo.simplus.box.SimBox;
import com.obnevo.simplus.command.PacketTypes;
import com.obnevo.simplus.data.SmsSummary;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.SIMPlusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Contacts tab → a contact: its name and numbers; a number calls it, SMS opens the creator. */
@RunWith(RobolectricTestRunner.class)
public class ContactFromTabTest {

    @Test
    public void contactShowsNumbersCallsAndTexts() {
        TestContacts phoneContacts = TestContacts.install();
        int id = phoneContacts.add("Alice Smith", "13800000001", "13900000002");
        SimBox box = TestSupport.bondBox();
        ServiceController<SIMPlusService> service = Robolectric.buildService(SIMPlusService.class).create();
        assertTrue(TestSupport.waitFor(() -> CallState.getInstance().isChannelActive(1)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabbar_contacts_layout).performClick();
        ListView contacts = (ListView) main.findViewById(R.id.contacts_listview);
        assertTrue(TestSupport.waitFor(() -> contacts.getChildCount() == 1));
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(id, open.getIntExtra("contactID", -1));

        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, open).setup().get();
        String shown = TestSupport.visibleTexts(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Alice Smith") && shown.contains("13800000001")
                && shown.contains("13900000002"));
        // Loading the contact closed its cursor.
        assertTrue(TestSupport.waitFor(() -> phoneContacts.allCursorsClosed()));

        ListView numbers = (ListView) detail.findViewById(R.id.numbers_array_listview);
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        Dialog simSheet = ShadowDialog.getLatestDialog();
        simSheet.findViewById(101).performClick();
        assertTrue(TestSupport.waitFor(() -> box.commands.contains(PacketTypes.MAKE_CALL)));
        assertEquals("13900000002", TestSupport.broadcasts("com.obnevo.simplus.CMD_MAKE_CALL").get(0)
                .getStringExtra("number"));

        detail.findViewById(R.id.sms_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(102).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(SMSCreatorActivity.class.getName(), sms.getComponent().getClassName());
        SMSCreatorActivity creator = Robolectric.buildActivity(SMSCreatorActivity.class, sms).setup().get();
        assertTrue(TestSupport.visibleTexts(creator.getWindow().getDecorView()).contains("13900000002"));

        // Opened from a conversation whose sender is no contact: call and SMS use the sender's number.
        SmsSummary sender = new SmsSummary();
        sender.number = "13700000009";
        ContactDetailActivity unknown = Robolectric.buildActivity(ContactDetailActivity.class, new Intent()
                .putExtra("startType", 1).putExtra("smsGroup", sender)).setup().get();
        unknown.findViewById(R.id.call_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(101).performClick();
        List<Intent> calls = TestSupport.broadcasts("com.obnevo.simplus.CMD_MAKE_CALL");
        assertEquals("13700000009", calls.get(calls.size() - 1).getStringExtra("number"));
        unknown.findViewById(R.id.sms_layout).performClick();
        assertEquals("13700000009", shadowOf(unknown).getNextStartedActivity().getStringExtra("phoneNumber"));
        service.destroy();
    }
}
