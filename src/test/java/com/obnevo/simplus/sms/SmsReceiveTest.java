package com.obnevo.simplus.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.MainActivity;
import com.obnevo.simplus.activity.SMSActivity;
import com.obnevo.simplus.box.SimBox;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.sms.MessageDatabase;
import com.obnevo.simplus.services.BadgeIntentService;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.vendors.pulllistview.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiveTest {
    private static final String FROM = "13900139000";

    @Test
    public void receivedSmsIsSavedOnceNotifiedListedUnreadAndReadWhenOpened() {
        SimBox box = TestSupport.bondBox();
        ServiceController<SIMPlusService> service = Robolectric.buildService(SIMPlusService.class).create();
        assertTrue(TestSupport.waitFor(() -> CallState.getInstance().isLinkUp()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabbar_messages_layout).performClick();

        int reportId = box.deliverSms(FROM, "See you at 8");
        assertTrue(TestSupport.waitFor(() -> box.acked.contains(reportId)
                && TestSupport.broadcasts("ACTION_RECEIVE_SMS_DB").size() == 1));
        box.repeatSms();
        assertTrue(TestSupport.waitFor(() -> TestSupport.broadcasts("com.obnevo.simplus.CMD_SMS_RECVED").size() == 2));
        List<MessageRecord> stored = MessageDatabase.getInstance().getMessages(PhoneUtils.formatPhoneNumber(FROM), FROM, 0, 50);
        assertEquals(1, stored.size());
        assertEquals(1, stored.get(0).priority); // listed as received
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TITLE).contains(FROM));

        // Listed in the Messages tab, unread, with the badge.
        ListView list = (ListView) ((PullToRefreshListView) main.findViewById(R.id.messages_listview)).getRefreshableView();
        TextView badge = main.findViewById(R.id.tabbar_messages_badge_textview);
        View segmentFlag = main.findViewById(R.id.segment_first_unread_imageview);
        assertTrue(TestSupport.waitFor(() -> row(list) != null && badge.isShown() && segmentFlag.isShown()
                && row(list).findViewById(R.id.sms_unread_flag_imageview).isShown()));
        View row = row(list);
        assertTrue(TestSupport.visibleTexts(row).contains("See you at 8"));
        assertEquals("1", badge.getText().toString());
        Intent badgeStart = lastBadgeStart();
        assertEquals(1, badgeStart.getIntExtra("badgeCount", -1));
        Robolectric.buildService(BadgeIntentService.class, badgeStart).create().startCommand(0, 1);
        assertTrue(TestSupport.waitFor(() -> shadowOf(notifications).size() == 2));

        // Opening the conversation shows it and marks it read.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        SMSActivity conversation = Robolectric.buildActivity(SMSActivity.class, opened).setup().get();
        assertTrue(TestSupport.waitFor(() -> TestSupport.visibleTexts(conversation.getWindow().getDecorView())
                .contains("See you at 8")));
        assertTrue(TestSupport.waitFor(() -> !badge.isShown() && !segmentFlag.isShown()
                && !row(list).findViewById(R.id.sms_unread_flag_imageview).isShown()));
        assertEquals(0, lastBadgeStart().getIntExtra("badgeCount", -1));
        service.destroy();
    }

    /** The Messages tab's row for FROM. */
    private static View row(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.visibleTexts(list.getChildAt(i)).contains(FROM)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The last start of the badge service. */
    private static Intent lastBadgeStart() {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            if (BadgeIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                started.add(intent);
            }
        }
        return started.get(started.size() - 1);
    }
}
