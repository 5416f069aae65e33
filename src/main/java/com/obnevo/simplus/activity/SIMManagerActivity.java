/*
 * Fills the two SIM cells from CallState's PLMN for each SIM, PhoneUtils' carrier name for that
 * PLMN, and any custom name stored in SettingsManager. refreshSimInfo runs in onCreate and again
 * on every resume, so a name saved in SIMManagerSettingsActivity shows once this screen is back in
 * front. Each cell passes its SIM number as a byte extra "simId" to that editor.
 */
package com.obnevo.simplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.widget.CellDefaultView;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

/**
 * Shows a cell for each SIM that reports a channel PLMN above zero; tapping a cell opens the name
 * editor for that SIM.
 */
public class SIMManagerActivity extends BaseActivity {

    private CellDefaultView sim1Cell;
    private CellDefaultView sim2Cell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_manager);
        BaseApplication.getInstance().addActivity(this);
        initViews();
        // Runs again in onResume right after this, so the first start fills the cells twice.
        refreshSimInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSimInfo();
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
                ActivityUtils.finishActivity(SIMManagerActivity.this);
            }

            @Override
            public void onRightClick() {
            }
        });

        sim1Cell = (CellDefaultView)findViewById(R.id.sim_1_cell_view);
        sim2Cell = (CellDefaultView)findViewById(R.id.sim_2_cell_view);

        sim1Cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Must stay a byte: SIMManagerSettingsActivity reads it with getByteExtra and
                // would get its default 0 if it were put as an int.
                intent.putExtra("simId", (byte)1);
                // 207 is the request code passed along with the editor launch; the same value is
                // used for SIM 2.
                ActivityUtils.startActivityForResult(SIMManagerActivity.this, SIMManagerSettingsActivity.class, intent, 207);
            }
        });

        sim2Cell.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("simId", (byte)2);
                ActivityUtils.startActivityForResult(SIMManagerActivity.this, SIMManagerSettingsActivity.class, intent, 207);
            }
        });
    }

    /**
     * For each SIM whose PLMN is above zero, the title is the custom name or the default SIM
     * string and the subtitle is the carrier name or the "unknown" string. For example, a SIM 1
     * with a known carrier and no custom name shows the str_sim1 string over that carrier's name.
     */
    private void refreshSimInfo() {

        int sim1Channel = CallState.getInstance().getChannelPlmn(1);
        int sim2Channel = CallState.getInstance().getChannelPlmn(2);

        // A PLMN of zero or below hides the cell entirely.
        if (sim1Channel > 0) {
            String sim1OperatorName = PhoneUtils.getCarrierName(sim1Channel);
            // Falls back to the "unknown" string when there is no carrier name for this PLMN.
            if (sim1OperatorName == null || sim1OperatorName.length() == 0) {
                sim1OperatorName = getString(R.string.str_unknown);
            }

            // A custom name stored in SettingsManager takes priority; a null or empty one falls
            // back to the default label.
            String sim1Name = SettingsManager.getInstance().getCustomSimName(1);
            if (sim1Name == null || sim1Name.length() == 0) {
                sim1Name = getString(R.string.str_sim1);
            }

            sim1Cell.setMainTitle(sim1Name);
            sim1Cell.setSubTitle(sim1OperatorName);
            sim1Cell.setVisibility(View.VISIBLE);

        } else {
            sim1Cell.setVisibility(View.GONE);
        }

        // SIM 2 follows the same rules as SIM 1, with its own default label.
        if (sim2Channel > 0) {
            String sim2OperatorName = PhoneUtils.getCarrierName(sim2Channel);
            if (sim2OperatorName == null || sim2OperatorName.length() == 0) {
                sim2OperatorName = getString(R.string.str_unknown);
            }

            String sim2Name = SettingsManager.getInstance().getCustomSimName(2);
            if (sim2Name == null || sim2Name.length() == 0) {
                sim2Name = getString(R.string.str_sim2);
            }

            sim2Cell.setMainTitle(sim2Name);
            sim2Cell.setSubTitle(sim2OperatorName);
            sim2Cell.setVisibility(View.VISIBLE);

        } else {
            sim2Cell.setVisibility(View.GONE);
        }
    }
}
