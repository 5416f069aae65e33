package com.obnevo.simplus.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.server.AccountServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApiTask's requests, through the HTTP client stand-in, against the account server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerApiTest {

    private final AccountServer server = new AccountServer();
    private Application app;

    private static class Result {
        int httpType = -1;
        int resultCode;
        int errorCode;
        Object data;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.start(0);
        PreferenceStore.getInstance().setAppDnsString(app, "baseUrl", server.baseUrl());
        ApiConfig.Endpoints.applyAppDns(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Result send(int httpType, JSONObject params) throws Exception {
        final Result result = new Result();
        ApiTask.sendRequest(app, httpType, params, new ApiTask.ResultCallback() {
            @Override
            public void onResult(int type, int resultCode, int errorCode, Object data) {
                result.httpType = type;
                result.resultCode = resultCode;
                result.errorCode = errorCode;
                result.data = data;
            }
        });
        for (int i = 0; i < 100 && result.httpType == -1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(httpType, result.httpType);
        return result;
    }

    @Test
    public void registerThenLogIn() throws Exception {
        String email = "user+1@example.com";
        String up = BaseApplication.md5("secret1");

        Result reg = send(1, ApiParams.emailParams(email, up));
        assertEquals(0, reg.resultCode);
        Result again = send(1, ApiParams.emailParams(email, up));
        assertEquals(1, again.resultCode);
        assertTrue(((String) again.data).contains("already registered"));

        Result wrong = send(4, ApiParams.loginParams(email, 1, BaseApplication.md5("nope"), 0, "token-one-123"));
        assertEquals(1, wrong.resultCode);
        assertEquals(3, wrong.errorCode);

        Result login = send(4, ApiParams.loginParams(email, 1, up, 0, "token-one-123"));
        assertEquals(0, login.resultCode);
        assertEquals(0, ((JSONArray) login.data).length());

        Result elsewhere = send(4, ApiParams.loginParams(email, 1, up, 0, "token-two-456"));
        assertEquals(1, elsewhere.resultCode);
        Result forced = send(5, ApiParams.loginParams(email, 1, up, 1, "token-two-456"));
        assertEquals(0, forced.resultCode);
    }
}
