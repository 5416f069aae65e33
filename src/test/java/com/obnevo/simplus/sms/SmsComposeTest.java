package com.obnevo.simplus.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.ContactListActivity;
import com.obnevo.simplus.activity.SMSCreatorActivity;
import com.obnevo.simplus.box.SimBox;
import com.obnevo.simplus.contacts.TestContacts;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.SIMPlusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmsComposeTest {

    @Test
    public void composeToPickedAndTypedRecipients() {
        SimBox box = TestSupport.bondBox();
        TestContacts contacts = TestContacts.install();
        contacts.add("Alice", "13700000001");
        contacts.add("Bob", "13700000002");
        ServiceController<SIMPlusService> service = Robolectric.buildService(SIMPlusService.class).create();
        assertTrue(TestSupport.waitFor(() -> CallState.getInstance().isChannelActive(2)));
        SMSCreatorActivity creator = Robolectric.buildActivity(SMSCreatorActivity.class).setup().get();

        // The picker: a search narrows the list, one with no match empties it; Alice is chosen.
        creator.findViewById(R.id.sms_add_number_imagebutton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(creator).getNextStartedActivityForResult();
        assertEquals(ContactListActivity.REQUEST_CODE_PICK, pick.requestCode);
        ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class, pick.intent).setup().get();
        ListView list = picker.findViewById(R.id.contact_listview);
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 2));
        EditText search = picker.findViewById(R.id.contact_searchbar_edittext);
        search.setText("zz");
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 0));
        search.setText("Ali");
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 1));
        assertTrue(contacts.allCursorsClosed());
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        picker.findViewById(R.id.right_button).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(creator).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // A typed number, the text, send on SIM 1: each gets it, and the creator closes.
        ((EditText) creator.findViewById(R.id.sms_to_edittext)).setText("13700000003");
        ((EditText) creator.findViewById(R.id.sms_input_edittext)).setText("Dinner at 8");
        creator.findViewById(R.id.sms_send_imagebutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(101).performClick();
        assertTrue(TestSupport.waitFor(() -> box.sms.size() == 2 && creator.isFinishing()));
        assertTrue(box.sms.containsAll(Arrays.asList("13700000001:Dinner at 8", "13700000003:Dinner at 8")));
        service.destroy();
    }

    @Test
    public void pickerChecksAContactWithNoNumber() {
        TestContacts.install().add("Carol", (String) null);
        ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.contact_listview);
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 1));
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        assertTrue(TestSupport.waitFor(() -> ((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked()));
    }
}
