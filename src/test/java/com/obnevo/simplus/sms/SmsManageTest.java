package com.obnevo.simplus.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.MainActivity;
import com.obnevo.simplus.activity.SMSActivity;
import com.obnevo.simplus.activity.SMSCreatorActivity;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.sms.MessageDatabase;
import com.obnevo.simplus.data.sms.SmsDbManager;
import com.obnevo.simplus.services.SmsSendQueue;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.vendors.pulllistview.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsManageTest {
    private static final String NUMBER = "13800138000";

    @Test
    public void copyEditDeleteMessagesAndTheConversation() {
        // One conversation: the same number typed two ways.
        store("138 0013 8000", "first", 3);
        store(NUMBER, "second", 2);
        store(NUMBER, "third", 1);
        MainActivity main = mainOnMessagesTab();
        ListView tab = list(main, R.id.messages_listview);
        assertTrue(TestSupport.waitFor(() -> conversation(tab) != null));
        tab.performItemClick(conversation(tab), 1, 0);
        SMSActivity screen = Robolectric.buildActivity(SMSActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ListView bubbles = list(screen, R.id.sms_listview);
        assertTrue(TestSupport.waitFor(() -> row(bubbles, "first") != null && row(bubbles, "third") != null));

        act(row(bubbles, "first"), 0);
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        assertEquals("first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        act(row(bubbles, "first"), 1);
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        SMSCreatorActivity creator = Robolectric.buildActivity(SMSCreatorActivity.class, edit.intent).setup().get();
        assertEquals("first", ((EditText) creator.findViewById(R.id.sms_input_edittext)).getText().toString());
        act(row(bubbles, "third"), 2);
        assertTrue(TestSupport.waitFor(() -> row(bubbles, "third") == null));
        assertEquals(2, stored().size());

        // Delete the whole conversation from its screen; the tab, put back on the screen, follows.
        TestSupport.reattach(((ViewGroup) main.findViewById(R.id.content_layout)).getChildAt(0));
        screen.findViewById(R.id.right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(TestSupport.waitFor(() -> row(bubbles, "second") == null && conversation(tab) == null));
        assertEquals(0, stored().size());
    }

    @Test
    public void messagesTabPagesWithPullUpDeletesAConversationAndAll() {
        for (int i = 0; i < 31; i++) {
            store(String.format("1390000%04d", i), "message " + i, i);
        }
        MainActivity main = mainOnMessagesTab();
        ListView tab = list(main, R.id.messages_listview);
        assertTrue(TestSupport.waitFor(() -> conversations(tab) == 30));
        // Scrolled to the end, pulled up: the next page.
        tab.setSelection(tab.getCount() - 2);
        assertTrue(TestSupport.waitFor(() -> tab.getLastVisiblePosition() >= tab.getCount() - 2));
        View pull = main.findViewById(R.id.messages_listview);
        float x = 100, y = pull.getHeight() - 20;
        long down = SystemClock.uptimeMillis();
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, y - 40},
                {MotionEvent.ACTION_MOVE, y - 300}, {MotionEvent.ACTION_UP, y - 300}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(down, down, (int) step[0], x, step[1], 0));
        }
        assertTrue(TestSupport.waitFor(() -> conversations(tab) == 31));

        // Delete one conversation with a long press, then all SMS.
        tab.setSelection(0);
        assertTrue(TestSupport.waitFor(() -> row(tab, "message 0") != null));
        act(row(tab, "message 0"), 0);
        assertTrue(TestSupport.waitFor(() -> conversations(tab) == 30 && row(tab, "message 0") == null));
        View messagesTab = ((ViewGroup) main.findViewById(R.id.content_layout)).getChildAt(0);
        messagesTab.findViewById(R.id.left_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(TestSupport.waitFor(() -> conversations(tab) == 0));
        assertTrue(MessageDatabase.getInstance().getConversations(0, 50).isEmpty());
    }

    @Test
    public void messagesTabShowsTheLatestMessageOfANumber() {
        store(NUMBER, "earliest", 5);
        store(NUMBER, "latest", 1);
        // Stored last, as when the box hands a message on late.
        store(NUMBER, "in between", 3);
        ListView tab = list(mainOnMessagesTab(), R.id.messages_listview);
        assertTrue(TestSupport.waitFor(() -> conversation(tab) != null));
        String shown = TestSupport.visibleTexts(conversation(tab));
        assertTrue(shown, shown.contains("latest") && !shown.contains("earliest") && !shown.contains("in between"));
        // The other cases start with no messages.
        MessageDatabase.getInstance().deleteByNumber(PhoneUtils.formatPhoneNumber(NUMBER), NUMBER);
    }

    private static int conversations(ListView tab) {
        return tab.getCount() - tab.getHeaderViewsCount() - tab.getFooterViewsCount();
    }

    /** Long-presses the row and picks the action sheet's item. */
    private static void act(View bubble, int item) {
        bubble.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(101 + item).performClick();
    }

    private static MainActivity mainOnMessagesTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabbar_messages_layout).performClick();
        return main;
    }

    private static void store(String number, String text, int minutesAgo) {
        MessageRecord record = SmsSendQueue.createRecord(TestSupport.app(), (byte) 1, number, text,
                System.currentTimeMillis() - minutesAgo * 60000L);
        record.type = 2;
        SmsDbManager.getInstance().saveMessage(record);
    }

    private static List<MessageRecord> stored() {
        return MessageDatabase.getInstance().getMessages(PhoneUtils.formatPhoneNumber(NUMBER), NUMBER, 0, 50);
    }

    private static ListView list(Activity screen, int id) {
        return (ListView) ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    /** The Messages tab's first conversation row. */
    private static View conversation(ListView tab) {
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i).findViewById(R.id.sms_group_name_textview) != null) {
                return tab.getChildAt(i);
            }
        }
        return null;
    }

    /** The list's row that shows this text. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
