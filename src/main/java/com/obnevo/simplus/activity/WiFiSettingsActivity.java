package com.obnevo.simplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.command.CommandRouter;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.widget.dialog.CountdownCallback;
import com.obnevo.simplus.widget.dialog.LoadingDialog;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

/**
 * Reads and writes the box's Wi-Fi hotspot name and password through in-package broadcasts
 * (CMD_GET_HOTSPOT / EVT_GET_HOTSPOT, CMD_SET_HOTSPOT / EVT_SET_HOTSPOT); a loading dialog with a
 * countdown waits for each reply, and a status of 0 from the save closes the screen.
 */
public class WiFiSettingsActivity extends BaseActivity {

    private EditText ssidInput;
    private EditText passwordInput;

    private LoadingDialog loadingDialog;
    private LoadingDialog saveDialog;

    private HotspotReceiver hotspotReceiver = new HotspotReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_settings);
        BaseApplication.getInstance().addActivity(this);
        initViews();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(hotspotReceiver, hotspotReceiver.buildFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(hotspotReceiver, hotspotReceiver.buildFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestHotspot();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);
        unregisterReceiver(hotspotReceiver);
    }

    private void initViews() {
        NavigationBarView navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
        navigationBar.setCallBack(new NavigationBarCallback() {
            @Override
            public void onLeftClick() {
                ActivityUtils.finishActivity(WiFiSettingsActivity.this);
            }

            @Override
            public void onRightClick() {
                saveHotspot();
            }
        });
        ssidInput = (EditText) findViewById(R.id.wifi_ssid_input_edittext);
        passwordInput = (EditText) findViewById(R.id.wifi_password_input_edittext);
    }

    private class HotspotReceiver extends BroadcastReceiver {

        public IntentFilter buildFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.obnevo.simplus.EVT_GET_HOTSPOT");
            intentFilter.addAction("com.obnevo.simplus.EVT_SET_HOTSPOT");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obnevo.simplus.EVT_GET_HOTSPOT".equals(action)) {
                dismissDialogs();
                ssidInput.setText(intent.getStringExtra("ssid"));
                passwordInput.setText(intent.getStringExtra("password"));
            } else if ("com.obnevo.simplus.EVT_SET_HOTSPOT".equals(action)) {
                dismissDialogs();
                if (intent.getByteExtra("status", (byte) -1) == 0) {
                    ActivityUtils.finishActivity(WiFiSettingsActivity.this);
                } else {
                    showFailure();
                }
            }
        }
    }

    private void requestHotspot() {
        loadingDialog = new LoadingDialog(this, CommandRouter.retryLimit, new CountdownCallback() {
            @Override
            public void onTimeout() {
                dismissDialogs();
                showFailure();
            }
        });
        loadingDialog.show();
        Intent request = new Intent("com.obnevo.simplus.CMD_GET_HOTSPOT");
        request.putExtra("simId", (byte) 1);
        request.setPackage(getPackageName());
        sendBroadcast(request);
    }

    private void saveHotspot() {
        saveDialog = new LoadingDialog(this, CommandRouter.retryLimit, new CountdownCallback() {
            @Override
            public void onTimeout() {
                dismissDialogs();
                showFailure();
            }
        });
        saveDialog.show();
        Intent intent = new Intent("com.obnevo.simplus.CMD_SET_HOTSPOT");
        intent.putExtra("simId", (byte) 1);
        intent.putExtra("ssid", ssidInput.getText().toString());
        intent.putExtra("password", passwordInput.getText().toString());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void showFailure() {
        Toast.makeText(this, R.string.str_failed, Toast.LENGTH_SHORT).show();
    }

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
