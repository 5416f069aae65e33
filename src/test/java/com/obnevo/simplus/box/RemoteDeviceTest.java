package com.obnevo.simplus.box;

import static com.obnevo.simplus.TestSupport.app;
import static com.obnevo.simplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.RemoteDevicesActivity;
import com.obnevo.simplus.activity.ScanActivity;
import com.obnevo.simplus.api.ApiParams;
import com.obnevo.simplus.api.ApiTask;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.server.AccountServer;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.SIMPlusService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Finding the box (BLE scan, its hotspot), bonding it, its admin page and tethering, from the screens. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceTest {

    private AccountServer server;
    private BoxHotspot hotspot;
    private ServiceController<SIMPlusService> service;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        hotspot = TestSupport.startHotspot();
        PreferenceStore.getInstance().clearBondInfo();
    }

    @After
    public void tearDown() {
        service.destroy();
        hotspot.stop();
        server.stop();
    }

    @Test
    public void findOverHotspotShowsTheBoxAndItsAdminPage() {
        SimBox box = SimBox.reset();
        service = Robolectric.buildService(SIMPlusService.class).create();
        RemoteDevicesActivity screen = Robolectric.buildActivity(RemoteDevicesActivity.class).setup().get();
        Button button = screen.findViewById(R.id.bond_button);
        assertEquals(screen.getString(R.string.str_search_button_title), button.getText().toString());
        button.performClick();
        TextView name = screen.findViewById(R.id.device_name_textview);
        assertTrue(waitFor(() -> ("SPR" + box.imei.substring(8)).equals(name.getText().toString())));
        assertEquals(screen.getString(R.string.str_bond_button_title), button.getText().toString());
        assertTrue(waitFor(() -> screen.findViewById(R.id.device_page_area_layout).getVisibility() == View.VISIBLE));
        screen.findViewById(R.id.admin_page_cell_view).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(hotspot.baseUrl() + "/#networkPage", page.getDataString());
    }

    @Test
    public void scanFindsTheAdvertisingBoxWhichBondsThenUnbonds() {
        SimBox box = SimBox.reset();
        CallState.getInstance().reset();
        BoxAdvert.advertise(app(), box, -50);
        shadowOf(app()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        logIn("user@example.com", "up-md5");
        service = Robolectric.buildService(SIMPlusService.class).create();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.findViewById(R.id.scan_imagebutton).performClick();
        ListView list = scan.findViewById(R.id.scan_listview);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        shadowOf(list).populateItems();
        assertEquals(box.name + "\n", TestSupport.visibleTexts(list));
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(scan).getNextStartedActivity();
        assertEquals(RemoteDevicesActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<RemoteDevicesActivity> screen = Robolectric.buildActivity(RemoteDevicesActivity.class,
                open).setup();
        Button button = screen.get().findViewById(R.id.bond_button);
        assertEquals(screen.get().getString(R.string.str_bond_button_title), button.getText().toString());
        button.performClick();
        assertTrue(waitFor(() -> CallState.getInstance().isLinkUp()));
        assertEquals(box.chipId, PreferenceStore.getInstance().getBondInfo().getClientId());
        screen.pause().resume();
        assertEquals(screen.get().getString(R.string.str_debond_button_title), button.getText().toString());
        button.performClick();
        assertTrue(waitFor(() -> !CallState.getInstance().isLinkUp()));
        assertNull(PreferenceStore.getInstance().getBondInfo());
    }

    @Test
    public void tetheringOnAndOffIsConfirmed() {
        SimBox box = TestSupport.bondBox();
        service = Robolectric.buildService(SIMPlusService.class).create();
        assertTrue(waitFor(() -> CallState.getInstance().isReady()));
        RemoteDevicesActivity screen = Robolectric.buildActivity(RemoteDevicesActivity.class).setup().get();
        CompoundButton tethering = screen.findViewById(R.id.sim_tethering_cell_view).findViewById(R.id.cell_switch);
        for (boolean on : new boolean[]{true, false}) {
            tethering.performClick();
            Dialog waiting = ShadowDialog.getLatestDialog();
            assertTrue(waitFor(() -> box.tethering == on && !waiting.isShowing()));
            assertEquals(on, tethering.isChecked());
            assertEquals(on, screen.findViewById(R.id.sim_wifi_cell_view).getVisibility() != View.VISIBLE);
        }
    }

    /** Registers and logs in through ApiTask with this phone's token, as the login screen does. */
    private static void logIn(String email, String up) {
        for (JSONObject params : new JSONObject[]{ApiParams.emailParams(email, up),
                ApiParams.loginParams(email, 1, up, 1, SIMPlusService.getToken())}) {
            int[] error = {-1};
            ApiTask.sendRequest(app(), params.has("email") ? 1 : 5, params, (type, result, e, data) -> error[0] = e);
            assertTrue(waitFor(() -> error[0] == 0));
        }
        SettingsManager.getInstance().setAccount(new SettingsManager.SimAccount(email, up));
    }
}
