/*
 * Reads and edits the APN for SIM 1 by exchanging app-local broadcasts with the command layer.
 * Each onResume shows a loading dialog and sends CMD_GET_APN, and the EVT_GET_APN reply fills the
 * three input fields. The navigation bar's right button sends CMD_APN_CONFIG with the current
 * field text under a second dialog. The EVT_APN_CONFIG reply then either closes the screen or
 * shows a failure toast. The two LoadingDialog fields are the state shared by the request methods,
 * the receiver and the timeout callbacks, and dismissDialogs clears both so that a reply or
 * timeout ends whichever wait is showing.
 */
package com.obnevo.simplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.command.CommandRouter;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.widget.dialog.CountdownCallback;
import com.obnevo.simplus.widget.dialog.LoadingDialog;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

public class APNSettingsActivity extends BaseActivity {

    private EditText apnInput;
    private EditText nameInput;
    private EditText passwordInput;
    private TextView plmnText;

    /**
     * Set by requestApn and nulled by the read reply or by dismissDialogs; null means no read is
     * waiting.
     */
    private LoadingDialog loadingDialog;
    /**
     * Set by saveApn for the wait on the save reply; both the status reply and the timeouts null
     * it through dismissDialogs.
     */
    private LoadingDialog saveDialog;

    /**
     * Created with the activity, so the instance registered in onCreate is the same one
     * unregistered in onDestroy.
     */
    private ApnReceiver apnReceiver = new ApnReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apn_settings);
        BaseApplication.getInstance().addActivity(this);
        initViews();
        // The receiver is registered here, before onResume sends the first request, so the reply
        // always has a listener.
        registerApnReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the fields are requested again each time and the
        // reply overwrites any unsaved edits.
        requestApn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);
        // Pairs with registerApnReceiver; without it the receiver would stay registered after the
        // activity is gone.
        unregisterReceiver(apnReceiver);
    }

    private void initViews() {
        NavigationBarView navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
        navigationBar.setCallBack(new NavigationBarCallback() {
            @Override
            public void onLeftClick() {
                ActivityUtils.finishActivity(APNSettingsActivity.this);
            }
            @Override
            public void onRightClick() {
                saveApn();
            }
        });
        plmnText = (TextView) findViewById(R.id.apn_plmn_textview);
        apnInput = (EditText) findViewById(R.id.apn_input_edittext);
        nameInput = (EditText) findViewById(R.id.apn_name_input_edittext);
        passwordInput = (EditText) findViewById(R.id.apn_password_input_edittext);
        // Whatever getChannelPlmn(1) returns is shown as a number in the PLMN field.
        plmnText.setText(String.valueOf(CallState.getInstance().getChannelPlmn(1)));
    }

    private void registerApnReceiver() {
        // From API 33 a runtime receiver must say whether it is exported, and NOT_EXPORTED limits
        // it to this app's broadcasts; older versions instead require senders to hold
        // BaseApplication.RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(apnReceiver, apnReceiver.buildFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(apnReceiver, apnReceiver.buildFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    private class ApnReceiver extends BroadcastReceiver {

        public IntentFilter buildFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obnevo.simplus.EVT_APN_CONFIG");
            intentFilter.addAction("com.obnevo.simplus.EVT_GET_APN");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Read reply: only the loading dialog is closed here, so a save dialog that is showing
            // is left alone.
            if (action.equals("com.obnevo.simplus.EVT_GET_APN")) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // The reply fills all three fields, so a save sends the stored name and password
                // back unless the user changes them.
                apnInput.setText(intent.getStringExtra("apn"));
                nameInput.setText(intent.getStringExtra("name"));
                passwordInput.setText(intent.getStringExtra("password"));

            } else if (action.equals("com.obnevo.simplus.EVT_APN_CONFIG")) {
                // A missing status extra defaults to 0 and counts as success, which closes the
                // screen; any non-zero byte is a failure.
                byte status = intent.getByteExtra("status", (byte) 0);
                if (status == 0) {
                    dismissDialogs();
                    ActivityUtils.finishActivity(APNSettingsActivity.this);
                } else {
                    dismissDialogs();
                    showSaveFailure();
                }
            }
        }
    }

    private void requestApn() {
        // The dialog counts down using CommandRouter.retryLimit; if no EVT_GET_APN arrives in
        // time, onTimeout closes every dialog and shows the failure toast.
        loadingDialog = new LoadingDialog(this, CommandRouter.retryLimit, new CountdownCallback() {
            @Override
            public void onTimeout() {
                dismissDialogs();
                showReadFailure();
            }
        });
        loadingDialog.show();
        Intent request = new Intent("com.obnevo.simplus.CMD_GET_APN");
        // setPackage keeps the command inside this app, so only its own receivers get it.
        request.setPackage(getPackageName());
        sendBroadcast(request);
    }

    private void saveApn() {
        // The field text is captured at the moment the button is pressed, including anything the
        // read reply filled in.
        String apn = apnInput.getText().toString();
        String name = nameInput.getText().toString();
        String password = passwordInput.getText().toString();

        saveDialog = new LoadingDialog(this, CommandRouter.retryLimit, new CountdownCallback() {
            @Override
            public void onTimeout() {
                dismissDialogs();
                showSaveFailure();
            }
        });
        saveDialog.show();
        Intent intent = new Intent("com.obnevo.simplus.CMD_APN_CONFIG");
        // The save always targets SIM id 1, the same channel whose PLMN is shown.
        intent.putExtra("simId", (byte) 1);
        intent.putExtra("apn", apn);
        intent.putExtra("name", name);
        intent.putExtra("password", password);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The read and save failure paths show the same str_failed message.
     */
    private void showReadFailure(){
        Toast.makeText(this, R.string.str_failed, Toast.LENGTH_SHORT).show();
    }
    private void showSaveFailure(){
        Toast.makeText(this, R.string.str_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes and forgets both waits; every reply and timeout path calls it except the read reply,
     * which handles only its own dialog.
     */
    private void dismissDialogs() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (saveDialog != null) {
            saveDialog.dismiss();
            saveDialog = null;
        }
    }

}
