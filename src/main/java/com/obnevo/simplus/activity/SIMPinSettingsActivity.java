/*
 * Presets the PIN of one SIM through a broadcast round trip. sendPinRequest shows a countdown
 * LoadingDialog and broadcasts CMD_PRESET_SIM_PIN with simId and pin to this package.
 * PinResultReceiver, registered in onCreate and unregistered in onDestroy, waits for
 * EVT_PRESET_SIM_PIN, closes the dialog, and for the matching SIM either stores the PIN in
 * CallState and finishes (status 0) or shows a failure toast. The dialog's timeout shows the same
 * toast, and the send button is only visible once the input has four or more characters.
 */
package com.obnevo.simplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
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

public class SIMPinSettingsActivity extends BaseActivity {

    private byte simId;
    private EditText pinInput;
    private LoadingDialog loadingDialog;
    private NavigationBarView navigationBar;
    /**
     * Created together with the activity so that the same instance is registered and later
     * unregistered.
     */
    private PinResultReceiver resultReceiver = new PinResultReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_pin_settings);
        BaseApplication.getInstance().addActivity(this);

        Intent intent = getIntent();
        if (intent != null) {
            simId = intent.getByteExtra("simId", (byte) 0);
        }

        initViews();
        registerResultReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);
        unregisterReceiver(resultReceiver);
    }

    private void initViews() {
        navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
        // Hidden at the start because the input is empty; the text watcher reveals it.
        navigationBar.setRightAreaHidden(true);
        navigationBar.setCallBack(new NavigationBarCallback() {
            @Override
            public void onLeftClick() {
                ActivityUtils.finishActivity(SIMPinSettingsActivity.this);
            }

            @Override
            public void onRightClick() {
                sendPinRequest();
            }
        });

        pinInput = (EditText) findViewById(R.id.simpin_input_edittext);
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks only the length: "123" keeps the button hidden and "1234" shows it,
                // whatever the characters are.
                if (s.toString().length() >= 4) {
                    navigationBar.setRightAreaHidden(false);
                } else {
                    navigationBar.setRightAreaHidden(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void registerResultReceiver() {

        // From API 33 the flag form is used, and RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts from this app; older versions restrict senders with the app's permission
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, resultReceiver.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // A null scheduler runs onReceive on the main thread, so it can touch the dialog and
            // views directly.
            registerReceiver(resultReceiver, resultReceiver.createIntentFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    private class PinResultReceiver extends BroadcastReceiver {

        public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obnevo.simplus.EVT_PRESET_SIM_PIN");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.obnevo.simplus.EVT_PRESET_SIM_PIN")) {
                // A missing simId is treated as SIM 1 and a missing status as success (0).
                byte simIdRsp = intent.getByteExtra("simId", (byte) 1);
                byte status = intent.getByteExtra("status", (byte) 0);
                // Closed on any reply, even one for another SIM; for example, a reply for SIM 2
                // while this screen edits SIM 1 closes the dialog but neither stores the PIN nor
                // finishes.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (simIdRsp == simId) {
                    if (status == 0) {
                        // The PIN is read from the field when the reply arrives, not taken from
                        // what was sent.
                        CallState.getInstance().setPin(simIdRsp, pinInput.getText().toString());
                        ActivityUtils.finishActivity(SIMPinSettingsActivity.this);
                    } else {
                        showFailure();
                    }
                }
            }
        }
    }

    private void sendPinRequest() {
        // CommandRouter.retryLimit sets the dialog's countdown; when it runs out, onTimeout shows
        // the failure toast.
        loadingDialog = new LoadingDialog(this, CommandRouter.retryLimit, new CountdownCallback() {
            @Override
            public void onTimeout() {
                showFailure();
            }
        });
        loadingDialog.show();

        String pin = pinInput.getText().toString();
        Intent intent = new Intent("com.obnevo.simplus.CMD_PRESET_SIM_PIN");
        // setPackage limits delivery of the command to receivers in this app.
        intent.setPackage(getPackageName());
        // Sent as a byte, the same type the reply's simId is compared against.
        intent.putExtra("simId", simId);
        intent.putExtra("pin", pin);
        sendBroadcast(intent);
    }

    private void showFailure() {
        Toast.makeText(this, R.string.str_failed, Toast.LENGTH_SHORT).show();
    }
}
