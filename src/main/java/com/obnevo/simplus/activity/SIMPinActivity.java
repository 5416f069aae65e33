/*
 * Shows both SIM cells without any check that a SIM is present, and opens SIMPinSettingsActivity
 * for whichever is tapped. The SIM number is passed as a byte extra "simId" (1 or 2) with request
 * code 207, and the right navigation button does nothing.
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

public class SIMPinActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_pin);
        BaseApplication.getInstance().addActivity(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);
    }

    private void initViews() {
        NavigationBarView navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
        navigationBar.setCallBack(new NavigationBarCallback() {
            @Override
            public void onLeftClick() {
                ActivityUtils.finishActivity(SIMPinActivity.this);
            }

            @Override
            public void onRightClick() {
            }
        });

        ((CellDefaultView)findViewById(R.id.sim_1_cell_view)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // A byte is required because SIMPinSettingsActivity reads it with getByteExtra; an
                // int extra would be read as the default 0.
                intent.putExtra("simId", (byte)1);
                ActivityUtils.startActivityForResult(SIMPinActivity.this, SIMPinSettingsActivity.class, intent, 207);
            }
        });

        ((CellDefaultView)findViewById(R.id.sim_2_cell_view)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("simId", (byte)2);
                ActivityUtils.startActivityForResult(SIMPinActivity.this, SIMPinSettingsActivity.class, intent, 207);
            }
        });
    }
}
