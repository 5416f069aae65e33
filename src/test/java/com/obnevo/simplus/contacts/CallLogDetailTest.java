package com.obnevo.simplus.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.ContactDetailActivity;
import com.obnevo.simplus.activity.MainActivity;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.sms.SmsDbManager;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Messages tab, call-log segment, a row's detail button: the number's calls with date, state, duration. */
@RunWith(RobolectricTestRunner.class)
public class CallLogDetailTest {

    @Test
    public void callLogRowOpensTheNumbersCalls() {
        TestContacts contacts = TestContacts.install();
        CallState.CallInfo call = new CallState.CallInfo();
        call.text = "13712345678";
        call.param = 1;
        call.type = 6;
        call.connectTime = System.currentTimeMillis() - 65000;
        MessageRecord incoming = new MessageRecord(call);
        incoming.timestamp -= 1000;
        SmsDbManager.getInstance().saveMessage(incoming);
        call.type = 4;
        call.connectTime = System.currentTimeMillis() - 3725000;
        SmsDbManager.getInstance().saveMessage(new MessageRecord(call));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabbar_messages_layout).performClick();
        main.findViewById(R.id.segment_second_textview).performClick();
        assertTrue(TestSupport.waitFor(() -> main.findViewById(R.id.calllog_detail_info_imagebutton) != null));
        main.findViewById(R.id.calllog_detail_info_imagebutton).performClick();

        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("13712345678", ((TextView) detail.findViewById(R.id.display_name_textview)).getText().toString());
        String shown = TestSupport.visibleTexts(detail.findViewById(R.id.calllog_layout));
        // Merged calls are listed newest first.
        int outgoing = shown.indexOf("Outgoing call\n1h 2min 5s");
        assertTrue(shown, shown.contains(DateUtils.formatDate(new Date(), "yyyy-MM-dd"))
                && outgoing >= 0 && outgoing < shown.indexOf("Incoming call\n1min 5s"));
        // Each lookup of the number closes its cursor.
        assertTrue(TestSupport.waitFor(() -> contacts.allCursorsClosed()));
    }
}
