package com.obnevo.simplus.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.AboutActivity;
import com.obnevo.simplus.activity.DisplaySettingsActivity;
import com.obnevo.simplus.activity.LanguageSettingsActivity;
import com.obnevo.simplus.activity.MainActivity;
import com.obnevo.simplus.activity.PrivacySettingsActivity;
import com.obnevo.simplus.activity.RingtonesActivity;
import com.obnevo.simplus.activity.VoiceSettingsActivity;
import com.obnevo.simplus.adapter.RingtoneAdapter;
import com.obnevo.simplus.box.SimBox;
import com.obnevo.simplus.config.AboutConfig;
import com.obnevo.simplus.data.PickerItem;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.DownloadRingtoneIntentService;
import com.obnevo.simplus.server.AccountServer;
import com.obnevo.simplus.services.SIMPlusService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app settings reached from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private ActivityController<MainActivity> main;
    private ServiceController<SIMPlusService> service;

    @After
    public void restoreSettings() {
        SettingsManager settings = SettingsManager.getInstance();
        settings.setVibrate(true);
        settings.setMuteRing(false);
        settings.setMuteKeyboard(true);
        settings.setShowSmsContent(true);
        settings.setDisplayCarrier(true);
        settings.setLanguageIndex(0);
        settings.setRingtone(null);
        settings.setTexttone(null);
        settings.setAccount(null);
        if (service != null) {
            service.destroy();
            PreferenceStore.getInstance().clearBondInfo();
        }
    }

    /** Starts the app, taps the More tab and then the given cell; returns the screen the cell opened. */
    private <T extends Activity> ActivityController<T> openFromMoreTab(Class<T> screen, int cellId) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tabbar_more_layout).performClick();
        main.get().findViewById(cellId).performClick();
        return startedFrom(main.get(), screen);
    }

    private static <T extends Activity> ActivityController<T> startedFrom(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static void click(Activity activity, int cellId) {
        activity.findViewById(cellId).findViewById(R.id.cell_switch).performClick();
    }

    private SimBox connectBox() {
        SimBox box = TestSupport.bondBox();
        service = Robolectric.buildService(SIMPlusService.class).create();
        assertTrue(TestSupport.waitFor(() -> CallState.getInstance().isInfoReceived()
                && CallState.getInstance().getImei(2).length() > 0));
        return box;
    }

    @Test
    public void voiceSettingsSwitchesAndTones() {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<?> voice = openFromMoreTab(VoiceSettingsActivity.class, R.id.voice_cell_view);
        SettingsManager settings = SettingsManager.getInstance();

        click(voice.get(), R.id.vibrate_cell_view);
        click(voice.get(), R.id.mute_ring_cell_view);
        click(voice.get(), R.id.mute_keyboard_cell_view);
        assertFalse(settings.isVibrate());
        assertTrue(settings.isMuteRing());
        assertFalse(settings.isMuteKeyboard());
        View key = main.get().findViewById(R.id.keyboard_number_5_imagebutton);
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        click(voice.get(), R.id.mute_keyboard_cell_view);
        int before = players.size();
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(before, players.size());

        String[] picked = {"Chime-bright", "Pop-light"};
        int[] cells = {R.id.ringtone_cell_view, R.id.texttone_cell_view};
        for (int i = 0; i < 2; i++) {
            voice.get().findViewById(cells[i]).performClick();
            ActivityController<?> tones = startedFrom(voice.get(), RingtonesActivity.class);
            ListView list = (ListView) tones.get().findViewById(R.id.ringtones_listview);
            list.performItemClick(null, 1, 1);
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
            View row = list.getAdapter().getView(1, null, list);
            assertTrue(TestSupport.visibleTexts(row).contains(picked[i]));
            assertEquals(View.VISIBLE, row.findViewById(R.id.ringtone_check_imageview).getVisibility());
            tones.pause().stop().destroy();
            voice.pause().resume();
            assertTrue(TestSupport.visibleTexts(voice.get().findViewById(cells[i])).contains(picked[i]));
        }
        assertEquals("0/Chime-bright.wav", settings.getRingtone());
        assertEquals("0/Pop-light.wav", settings.getTexttone());
    }

    @Test
    public void privacySwitchDecidesWhetherSmsNotificationsShowTheText() {
        SimBox box = connectBox();
        ActivityController<?> privacy = openFromMoreTab(PrivacySettingsActivity.class, R.id.privacy_cell_view);
        NotificationManager notifications = (NotificationManager)
                TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);

        click(privacy.get(), R.id.sms_content_cell_view);
        box.deliverSms("10086", "Secret code 4321");
        assertTrue(TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1));
        click(privacy.get(), R.id.sms_content_cell_view);
        box.deliverSms("10086", "Open text 1234");
        assertTrue(TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 2));

        StringBuilder shown = new StringBuilder();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            shown.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        assertFalse(shown.toString(), shown.toString().contains("Secret code 4321"));
        assertTrue(shown.toString(), shown.toString().contains("Open text 1234"));
    }

    @Test
    public void displaySwitchHidesTheCarrierName() {
        connectBox();
        ActivityController<?> display = openFromMoreTab(DisplaySettingsActivity.class, R.id.display_cell_view);
        View strip = main.get().findViewById(R.id.status_bar_view);
        assertTrue(TestSupport.waitFor(() -> TestSupport.visibleTexts(strip).contains("China Mobile")));

        click(display.get(), R.id.carrier_cell_view);
        assertTrue(TestSupport.waitFor(() -> !TestSupport.visibleTexts(strip).contains("China Mobile")));
        assertFalse(SettingsManager.getInstance().isDisplayCarrier());
    }

    @Test
    public void languageChoiceAppliesAndIsKeptAfterRestart() {
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<?> language = openFromMoreTab(LanguageSettingsActivity.class, R.id.language_cell_view);
        ListView list = (ListView) language.get().findViewById(R.id.language_listview);
        assertTrue(TestSupport.visibleTexts(list.getAdapter().getView(2, null, list)).contains("简体中文"));
        list.performItemClick(null, 2, 2);
        language.get().findViewById(R.id.right_area_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.visibleTexts(main.get().getWindow().getDecorView()).contains("声音"));

        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("More", TestSupport.app().getString(R.string.str_tabbar_more));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestSupport.visibleTexts(main.get().getWindow().getDecorView()).contains("声音"));
    }

    @Test
    public void aboutPageOpensOnTheBoxAddress() {
        SimBox box = connectBox();
        ActivityController<?> about = openFromMoreTab(AboutActivity.class, R.id.about_cell_view);
        WebView page = (WebView) about.get().findViewById(R.id.webview);
        assertEquals(AboutConfig.apiUrl + "/about.html?country=US&app=SIMPlus&imei1=" + box.slots[0].imei
                + "&imei2=" + box.slots[1].imei + "&model=SP20", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void feedbackOpensWithAccountAndBox() throws Exception {
        SimBox box = connectBox();
        SettingsManager.getInstance().setAccount(new SettingsManager.SimAccount("alice@example.com", "secret1"));
        int opened = FeedbackAPI.openCount;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tabbar_more_layout).performClick();
        main.get().findViewById(R.id.feedback_cell_view).performClick();

        assertEquals(opened + 1, FeedbackAPI.openCount);
        assertEquals("alice@example.com", FeedbackAPI.userNick);
        assertEquals(box.slots[0].imei, FeedbackAPI.appExtInfo.getString("imei1"));
        assertEquals("SP20", FeedbackAPI.appExtInfo.getString("model"));
    }

    /** Opens the Ringtones screen of the given Sounds cell and waits for its listed tones. */
    private static ListView openTones(ActivityController<?> voice, int cellId, int count) {
        voice.get().findViewById(cellId).performClick();
        ListView list = (ListView) startedFrom(voice.get(), RingtonesActivity.class).get()
                .findViewById(R.id.ringtones_listview);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == count));
        return list;
    }

    /** Taps the row's download button and runs the download the screen starts. */
    private static void download(ListView list, int position) {
        RingtoneAdapter adapter = (RingtoneAdapter) list.getAdapter();
        adapter.getView(position, null, list).findViewById(R.id.ringtone_download_imagebutton).performClick();
        Intent download;
        do {
            download = shadowOf(TestSupport.app()).getNextStartedService();
        } while (!download.getComponent().getClassName().equals(DownloadRingtoneIntentService.class.getName()));
        Robolectric.buildService(DownloadRingtoneIntentService.class, download).create().startCommand(0, 1);
        PickerItem item = (PickerItem) adapter.getItem(position);
        assertTrue(TestSupport.waitFor(() -> !item.downloading));
    }

    @Test
    public void listedToneDownloadsAndIsListedAsDownloadedWhenReopened() throws Exception {
        AccountServer server = TestSupport.startServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<?> voice = openFromMoreTab(VoiceSettingsActivity.class, R.id.voice_cell_view);
        // The three bundled tones, then the two the server lists.
        ListView list = openTones(voice, R.id.ringtone_cell_view, 5);
        View row = list.getAdapter().getView(3, null, list);
        assertTrue(TestSupport.visibleTexts(row).contains("Harp-rise"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ringtone_download_imagebutton).getVisibility());

        download(list, 3);
        File saved = new File(TestSupport.app().getFilesDir(), "sounds/ringtones/Harp-rise.mp3");
        assertArrayEquals(Files.readAllBytes(new File(AccountServer.TONES, "ringtones/Harp-rise.mp3").toPath()),
                Files.readAllBytes(saved.toPath()));
        list.performItemClick(null, 3, 3);
        assertEquals("2/" + saved.getAbsolutePath(), SettingsManager.getInstance().getRingtone());

        // A tone the server does not have fails: its spinner stops and its download button stays.
        PickerItem gone = new PickerItem();
        gone.subtitle = "Gone-tone";
        gone.iconUri = server.baseUrl() + AccountServer.TONE_PATH + "ringtones/Gone-tone.mp3";
        ((RingtoneAdapter) list.getAdapter()).addRingtone(gone);
        download(list, 5);
        View failed = list.getAdapter().getView(5, null, list);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.ringtone_download_imagebutton).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.ringtone_downloading_imagebutton).getVisibility());

        ListView reopened = openTones(voice, R.id.ringtone_cell_view, 5);
        row = reopened.getAdapter().getView(3, null, reopened);
        assertEquals(View.GONE, row.findViewById(R.id.ringtone_download_imagebutton).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ringtone_check_imageview).getVisibility());
        server.stop();
    }

    @Test
    public void chosenTextTonePlaysWhenAMessageArrives() throws Exception {
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SimBox box = connectBox();
        AccountServer server = TestSupport.startServer();
        // Knock-double was downloaded before.
        File downloaded = new File(TestSupport.app().getFilesDir(), "sounds/texttones/Knock-double.mp3");
        downloaded.getParentFile().mkdirs();
        Files.copy(new File(AccountServer.TONES, "texttones/Knock-double.mp3").toPath(), downloaded.toPath());
        ActivityController<?> voice = openFromMoreTab(VoiceSettingsActivity.class, R.id.voice_cell_view);
        ListView list = openTones(voice, R.id.texttone_cell_view, 3);

        list.performItemClick(null, 1, 1);
        assertEquals("0/Pop-light.wav", SettingsManager.getInstance().getTexttone());
        box.deliverSms("10086", "First");
        // Started means the tone was found among the bundled text tones.
        textTonePlayed(players);
        list.performItemClick(null, 2, 2);
        box.deliverSms("10086", "Second");
        assertEquals(DataSource.toDataSource(downloaded.getAbsolutePath()), textTonePlayed(players).getDataSource());

        click(voice.get(), R.id.mute_ring_cell_view);
        int before = players.size();
        box.deliverSms("10086", "Third");
        NotificationManager notifications = (NotificationManager)
                TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 3));
        assertEquals(before, players.size());
        assertNull(textToneThread());
        server.stop();
    }

    /**
     * Waits for a new player to start the text tone and its thread to wait in its playing loop, then
     * lets the tone end as a real one would; returns it.
     */
    private static ShadowMediaPlayer textTonePlayed(List<ShadowMediaPlayer> players) {
        int before = players.size();
        assertTrue(TestSupport.waitFor(() -> players.size() == before + 1
                && players.get(before).getState() == ShadowMediaPlayer.State.STARTED
                && textToneThread() == Thread.State.TIMED_WAITING));
        ShadowMediaPlayer tone = players.get(before);
        tone.setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        assertTrue(TestSupport.waitFor(() -> tone.getState() == ShadowMediaPlayer.State.END && textToneThread() == null));
        return tone;
    }

    /** The state of the text tone's thread, null when none runs. */
    private static Thread.State textToneThread() {
        return TestSupport.threadState("Media play receive sms tone");
    }
}
