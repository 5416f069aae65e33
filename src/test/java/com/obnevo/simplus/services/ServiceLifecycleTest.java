package com.obnevo.simplus.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obnevo.simplus.activity.TexttonesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Collections;

/** The service starts when a screen resumes and at boot, and stops when the app stays in the background. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest {

    @Test
    public void startsOnResumeAndBootStopsInBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(TexttonesActivity.class).setup();
        assertStartsService(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertStartsService(start);

        ServiceController<SIMPlusService> service = Robolectric.buildService(SIMPlusService.class, start).create()
                .startCommand(0, 1);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // Half a minute in the background without any activity.
        Field lastActivity = ServiceWatchdog.class.getDeclaredField("lastActivity");
        lastActivity.setAccessible(true);
        lastActivity.setLong(null, System.currentTimeMillis() - 31000);
        Intent stop = null;
        for (int i = 0; i < 50 && stop == null; i++) {
            Thread.sleep(100);
            stop = shadowOf(app).getNextStoppedService();
        }
        assertEquals(SIMPlusService.class.getName(), stop.getComponent().getClassName());
        service.destroy();
    }

    private static void assertStartsService(Intent intent) {
        assertEquals(SIMPlusService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.obnevo.simplus.SIMPLUS_ACTION", intent.getAction());
    }
}
