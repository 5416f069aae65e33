package com.obnevo.simplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obnevo.simplus.box.BoxHotspot;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.server.AccountServer;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.SIMPlusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command, mvn -q test -Dtest=StartApp: the app started as the phone starts it (the
 * manifest's Application and launcher activity, then the service the screen starts), under
 * Robolectric, with a bonded box stand-in, a stored account, the account server replacement and
 * the box's hotspot stand-in.
 * Prints the screen's texts and writes it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AccountServer server = TestSupport.startServer();
        BoxHotspot hotspot = TestSupport.startHotspot();
        TestSupport.bondBox();
        SettingsManager.getInstance().setAccount(new SettingsManager.SimAccount("user@example.com", "secret"));
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent start;
        do {
            start = shadowOf(TestSupport.app()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(SIMPlusService.class.getName()));
        ServiceController<SIMPlusService> service = Robolectric.buildService(SIMPlusService.class, start)
                .create().startCommand(0, 1);
        assertTrue(TestSupport.waitFor(() -> CallState.getInstance().hasReceived(2)
                && CallState.getInstance().isInfoReceived()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(TestSupport.visibleTexts(screen) + "Screen written to target/main-screen.png");
        service.destroy();
        server.stop();
        hotspot.stop();
    }
}
