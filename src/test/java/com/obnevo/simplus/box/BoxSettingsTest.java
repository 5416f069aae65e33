package com.obnevo.simplus.box;

import static com.obnevo.simplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.APNSettingsActivity;
import com.obnevo.simplus.activity.CallForwardingActivity;
import com.obnevo.simplus.activity.SIMManagerActivity;
import com.obnevo.simplus.activity.SIMPinActivity;
import com.obnevo.simplus.activity.WiFiSettingsActivity;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.SIMPlusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The box's settings screens, each round trip through the service to the box stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class BoxSettingsTest {

    private SimBox box;
    private ServiceController<SIMPlusService> service;

    @Before
    public void setUp() {
        box = TestSupport.bondBox();
        service = Robolectric.buildService(SIMPlusService.class).create();
        assertTrue(waitFor(() -> CallState.getInstance().isReady()));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void wifiSettingsReadAndSaved() {
        WiFiSettingsActivity screen = Robolectric.buildActivity(WiFiSettingsActivity.class).setup().get();
        EditText ssid = screen.findViewById(R.id.wifi_ssid_input_edittext);
        assertTrue(waitFor(() -> box.hotspotName.equals(ssid.getText().toString())));
        assertEquals(box.hotspotPassword, ((EditText) screen.findViewById(R.id.wifi_password_input_edittext))
                .getText().toString());
        ssid.setText("Road box");
        save(screen);
        assertTrue(waitFor(screen::isFinishing));
        assertEquals("Road box", box.hotspotName);
    }

    @Test
    public void apnReadAndSavedEmptyRefused() {
        box.slots[0].apnName = "web";
        box.slots[0].apnPassword = "web123";
        APNSettingsActivity screen = Robolectric.buildActivity(APNSettingsActivity.class).setup().get();
        EditText apn = screen.findViewById(R.id.apn_input_edittext);
        assertTrue(waitFor(() -> "cmnet".equals(apn.getText().toString())));
        apn.setText("");
        save(screen);
        assertTrue(waitFor(() -> screen.getString(R.string.str_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(screen.isFinishing());
        apn.setText("internet");
        save(screen);
        assertTrue(waitFor(screen::isFinishing));
        assertEquals("internet", box.slots[0].apn);
        assertEquals("web", box.slots[0].apnName);
        assertEquals("web123", box.slots[0].apnPassword);
    }

    @Test
    public void simPinSentOnlyWithFourDigits() throws Exception {
        Activity screen = open(Robolectric.buildActivity(SIMPinActivity.class).setup().get(), R.id.sim_1_cell_view);
        EditText pin = screen.findViewById(R.id.simpin_input_edittext);
        View send = screen.findViewById(R.id.right_area_layout);
        pin.setText("123");
        assertEquals(View.GONE, send.getVisibility());
        pin.setText("1234");
        send.performClick();
        assertTrue(waitFor(screen::isFinishing));
        assertEquals("1234", box.slots[0].pin);
    }

    @Test
    public void simOneAndTwoRenamed() throws Exception {
        ActivityController<SIMManagerActivity> manager = Robolectric.buildActivity(SIMManagerActivity.class).setup();
        assertTrue(TestSupport.visibleTexts(manager.get().findViewById(R.id.sim_2_cell_view)).startsWith("SIM 2\n"));
        for (int cell : new int[]{R.id.sim_1_cell_view, R.id.sim_2_cell_view}) {
            Activity settings = open(manager.get(), cell);
            EditText name = settings.findViewById(R.id.sim_name_input_edittext);
            // A SIM never renamed opens with its default name.
            assertEquals(cell == R.id.sim_1_cell_view ? "SIM 1" : "SIM 2", name.getText().toString());
            name.setText(cell == R.id.sim_1_cell_view ? "Work" : "Travel");
            save(settings);
            assertTrue(settings.isFinishing());
        }
        manager.pause().resume();
        String shown = TestSupport.visibleTexts(manager.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Work\n") && shown.contains("Travel\n"));
    }

    @Test
    public void callForwardingQueriedEnabledWithNumberDisabled() throws Exception {
        box.slots[0].forward[1] = "10086";
        Activity settings = open(Robolectric.buildActivity(CallForwardingActivity.class).setup().get(),
                R.id.sim_1_cell_view);
        View unconditional = settings.findViewById(R.id.uncondictional_cell_view);
        View busy = settings.findViewById(R.id.busy_cell_view);
        String off = settings.getString(R.string.str_call_forward_function_disable);
        assertTrue(waitFor(() -> TestSupport.visibleTexts(busy).contains("10086")));
        busy.performClick();
        assertEquals(1, shadowOf(settings).getNextStartedActivity().getByteExtra("cfType", (byte) 0));
        CompoundButton unconditionalSwitch = unconditional.findViewById(R.id.cell_switch);
        unconditionalSwitch.performClick();
        Activity input = next(settings);
        ((EditText) input.findViewById(R.id.simpin_input_edittext)).setText("13800138000");
        save(input);
        assertTrue(waitFor(input::isFinishing));
        assertEquals("13800138000", box.slots[0].forward[0]);
        assertTrue(TestSupport.visibleTexts(unconditional).contains("13800138000"));
        assertEquals(View.GONE, busy.findViewById(R.id.cell_switch).getVisibility());
        unconditionalSwitch.performClick();
        assertTrue(waitFor(() -> TestSupport.visibleTexts(unconditional).contains(off)));
        assertTrue(TestSupport.visibleTexts(busy).contains(off));
        assertNull(box.slots[0].forward[1]);
    }

    /** Clicks a cell on the screen and starts the screen it opens. */
    private static Activity open(Activity from, int cell) throws Exception {
        from.findViewById(cell).performClick();
        return next(from);
    }

    /** Starts the screen the given one opened last. */
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The navigation bar's right button. */
    private static void save(Activity screen) {
        screen.findViewById(R.id.right_button).performClick();
    }
}
