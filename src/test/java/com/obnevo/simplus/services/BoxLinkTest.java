package com.obnevo.simplus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.box.SimBox;
import com.obnevo.simplus.command.PacketTypes;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.data.prefs.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

/** With a bonded box stored, the service's link comes up and the box's status reaches CallState. */
@RunWith(RobolectricTestRunner.class)
public class BoxLinkTest {

    @Test
    public void bondedBoxLinksAndReportsItsState() throws Exception {
        SimBox box = SimBox.reset();
        CallState.getInstance().reset();
        PreferenceStore.getInstance().setBondInfo(new DeviceIdentity(box.imei, box.chipId, 0, box.name));
        ServiceController<SIMPlusService> service = Robolectric.buildService(SIMPlusService.class).create();
        CallState state = CallState.getInstance();
        for (int i = 0; i < 200 && !(state.isInfoReceived() && state.hasReceived(2)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(box.commands.containsAll(Arrays.asList(PacketTypes.DEV_CHECK, PacketTypes.IMEI_INFO,
                PacketTypes.VERSION)));
        assertTrue(state.isLinkUp() && state.isReady() && state.hasReceived(1) && state.isInfoReceived());
        assertEquals(box.slots[0].signal, state.getChannelSignal(1));
        assertEquals(46000, state.getChannelPlmn(1));
        assertEquals(46001, state.getChannelPlmn(2));
        assertEquals(box.slots[1].imei, state.getImei(2));
        assertEquals("SP20", state.getVersionCode());
        assertEquals(box.chipId, state.getMacAddress());
        for (String action : Arrays.asList("com.obnevo.simplus.EVT_DEV_CHECK",
                "com.obnevo.simplus.EVT_IMEI_INFO", "com.obnevo.simplus.EVT_FIRMWARE_VERSION")) {
            assertFalse(TestSupport.broadcasts(action).isEmpty());
        }
        List<Intent> connects = TestSupport.broadcasts("ACTION_CONNECT_STATE_CHANGED");
        Intent connected = connects.get(connects.size() - 1);
        assertEquals(1, connected.getIntExtra("connect_state", 0));
        assertEquals(box.imei, connected.getStringExtra("device_address"));

        service.destroy();
        assertFalse(state.isLinkUp());
    }
}
