package com.obnevo.simplus.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.MainActivity;
import com.obnevo.simplus.contacts.TestContacts;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.sms.SmsDbManager;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.NotificationHelper;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.widget.tabview.TabContentScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** The main screen: start, tabs, back to exit, unread badge, a tapped notification. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startsOnMoreTabWithStatusStripOfTheLinkedBox() {
        TestSupport.bondBox();
        SettingsManager.getInstance().setAccount(new SettingsManager.SimAccount("user@example.com", "secret"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<SIMPlusService> service = Robolectric.buildService(SIMPlusService.class).create();
        assertTrue(TestSupport.waitFor(() -> CallState.getInstance().hasReceived(2)));

        String texts = TestSupport.visibleTexts(activity.findViewById(android.R.id.content));
        assertTrue(texts, texts.matches("(?s)\\d\\d:\\d\\d\nChina Mobile\n4G\nChina Unicom\nuser@example.com\n.*"
                + "Add a box over Bluetooth\nRemote box\nSounds\nPrivacy\nDisplay\nLanguage\nAbout SIMPlus\nFeedback\n.*"
                + "Messages\nContacts\nKeypad\nMore\n"));
        assertTrue(activity.findViewById(R.id.tabbar_more_layout).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_flag_imgview).getVisibility());
        assertEquals("Connected to 86451203001234", ShadowToast.getTextOfLatestToast());
        // Put back on the screen, the strip still follows the login.
        TestSupport.reattach(activity.findViewById(R.id.status_bar_view));
        SettingsManager.getInstance().setAccount(null);
        assertTrue(TestSupport.waitFor(() -> activity.findViewById(R.id.unlogin_imageview).isShown()));
        service.destroy();
    }

    @Test
    public void tabsShowTheirPages() {
        TestContacts contacts = TestContacts.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);

        activity.findViewById(R.id.tabbar_messages_layout).performClick();
        assertEquals(0, shownPage(activity));
        activity.findViewById(R.id.segment_second_textview).performClick();
        assertTrue(activity.findViewById(R.id.segment_second_textview).isSelected());
        assertFalse(activity.findViewById(R.id.segment_first_textview).isSelected());

        activity.findViewById(R.id.tabbar_contacts_layout).performClick();
        assertEquals(1, shownPage(activity));
        // What the first load could not read, without the permission, is listed once it is granted.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        contacts.add("Bob", "13800000002");
        contacts.add("Alice", "13800000001");
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(TestSupport.waitFor(() -> TestSupport.visibleTexts(content).contains("A\nAlice\nB\nBob\n")));
        assertTrue(activity.findViewById(R.id.alphabetic_bar).isShown());
        assertTrue(((TabContentScrollView) activity.findViewById(R.id.content_layout)).getChildAt(1)
                .findViewById(R.id.title_textview).getWidth() > 0);

        activity.findViewById(R.id.tabbar_keyboard_layout).performClick();
        assertEquals(2, shownPage(activity));
        assertTrue(activity.findViewById(R.id.keyboard_number_1_imagebutton).isShown());
        // Put back on the screen, the keypad still clears its number when a call starts.
        TestSupport.reattach(((TabContentScrollView) activity.findViewById(R.id.content_layout)).getChildAt(2));
        TextView number = (TextView) activity.findViewById(R.id.keyboard_number_input_textview);
        number.setText("10086");
        TestSupport.app().sendBroadcast(new Intent("com.obnevo.simplus.EVT_MAKE_CALL"));
        assertTrue(TestSupport.waitFor(() -> number.getText().length() == 0));
        activity.findViewById(R.id.tabbar_more_layout).performClick();
        assertEquals(3, shownPage(activity));
        assertTrue(activity.findViewById(R.id.ble_scan_cell_view).isShown());
    }

    @Test
    public void backAsksToExitAndConfirmFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(TestSupport.visibleTexts(dialog).contains("Exit SIMPlus?"));

        // exitApp ends the process after finishing; here that end is caught.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.findViewById(R.id.positive_button).performClick();
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionIsExplained() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(TestSupport.visibleTexts(dialog).contains("SIMPlus needs the microphone for calls."));
    }

    @Test
    public void unreadSmsCountShowsOnTabBar() {
        MessageRecord sms = new MessageRecord();
        sms.direction = 1;
        sms.number = "10086";
        sms.normalizedNumber = "10086";
        sms.body = "hello";
        sms.formattedTime = "2024-03-15 10:00:00";
        sms.timestamp = System.currentTimeMillis();
        SmsDbManager.getInstance().saveMessage(sms);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = (TextView) activity.findViewById(R.id.tabbar_messages_badge_textview);
        assertTrue(TestSupport.waitFor(() -> badge.isShown()));
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void notificationOpensMessagesOnItsSegment() {
        NotificationHelper.getInstance().showSms((byte) 1, "10086", "hello", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tappedNotification());
        MainActivity activity = controller.setup().get();
        assertEquals(0, shownPage(activity));
        assertTrue(activity.findViewById(R.id.segment_first_textview).isSelected());

        activity.findViewById(R.id.tabbar_more_layout).performClick();
        NotificationHelper.getInstance().showMissedCall((byte) 1, "10086", false);
        controller.newIntent(tappedNotification());
        assertEquals(0, shownPage(activity));
        assertTrue(activity.findViewById(R.id.segment_second_textview).isSelected());
    }

    private static Intent tappedNotification() {
        android.app.NotificationManager manager = TestSupport.app().getSystemService(android.app.NotificationManager.class);
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        manager.cancelAll();
        return tapped;
    }

    private static int shownPage(MainActivity activity) {
        TabContentScrollView pages = (TabContentScrollView) activity.findViewById(R.id.content_layout);
        int shown = -1;
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertEquals(-1, shown);
                shown = i;
            }
        }
        return shown;
    }
}
