package com.obnevo.simplus.account;

import static com.obnevo.simplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.LoginActivity;
import com.obnevo.simplus.activity.MainActivity;
import com.obnevo.simplus.activity.PasswordSettingActivity;
import com.obnevo.simplus.api.ApiParams;
import com.obnevo.simplus.api.ApiTask;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.config.AboutConfig;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.server.AccountServer;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/** The account jobs, from the More tab, against the account server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String EMAIL = "user@example.com";
    private static final String UP = BaseApplication.md5("secret1");

    private AccountServer server;
    private ServiceController<SIMPlusService> service;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        SettingsManager.getInstance().setAccount(null);
        PreferenceStore.getInstance().clearBondInfo();
        PreferenceStore.getInstance().setUserAgreementChecked(true);
        service = Robolectric.buildService(SIMPlusService.class).create();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    @Test
    public void registerThenSameEmailShowsServerError() {
        LoginActivity login = openAccountCell(LoginActivity.class).get();
        for (String shown : new String[]{"Account " + EMAIL + " created, you can log in now",
                "The email " + EMAIL + " is already registered"}) {
            fill(login, R.id.login_account_input_edittext, EMAIL);
            fill(login, R.id.login_password_input_edittext, "secret1");
            login.findViewById(R.id.login_create_button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
            assertTrue(waitFor(() -> shown.equals(ShadowToast.getTextOfLatestToast())));
        }
    }

    @Test
    public void logInClosesLoginAndMoreTabShowsAccount() {
        request(1, ApiParams.emailParams(EMAIL, UP));
        LoginActivity login = openAccountCell(LoginActivity.class).get();
        logIn(login, "wrong-1");
        assertTrue(waitFor(() -> dialogText().contains("Wrong password for " + EMAIL)));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        logIn(login, "secret1");
        assertTrue(waitFor(login::isFinishing));
        assertTrue(TestSupport.visibleTexts(main.get().findViewById(R.id.account_cell_layout)).contains(EMAIL));
        // The typed password is not kept on the phone in clear.
        assertFalse(TestSupport.app().getSharedPreferences("GlobalData", 0).getAll().toString().contains("secret1"));
    }

    @Test
    public void emptyFieldOrUntickedAgreementRefusedBeforeRequest() {
        LoginActivity login = openAccountCell(LoginActivity.class).get();
        fill(login, R.id.login_account_input_edittext, "");
        login.findViewById(R.id.login_start_login_button).performClick();
        assertEquals(login.getString(R.string.str_login_account_input_hint), ShadowToast.getTextOfLatestToast());
        fill(login, R.id.login_account_input_edittext, EMAIL);
        fill(login, R.id.login_password_input_edittext, "");
        login.findViewById(R.id.login_start_login_button).performClick();
        assertEquals("Password required", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.login_create_button).performClick();
        assertEquals(3, ShadowToast.shownToastCount());
        login.findViewById(R.id.login_agreement_check).performClick();
        assertFalse(login.findViewById(R.id.login_start_login_button).isEnabled());
        assertFalse(login.findViewById(R.id.login_create_button).isEnabled());
        assertTrue(TestSupport.broadcasts("ACTION_TRY_LOGIN").isEmpty());
        assertNull(ShadowDialog.getLatestDialog());

        // The agreement link shows the agreement page; its links open in full.
        login.findViewById(R.id.login_agreement_text).performClick();
        WebView page = webViewIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(AboutConfig.apiUrl + "/agreement.html", shadowOf(page).getLastLoadedUrl());
        Uri link = Uri.parse(AboutConfig.apiUrl + "/privacy.html");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> link));
        assertEquals(link.toString(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void inUseElsewhereOffersForcedLogIn() {
        request(1, ApiParams.emailParams(EMAIL, UP));
        request(4, ApiParams.loginParams(EMAIL, 1, UP, 0, "another-phone-token"));
        LoginActivity login = openAccountCell(LoginActivity.class).get();
        logIn(login, "secret1");
        assertTrue(waitFor(() -> dialogText().contains("is in use on")));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(waitFor(login::isFinishing));
        assertEquals(EMAIL, SettingsManager.getInstance().getAccount().name);
    }

    @Test
    public void logOutFromMoreTabClearsAccountAndBox() {
        String token = SIMPlusService.getToken();
        request(1, ApiParams.emailParams(EMAIL, UP));
        request(4, ApiParams.loginParams(EMAIL, 1, UP, 0, token));
        request(8, ApiParams.deviceAuthParams(EMAIL, 1, token, "864000000000001", "chip-1"));
        ActivityController<LoginActivity> login = openAccountCell(LoginActivity.class);
        logIn(login.get(), "secret1");
        assertTrue(waitFor(login.get()::isFinishing));
        assertEquals("864000000000001", PreferenceStore.getInstance().getBondInfo().getImei());
        login.pause().destroy();
        main.resume();
        main.get().findViewById(R.id.account_cell_logout_button).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(waitFor(() -> SettingsManager.getInstance().getAccount() == null));
        assertNull(PreferenceStore.getInstance().getBondInfo());
        assertTrue(TestSupport.visibleTexts(main.get().findViewById(R.id.account_cell_layout))
                .contains(main.get().getString(R.string.str_unlogin_title)));
    }

    @Test
    public void changePasswordChecksThenNewOneLogsIn() {
        request(1, ApiParams.emailParams(EMAIL, UP));
        SettingsManager.getInstance().setAccount(new SettingsManager.SimAccount(EMAIL, UP));
        PasswordSettingActivity screen = openAccountCell(PasswordSettingActivity.class).get();
        fill(screen, R.id.login_current_pwd_input_edittext, "secret1");
        String[][] tries = {{"abc12", "abc12", screen.getString(R.string.str_new_password_too_short)},
                {"secret22", "secret23", screen.getString(R.string.str_new_password_mismatch)},
                {"secret22", "secret22", screen.getString(R.string.str_new_password_success)}};
        for (String[] attempt : tries) {
            fill(screen, R.id.login_new_pwd_input_edittext, attempt[0]);
            fill(screen, R.id.login_repeat_new_pwd_input_edittext, attempt[1]);
            screen.findViewById(R.id.login_change_pwd_button).performClick();
            if (attempt == tries[2]) {
                ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
            }
            assertTrue(waitFor(() -> attempt[2].equals(ShadowToast.getTextOfLatestToast())));
        }
        assertTrue(screen.isFinishing());
        assertEquals(0, request(4, ApiParams.loginParams(EMAIL, 1, BaseApplication.md5("secret22"), 0, "t")));
        assertEquals(3, request(4, ApiParams.loginParams(EMAIL, 1, UP, 0, "t")));
    }

    /** Clicks the More tab's account cell and starts the screen it opens; the main screen goes behind it. */
    private <T extends Activity> ActivityController<T> openAccountCell(Class<T> screen) {
        main.pause();
        main.get().findViewById(R.id.account_cell_layout).performClick();
        return Robolectric.buildActivity(screen, shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    private static void logIn(LoginActivity login, String password) {
        fill(login, R.id.login_account_input_edittext, EMAIL);
        fill(login, R.id.login_password_input_edittext, password);
        login.findViewById(R.id.login_start_login_button).performClick();
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? TestSupport.visibleTexts(dialog.getWindow().getDecorView()) : "";
    }

    private static WebView webViewIn(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    /** A request from elsewhere (another phone or a browser) through ApiTask; returns the server's error code. */
    private static int request(int task, JSONObject params) {
        int[] errorCode = {-1};
        ApiTask.sendRequest(TestSupport.app(), task, params, (type, result, error, data) -> errorCode[0] = error);
        assertTrue(waitFor(() -> errorCode[0] >= 0));
        return errorCode[0];
    }
}
