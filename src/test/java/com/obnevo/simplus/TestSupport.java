package com.obnevo.simplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnevo.simplus.api.ApiConfig;
import com.obnevo.simplus.box.BoxHotspot;
import com.obnevo.simplus.box.SimBox;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.server.AccountServer;
import com.obnevo.simplus.services.CallState;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the stand-ins started as the app's start command starts them. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the account server replacement on 127.0.0.1 and points the app's server setting at it,
     * for the accounts ("baseUrl") and the tone lists ("mediaUrl").
     */
    public static AccountServer startServer() throws Exception {
        AccountServer server = new AccountServer();
        server.start(0);
        PreferenceStore.getInstance().setAppDnsString(app(), "baseUrl", server.baseUrl());
        PreferenceStore.getInstance().setAppDnsString(app(), "mediaUrl", server.baseUrl());
        ApiConfig.Endpoints.applyAppDns(app());
        return server;
    }

    /** Starts the box's hotspot stand-in on 127.0.0.1 and points the app's box address ("boxUrl") at it. */
    public static BoxHotspot startHotspot() throws Exception {
        BoxHotspot hotspot = new BoxHotspot();
        hotspot.start(0);
        PreferenceStore.getInstance().setAppDnsString(app(), "boxUrl", hotspot.baseUrl());
        ApiConfig.Endpoints.applyAppDns(app());
        return hotspot;
    }

    /** A fresh box stand-in, stored as the bonded box. */
    public static SimBox bondBox() {
        SimBox box = SimBox.reset();
        CallState.getInstance().reset();
        PreferenceStore.getInstance().setBondInfo(new DeviceIdentity(box.imei, box.chipId, 0, box.name));
        return box;
    }

    /** Runs the main looper until the condition holds (at most 10 s); returns whether it held. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The state of the app's thread of this name, null when none runs. */
    public static Thread.State threadState(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                return thread.getState();
            }
        }
        return null;
    }

    /** Takes the view off the screen and puts it back in its place, twice. */
    public static void reattach(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        for (int i = 0; i < 2; i++) {
            parent.removeView(view);
            parent.addView(view, index);
        }
    }

    /** The app's own threads keep adding to the recorded list, so a read that collides with one starts again. */
    public static List<Intent> broadcasts(String action) {
        while (true) {
            try {
                List<Intent> found = new ArrayList<Intent>();
                for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
                    if (action.equals(intent.getAction())) {
                        found.add(intent);
                    }
                }
                return found;
            } catch (java.util.ConcurrentModificationException e) {
                // read again
            }
        }
    }

    /** The texts of the visible TextViews under root, one a line. */
    public static String visibleTexts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
