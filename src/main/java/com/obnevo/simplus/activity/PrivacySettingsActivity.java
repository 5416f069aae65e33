/*
 * Shows one switch for whether SMS content is displayed and keeps it in step with the value stored
 * by SettingsManager. Turning the switch writes the new value. A receiver listens for
 * ACTION_STORED_VALUES_CHANGED and re-reads the stored value, so changes made elsewhere also move
 * the switch. The receiver is registered in onCreate after the views exist and unregistered in
 * onDestroy.
 */
package com.obnevo.simplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.widget.CellDefaultView;
import com.obnevo.simplus.widget.SwitchClickListener;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

public class PrivacySettingsActivity
        extends BaseActivity
        implements SwitchClickListener, NavigationBarCallback {
    /**
     * Refreshes switchCell, so it must not be registered before initViews has run.
     */
    private class StoredValuesReceiver extends BroadcastReceiver {
        public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_STORED_VALUES_CHANGED");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast with no action, or with a different action, is ignored.
            if (action == null) {
                return;
            }

            if (!action.equals("ACTION_STORED_VALUES_CHANGED")) {
                return;
            }

            refreshSwitchState();
        }
    }

    private CellDefaultView switchCell;
    /**
     * Created along with the activity, so the same instance is both registered and unregistered.
     */
    private PrivacySettingsActivity.StoredValuesReceiver storedValuesReceiver = new PrivacySettingsActivity.StoredValuesReceiver();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_privacy_settings);
        BaseApplication.getInstance().addActivity(this);
        initViews();
        registerStoredValuesReceiver();
        // Reading again after registration picks up a value stored between initViews and the
        // moment the receiver starts listening.
        refreshSwitchState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);

        // Pairs with registerStoredValuesReceiver in onCreate and needs the same receiver
        // instance.
        unregisterReceiver(this.storedValuesReceiver);
    }

    @Override
    public void onLeftClick() {
        ActivityUtils.finishActivity(this);
    }

    @Override
    public void onRightClick() {
    }

    @Override
    public void onSwitchChanged(View view, boolean checked) {
        // Only the SMS content cell is acted on; switch events from other views are ignored.
        if (view.getId() == R.id.sms_content_cell_view) {
            setPrivacyEnabled(checked);
        }
    }

    private void initViews() {
        ((NavigationBarView) this.findViewById(R.id.navigationbar_view))
                .setCallBack(this);
        switchCell = (CellDefaultView) this
                .findViewById(R.id.sms_content_cell_view);
        boolean showSmsContent = SettingsManager.getInstance().isShowSmsContent();
        this.switchCell.setSwitchSelected(showSmsContent);
        this.switchCell.setSwitchOnClickListener(this);
    }

    private void registerStoredValuesReceiver() {
        // From Android 13 the receiver is not exported. Before that, a sender must hold
        // BaseApplication.RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.storedValuesReceiver, this.storedValuesReceiver.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.storedValuesReceiver, this.storedValuesReceiver.createIntentFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    private void refreshSwitchState() {
        boolean showSmsContent = SettingsManager.getInstance().isShowSmsContent();
        this.switchCell.setSwitchSelected(showSmsContent);
    }

    private void setPrivacyEnabled(boolean enabled) {
        // This only writes the stored setting; the switch is not refreshed here.
        SettingsManager.getInstance().setShowSmsContent(enabled);
    }
}
