/*
 * Settings screen with one switch that turns carrier display on or off. Toggling the switch stores
 * the value in SettingsManager and broadcasts ACTION_STORED_VALUES_CHANGED. A receiver for that
 * action, registered in onCreate and unregistered in onDestroy, rereads the stored value into the
 * switch, so the switch always shows what was saved.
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

public class DisplaySettingsActivity extends BaseActivity implements NavigationBarCallback {
	private CellDefaultView carrierCellView;

	/**
	 * Created along with the activity, so the same instance is registered and later unregistered.
	 */
	private StoredValuesReceiver settingsReceiver = new StoredValuesReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_display_settings);

		BaseApplication.getInstance().addActivity(this);

		setupViews();
		registerSettingsReceiver();
		
		refreshSwitch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);

		// Pairs with registerSettingsReceiver in onCreate.
		unregisterReceiver(settingsReceiver);
	}

	@Override
	public void onLeftClick() {
		ActivityUtils.finishActivity(this);
	}

	private void setupViews() {
		NavigationBarView navigationBarView = (NavigationBarView) findViewById(R.id.navigationbar_view);
		navigationBarView.setCallBack(this);

		carrierCellView = (CellDefaultView) findViewById(R.id.carrier_cell_view);
		carrierCellView.setSwitchOnClickListener(new SwitchClickListener() {
			@Override
			public void onSwitchChanged(View view, boolean checked) {
				SettingsManager.getInstance().setDisplayCarrier(checked);
				
				// Notifies receivers of this action, including this screen's own, which then
				// refreshes the switch from the stored value.
				sendBroadcast(new Intent("ACTION_STORED_VALUES_CHANGED"));
			}
		});
	}

	private void registerSettingsReceiver() {
		// From API 33 a runtime receiver must state whether it is exported, and this one is not.
		// Older versions instead limit delivery to senders holding
		// BaseApplication.RECEIVER_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(settingsReceiver, settingsReceiver.createFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(settingsReceiver, settingsReceiver.createFilter(), BaseApplication.RECEIVER_PERMISSION, null);
		}
	}

	private void refreshSwitch() {
		boolean isChecked = SettingsManager.getInstance().isDisplayCarrier();
		carrierCellView.setSwitchSelected(isChecked);
	}

	private class StoredValuesReceiver extends BroadcastReceiver {
		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("ACTION_STORED_VALUES_CHANGED");

			return filter;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Intents without an action are ignored.
			if (action == null) {
				return;
			}

			if (action.equals("ACTION_STORED_VALUES_CHANGED")) {
				refreshSwitch();
			}
		}
	}

	@Override
	public void onRightClick() {
	}
}
