/*
 * Shows one cell for each of two SIMs. Tapping a cell opens CallForwardingSettingsActivity for a
 * result with request code 213 and a byte simId extra of 1 or 2, and the navigation bar's left
 * action closes this screen.
 */
package com.obnevo.simplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.widget.CellDefaultView;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

public class CallForwardingActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_forwarding);
		BaseApplication.getInstance().addActivity(this);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
	}

	private void initViews() {
		NavigationBarView navigationBarView = (NavigationBarView) findViewById(R.id.navigationbar_view);
		navigationBarView.setCallBack(new NavigationBarCallback() {
			@Override
			public void onLeftClick() {
				ActivityUtils.finishActivity(CallForwardingActivity.this);
			}

			// The right action of the navigation bar does nothing on this screen.
			@Override
			public void onRightClick() {
			}
		});

		CellDefaultView sim1CellView = (CellDefaultView) findViewById(R.id.sim_1_cell_view);
		sim1CellView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Stored as a byte, so the settings screen must read it back as a byte extra; 1
				// and 2 match the two cells.
				intent.putExtra("simId", (byte) 1);
				ActivityUtils.startActivityForResult(CallForwardingActivity.this,
						CallForwardingSettingsActivity.class, intent, 213);
			}
		});

		CellDefaultView sim2CellView = (CellDefaultView) findViewById(R.id.sim_2_cell_view);
		sim2CellView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("simId", (byte) 2);
				// Both cells use request code 213, so the code alone does not tell which SIM's
				// settings returned a result.
				ActivityUtils.startActivityForResult(CallForwardingActivity.this,
						CallForwardingSettingsActivity.class, intent, 213);
			}
		});
	}
}
