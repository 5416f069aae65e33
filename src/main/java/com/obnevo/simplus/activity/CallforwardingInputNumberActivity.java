/*
 * Collects a forwarding number for the SIM and forwarding type passed in the simId and cfType
 * extras, and sends it as a CMD_SET_CALL_FORWARD broadcast with option 1. The navigation bar's
 * right (submit) area stays hidden while the field is empty. InputNumberReceiver is registered in
 * onCreate and unregistered in onDestroy, and it watches the same reply actions as the settings
 * screen. A status event for this SIM and type with cause 0 closes the screen, and the failure
 * paths dismiss the LoadingDialog and show a toast. While it is still registered, the settings
 * screen's own receiver records the same status event, and its onResume redraws from it.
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
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.widget.dialog.LoadingDialog;
import com.obnevo.simplus.widget.dialog.CountdownCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;

public class CallforwardingInputNumberActivity extends BaseActivity {
    private EditText numberInput;
    /**
     * Defaults to 0 without the extra; together with cfType it filters which replies apply to this
     * screen.
     */
    private byte simId;
    private byte cfType;
    private LoadingDialog submitDialog;
    private NavigationBarView navigationBar;
    private InputNumberReceiver statusReceiver = new InputNumberReceiver();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_forwarding_input_number);
        BaseApplication.getInstance().addActivity(this);

        Intent intent = getIntent();
        if (intent != null) {
            simId = intent.getByteExtra("simId", (byte)0);
            cfType = intent.getByteExtra("cfType", (byte)0);
        }

        initViews();
        registerStatusReceiver();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);
        unregisterReceiver(statusReceiver);
    }

    private void initViews() {
        navigationBar = (NavigationBarView)findViewById(R.id.navigationbar_view);
        // Hidden at start because the field starts empty; onTextChanged shows it once the field
        // holds at least one character.
        navigationBar.setRightAreaHidden(true);
        navigationBar.setCallBack(new NavigationBarCallback() {

            @Override
            public void onRightClick() {
                // submit number
                submitNumber();
            }

            @Override
            public void onLeftClick() {
                ActivityUtils.finishActivity(CallforwardingInputNumberActivity.this);
            }
        });

        numberInput = (EditText)findViewById(R.id.simpin_input_edittext);
        numberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character counts, including spaces; the text is sent as typed.
                int numberLength = s.toString().length();
                if(numberLength > 0) {
                    navigationBar.setRightAreaHidden(false);
                }
                else {
                    navigationBar.setRightAreaHidden(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }});

        // Types 0 to 3 get their condition's title; any other type falls back to a SIM label, SIM
        // 2 for simId 2 and SIM 1 otherwise.
        if (cfType == 0) {
            navigationBar.setTitle(getString(R.string.str_call_forward_uncondictional_cell));
        } else if (cfType == 1) {
            navigationBar.setTitle(getString(R.string.str_call_forward_buby_cell));
        } else if (cfType == 2) {
            navigationBar.setTitle(getString(R.string.str_call_forward_no_answer_cell));
        } else if (cfType == 3) {
            navigationBar.setTitle(getString(R.string.str_call_forward_unreachable_cell));
        } else {
            String simTitle = getString(R.string.str_sim1);
            if (simId == 2) {
                simTitle = getString(R.string.str_sim2);
            }
            navigationBar.setTitle(simTitle);
        }
    }

    private void registerStatusReceiver() {
        // Uses the same registration rule as the settings screen: not exported from API 33, and
        // guarded by a permission before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, statusReceiver.createFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, statusReceiver.createFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }


    private void submitNumber() {
        // CommandRouter.retryLimit is passed as the countdown; on timeout onRequestFailed
        // dismisses the dialog and shows the failure toast.
        submitDialog = new LoadingDialog(this, CommandRouter.retryLimit, new CountdownCallback() {

            @Override
            public void onTimeout() {
                onRequestFailed();
            }

        });
        submitDialog.show();

        String phoneNumber = numberInput.getText().toString();
        int intervalTime = 0;
        // Only the no-answer type (2) sends a delay of 15; every other type sends 0.
        if (cfType == 2) {
            intervalTime = 15;
        }

        Intent intent = new Intent("com.obnevo.simplus.CMD_SET_CALL_FORWARD");
        // setPackage limits delivery of the command to receivers in this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra("simId", simId);
        intent.putExtra("option", (byte)1);
        intent.putExtra("cfType", cfType);
        intent.putExtra("cfDelayTime", (byte)intervalTime);
        intent.putExtra("number", phoneNumber);
        sendBroadcast(intent);
    }

    /**
     * Dismisses the dialog before showing the toast, and dismissSubmitDialog nulls the field, so
     * calling this right after dismissSubmitDialog does nothing extra.
     */
    private void onRequestFailed() {
        dismissSubmitDialog();
        Toast.makeText(this, R.string.str_failed, Toast.LENGTH_SHORT).show();
    }

    private void dismissSubmitDialog() {
        if (submitDialog != null) {
            submitDialog.dismiss();
            submitDialog = null;
        }
    }

    private class InputNumberReceiver extends BroadcastReceiver {

        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obnevo.simplus.EVT_SET_CALL_FORWARD");
            filter.addAction("com.obnevo.simplus.EVT_CALL_FORWARD_STATUS");
            return filter;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.obnevo.simplus.EVT_SET_CALL_FORWARD")) {
                byte simId = intent.getByteExtra("simId", (byte)1);
                byte option = intent.getByteExtra("option", (byte)0);
                byte status = intent.getByteExtra("status", (byte)0);
                byte cause = intent.getByteExtra("cause", (byte)0);

                if (cause == 0) {
                    // With cause 0, only a nonzero status on an option 1 reply for this SIM is a
                    // failure; the matching status event is what closes the screen.
                    if (CallforwardingInputNumberActivity.this.simId == simId && option == 1 && status != 0) {
                        onRequestFailed();
                    }
                } else {
                    // set failed
                    dismissSubmitDialog();
                    onRequestFailed();
                }
            } else if (action.equals("com.obnevo.simplus.EVT_CALL_FORWARD_STATUS")) {
                byte simId = intent.getByteExtra("simId", (byte)1);
                byte cfType = intent.getByteExtra("cfType", (byte)0);
                byte cause = intent.getByteExtra("cause", (byte)0);

                // Both SIM and type must match, so status events for other types, such as those
                // from a status query, are ignored here.
                if (CallforwardingInputNumberActivity.this.simId == simId && CallforwardingInputNumberActivity.this.cfType == cfType) {
                    dismissSubmitDialog();
                    // A nonzero cause is a failure, as on the settings screen.
                    if (cause != 0) {
                        onRequestFailed();
                    } else {
                        // Finishes without setting a result; the settings screen takes the new
                        // state from its own receiver and onResume.
                        ActivityUtils.finishActivity(CallforwardingInputNumberActivity.this);
                    }
                }
            }
        }
    }
}
