package com.obnevo.simplus.calls;

import static com.obnevo.simplus.TestSupport.app;
import static com.obnevo.simplus.TestSupport.visibleTexts;
import static com.obnevo.simplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.CallActivity;
import com.obnevo.simplus.activity.MainActivity;
import com.obnevo.simplus.box.SimBox;
import com.obnevo.simplus.services.CallState;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A call the box receives rings the phone; it is answered, rejected, or missed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealtimeAudio.class)
public class IncomingCallTest {
    private static final String CALLER = "13800138000";
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
    private SimBox box;
    private ServiceController<SIMPlusService> service;

    @Before
    public void linkedInBackground() {
        RealtimeAudio.install();
        // Any tone plays; the players made are kept to see the ringtone play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The app is in the background, where a ringing call also shows a notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        box = TestSupport.bondBox();
        service = Robolectric.buildService(SIMPlusService.class).create();
        assertTrue(waitFor(() -> CallState.getInstance().isChannelActive(1)));
    }

    @Test
    public void ringsNotifiesAndIsAnswered() {
        box.ringFrom(CALLER);
        ActivityController<CallActivity> callScreen = Robolectric.buildActivity(CallActivity.class,
                KeypadCallTest.started(CallActivity.class)).setup();
        Activity call = callScreen.get();
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_receive_state_layout).getVisibility());
        String screen = visibleTexts(call.getWindow().getDecorView());
        assertTrue(screen, screen.contains(CALLER) && screen.contains("Incoming call"));
        assertEquals("Incoming call: SIM 1: " + CALLER, notifications());
        assertNotNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("china"));
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED));

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        call.findViewById(R.id.receive_pick_call_imagebutton).performClick();
        TextView timer = call.findViewById(R.id.timer_textview);
        assertTrue(waitFor(() -> timer.getVisibility() == View.VISIBLE));
        assertTrue(waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.END));
        assertTrue(waitFor(() -> TestSupport.threadState("Media play receive call ring") == null));
        assertEquals("", notifications());
        box.remoteHangup();
        assertTrue(waitFor(call::isFinishing));
        // Once the ended call's screen is gone, its call timer's thread is gone too.
        callScreen.pause().stop().destroy();
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread))));
        service.destroy();
    }

    @Test
    public void rejectedOrUnansweredIsMissed() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ring thread is held before it reaches playback until the call is rejected; it rings no more then.
        CountDownLatch rejected = new CountDownLatch(1);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            try {
                rejected.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        box.ringFrom(CALLER);
        Activity call = KeypadCallTest.openScreen(CallActivity.class);
        call.findViewById(R.id.receive_end_call_imagebutton).performClick();
        assertTrue(waitFor(call::isFinishing));
        assertTrue(waitFor(() -> CallState.getInstance().getCallStage() == 0));
        rejected.countDown();
        assertTrue(waitFor(() -> TestSupport.threadState("Media play receive call ring") == null));

        box.ringFrom(CALLER);
        KeypadCallTest.openScreen(CallActivity.class);
        box.remoteHangup();
        assertTrue(waitFor(() -> notifications().equals("Missed call: SIM 1: " + CALLER + "\nMissed call: SIM 1: " + CALLER)));
        TextView badge = main.findViewById(R.id.tabbar_messages_badge_textview);
        assertTrue(waitFor(() -> badge.isShown() && badge.getText().toString().equals("2")));
        main.findViewById(R.id.segment_second_textview).performClick();
        ListView list = (ListView) ((PullToRefreshListView) main.findViewById(R.id.messages_listview)).getRefreshableView();
        KeypadCallTest.row(list, CALLER + "\n(2)");
        service.destroy();
    }

    /** The posted notifications, "title: text" a line. */
    private static String notifications() {
        StringBuilder out = new StringBuilder();
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            out.append(out.length() > 0 ? "\n" : "").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out.toString();
    }
}
