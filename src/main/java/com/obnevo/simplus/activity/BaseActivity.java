/*
 * Base for the app's screens, giving every subclass a per-instance broadcast receiver, foreground
 * tracking, service start-up and pause bookkeeping. onCreate gives the instance an id and
 * registers StateReceiver. onResume marks the screen as in the foreground, makes it the
 * application's current activity and starts SIMPlusService if the running-services list lacks it.
 * onPause clears the flag and records the pause time under that id. The receiver turns service
 * broadcasts into ConfirmDialogs only while inForeground is true, so a screen that is alive but
 * paused stays silent. Login and logout confirmations lead to doLogin and doLogout, which call
 * ApiTask and update SettingsManager and PreferenceStore from the result.
 */
package com.obnevo.simplus.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.api.ApiParams;
import com.obnevo.simplus.api.ApiTask;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.services.ServiceWatchdog;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.widget.dialog.ConfirmCallback;
import com.obnevo.simplus.widget.dialog.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class BaseActivity extends Activity {
    /**
     * Counts every BaseActivity creation in the process, across all subclasses, starting from 0.
     */
    private static int activityCount;
    /**
     * True between onResume and onPause; the receiver checks it so that only the visible screen
     * shows dialogs.
     */
    private boolean inForeground;
    private int instanceId;
    /**
     * One receiver per instance, registered in onCreate and unregistered in onDestroy, so it hears
     * broadcasts for the whole lifetime and not only while visible.
     */
    private StateReceiver stateReceiver = new StateReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activityCount is static and only goes up, so each instance gets a distinct id for
        // setPauseTime; ids are never reused.
        instanceId = activityCount++;
        registerStateReceiver();
        // On API 28 and later a background-restricted app gets a long warning toast at creation,
        // and a short one again at each resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (activityManager.isBackgroundRestricted()) {
                Toast.makeText(this, R.string.str_backgroud_restricted, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static boolean isServiceRunning(Context context) {
        // The expected class name is built from the package name, so only SIMPlusService under
        // this package counts as a match.
        String serviceName = context.getPackageName() + ".services.SIMPlusService";
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        if(manager != null) {
            // The loop stops at the first class-name match and logs each non-matching entry it
            // passes before that.
            List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo rsi : runningServiceInfos) {
                if (serviceName.equals(rsi.service.getClassName())) {
                    isRunning = true;
                    LogUtils.logWarning("service", "service is alive");
                    break;
                }else{
                    LogUtils.logWarning("service", "service " + rsi.service.getClassName() + " is alive"+" not match: "+serviceName);
                }
            }
        }
        // False when no ActivityManager is available or no entry matches, which makes
        // startServiceIfNeeded try to start the service.
        return isRunning;
    }
    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        LogUtils.logWarning("ACTIVITY", "Entry Forground");
        BaseApplication.getInstance().setCurrentActivity(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (activityManager.isBackgroundRestricted()) {
                Toast.makeText(this, R.string.str_backgroud_restricted, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs on every resume, so a service that has stopped is started again whenever the user
        // returns to any screen.
        startServiceIfNeeded(this);

    }
    public static void startServiceIfNeeded(Context context){
        if(isServiceRunning(context) == false) {
            LogUtils.logWarning("Service", "************ start service.");
            Intent intent = new Intent(context, SIMPlusService.class);
            intent.setAction("com.obnevo.simplus.SIMPLUS_ACTION");
            try {
                // On Android 8.0 and later, startService throws IllegalStateException when the app
                // may not start a background service, and the catch then retries as a foreground
                // service; below 8.0 the exception is only printed and no service is started.
                context.startService(intent);
            }catch (IllegalStateException exception){
                exception.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);//8.0以上
                }
            }
        }else {
            LogUtils.logWarning("Service", "********** service is running.");
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerStateReceiver in onCreate; subclasses unregister their own receivers
        // separately.
        unregisterReceiver(stateReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
        LogUtils.logWarning("ACTIVITY", "Entry backgroud");
        // The pause time is stored under this instance's id, so each open screen keeps its own
        // time.
        BaseApplication.getInstance().setPauseTime(instanceId, System.currentTimeMillis());
        ServiceWatchdog.resetActivity();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.logWarning("ACTIVITY", "Entry backgroud");
    }

    private void registerStateReceiver() {
        // API 33 and later register with RECEIVER_NOT_EXPORTED; older versions accept only senders
        // holding BaseApplication.RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, stateReceiver.buildFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, stateReceiver.buildFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    private class StateReceiver extends BroadcastReceiver {

        /**
         * Every action that onReceive handles must be listed here, or it is never delivered to the
         * switch.
         */
        public IntentFilter buildFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_CONNECT_STATE_CHANGED");
            intentFilter.addAction("ACTION_MAKECALL_FAILED");
            intentFilter.addAction("ACTION_CER_DEVICE_ERROR");
            intentFilter.addAction("ACTION_TRY_LOGIN_ERROR");
            intentFilter.addAction("ACTION_TRY_LOGOUT");
            intentFilter.addAction("ACTION_BLUETOOTH_BLE_SDK_REQUIRED");
            intentFilter.addAction("ACTION_BLUETOOTH_CLOSED");
            intentFilter.addAction("ACTION_BLUETOOTH_NEED_CONTACT_PERMISION");
            intentFilter.addAction("ACTION_BLUETOOTH_NEED_MIC_RECORD_PERMISION");
            intentFilter.addAction("ACTION_BLUETOOTH_NEED_PHONE_STATE_PERMISION");
            intentFilter.addAction("ACTION_BLUETOOTH_NEED_LOCATION_PERMISION");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            assert action != null;
            // Each case shows at most one dialog, and each case except ACTION_TRY_LOGIN_ERROR does
            // nothing while the screen is not in the foreground.
            switch (action) {
                case "ACTION_BLUETOOTH_BLE_SDK_REQUIRED":
                    // The Bluetooth and permission actions share one pattern: a single-button
                    // notice with no callback, whose message is formatted with the app name.
                    if (inForeground) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(BaseActivity.this,
                                getString(R.string.str_notification_title),
                                getString(R.string.str_open_bluetooth_need_ble_sdk, getString(R.string.app_name)),
                                getString(R.string.str_ok_title),
                                null);
                        confirmDialog.show();
                    }
                    break;
                case "ACTION_BLUETOOTH_NEED_CONTACT_PERMISION":
                    if (inForeground) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(BaseActivity.this,
                                getString(R.string.str_notification_title),
                                getString(R.string.str_app_need_read_contact_prompt, getString(R.string.app_name)),
                                getString(R.string.str_ok_title),
                                null);
                        confirmDialog.show();
                    }
                    break;
                case "ACTION_BLUETOOTH_NEED_MIC_RECORD_PERMISION":
                    if (inForeground) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(BaseActivity.this,
                                getString(R.string.str_notification_title),
                                getString(R.string.str_app_need_mic_record_prompt, getString(R.string.app_name)),
                                getString(R.string.str_ok_title),
                                null);
                        confirmDialog.show();
                    }
                    break;
                case "ACTION_BLUETOOTH_NEED_PHONE_STATE_PERMISION":
                    if (inForeground) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(BaseActivity.this,
                                getString(R.string.str_notification_title),
                                getString(R.string.str_app_need_phonestate_prompt, getString(R.string.app_name)),
                                getString(R.string.str_ok_title),
                                null);
                        confirmDialog.show();
                    }
                    break;
                case "ACTION_BLUETOOTH_NEED_LOCATION_PERMISION":
                    if (inForeground) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(BaseActivity.this,
                                getString(R.string.str_notification_title),
                                getString(R.string.str_app_need_location_prompt, getString(R.string.app_name)),
                                getString(R.string.str_ok_title),
                                null);
                        confirmDialog.show();
                    }
                    break;
                case "ACTION_BLUETOOTH_CLOSED":
                    if (inForeground) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(BaseActivity.this,
                                getString(R.string.str_notification_title),
                                getString(R.string.str_open_bluetooth_prompt, getString(R.string.app_name)),
                                getString(R.string.str_ok_title),
                                null);
                        confirmDialog.show();
                    }
                    break;
                case "ACTION_MAKECALL_FAILED":
                    if (inForeground) {
                        // The message comes from the broadcast's errorPrompt extra and is shown
                        // with a single OK button.
                        String errorPrompt = intent.getStringExtra("errorPrompt");
                        showConfirm(getString(R.string.str_notification_title),
                                errorPrompt, getString(R.string.str_ok_title), null);
                    }
                    break;
                case "ACTION_CER_DEVICE_ERROR":
                    // Shown like a call failure, but under the warning title.
                    if (inForeground) {
                        String errorPrompt = intent.getStringExtra("errorPrompt");
                        ConfirmDialog confirmDialog = new ConfirmDialog(BaseActivity.this,
                                getString(R.string.str_warning_title),
                                errorPrompt,
                                getString(R.string.str_ok_title),
                                null);
                        confirmDialog.show();
                    }
                    break;
                case "ACTION_TRY_LOGIN_ERROR":
                    // The account is cleared before the foreground check, so every live screen's
                    // receiver clears it; only the retry prompt needs the foreground.
                    SettingsManager.getInstance().setAccount(null);
                    if (inForeground) {
                        String errorPrompt = intent.getStringExtra("errorPrompt");
                        final String account = intent.getStringExtra("account");
                        final String pwd = intent.getStringExtra("pwd");
                        final String token = intent.getStringExtra("token");
                        // authtype defaults to 1 when the extra is missing; the logout case uses
                        // the same default.
                        final int authType = intent.getIntExtra("authtype", 1);
                        // Two-button prompt: cancel does nothing, and confirm retries the login
                        // with the credentials carried in the broadcast.
                        showConfirm(getString(R.string.str_warning_title),
                                errorPrompt,
                                getString(R.string.str_cancel_title),
                                getString(R.string.str_login_start_force_login),
                                new ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        doLogin(account, pwd, token, authType);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    }
                    break;
                case "ACTION_TRY_LOGOUT":
                    if (inForeground) {
                        final String account = intent.getStringExtra("account");
                        final String pwd = intent.getStringExtra("pwd");
                        final int authType = intent.getIntExtra("authtype", 1);
                        final String token = intent.getStringExtra("token");
                        // Confirming logs out with the broadcast's credentials; cancelling leaves
                        // the stored account as it is.
                        ConfirmDialog dialog = new ConfirmDialog(BaseActivity.this,
                                getString(R.string.str_notification_title),
                                getString(R.string.str_logout_prompt),
                                getString(R.string.str_cancel_title),
                                getString(R.string.str_ok_title),
                                new ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        doLogout(account, pwd, authType, token);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                        dialog.show();
                    }
                    break;
            }
        }
    }

    private void doLogin(String account, String pwd, String token, int authType) {
        JSONObject requestParam = ApiParams.loginParams(account, authType, pwd, 1, token);
        // ApiTask reports back through this callback, which acts only on task id 5, the same id
        // passed here.
        ApiTask.sendRequest(getApplicationContext(), 5, requestParam, new ApiTask.ResultCallback() {
            @Override
            public void onResult(int apiTaskId, int taskResult, int errorCode, Object result) {
                if (apiTaskId == 5) {
                    if (taskResult == 0) {
                        // Records whether any returned entry has isvoip 1; if none does, the
                        // stored bond is cleared below.
                        boolean hasIsvoip = false;
                        try {
                            // A success result is read as a JSONArray of device entries; for
                            // example, [{isvoip:0},{isvoip:1,imei:A}] stores A as the bond. A
                            // parse error ends the loop early and keeps any bond already set, but
                            // if it comes before any isvoip 1 entry the bond is cleared.
                            JSONArray jsonArray = (JSONArray) result;
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(index);
                                int isvoip = jsonObject.getInt("isvoip");
                                if (isvoip == 1) {
                                    hasIsvoip = true;
                                    String imei = jsonObject.getString("imei");
                                    // Every entry with isvoip 1 is stored as the bonded device, so
                                    // with several such entries the last one is kept.
                                    DeviceIdentity deviceIdentity = new DeviceIdentity(imei, "", true);
                                    PreferenceStore.getInstance().setBondInfo(deviceIdentity);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!hasIsvoip) {
                            PreferenceStore.getInstance().clearBondInfo();
                        }
                        // The account is saved on success whatever the device list held, even
                        // after a parse error.
                        SettingsManager.getInstance().setAccount(new SettingsManager.SimAccount(account, pwd));
                    } else if (taskResult == 1) {
                        // Error 12 clears the account and bond and then falls through to default,
                        // so it also toasts the server's message; other codes apart from 240 and
                        // 242 only toast the result cast to a String.
                        switch (errorCode) {
                            case 12:
                            {
                                SettingsManager.getInstance().setAccount(null);
                                PreferenceStore.getInstance().clearBondInfo();
                            }
                            // 继续提示错误信息
                            default:
                                Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_SHORT).show();
                                break;
                            case 240:
                            case 242:              // 网络错误
                                Toast.makeText(getApplicationContext(), getString(R.string.str_network_error_prompt), Toast.LENGTH_SHORT).show();
                                break;

                        }
                    }
                }
            }
        });
    }

    private void doLogout(String account, String pwd, int authType, String token) {
        JSONObject requestParam = ApiParams.tokenParams(account, authType, pwd, token);
        // The callback acts only on task id 6, the id passed to sendRequest here.
        ApiTask.sendRequest(getApplicationContext(), 6, requestParam, new ApiTask.ResultCallback() {
            @Override
            public void onResult(int apiTaskId, int taskResult, int errorCode, Object result) {
                if (apiTaskId == 6) {
                    // A successful logout and error code 6 both clear the stored account and bond;
                    // code 6 shows no toast.
                    if (taskResult == 0) {
                        SettingsManager.getInstance().setAccount(null);
                        PreferenceStore.getInstance().clearBondInfo();
                    } else if (taskResult == 1) {
                        switch (errorCode) {
                            case 6:
                                SettingsManager.getInstance().setAccount(null);
                                PreferenceStore.getInstance().clearBondInfo();
                                break;
                            case 240:
                            case 242:              // 网络错误
                                Toast.makeText(getApplicationContext(), getString(R.string.str_network_error_prompt), Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Single-button form; the callback may be null, as the receiver's call-failure case passes.
     */
    public void showConfirm(String title, String message, String okButtonTitle, ConfirmCallback callback) {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, title, message, okButtonTitle, callback);
        confirmDialog.show();
    }

    /**
     * Two-button form, for prompts that offer both a cancel and a confirm action.
     */
    public void showConfirm(String title, String message, String cancelButtonTitle, String okButtonTitle, ConfirmCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(this, title, message, cancelButtonTitle, okButtonTitle, callback);
        dialog.show();
    }
}
