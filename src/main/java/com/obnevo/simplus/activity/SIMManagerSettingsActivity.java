/*
 * Edits the custom name of the SIM given by the byte extra "simId", prefilled from
 * SettingsManager. The right navigation button saves it and closes the screen, while empty input
 * only shows a toast and keeps the screen open.
 */
package com.obnevo.simplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

public class SIMManagerSettingsActivity extends BaseActivity {

    private byte simId;
    private EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_manager_settings);
        BaseApplication.getInstance().addActivity(this);

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to 0 when the extra is missing or was not put as a byte.
            simId = intent.getByteExtra("simId", (byte) 0);
        }

        initViews();
        loadName();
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
                ActivityUtils.finishActivity(SIMManagerSettingsActivity.this);
            }

            @Override
            public void onRightClick() {
                saveName();
            }
        });

        nameInput = (EditText)findViewById(R.id.sim_name_input_edittext);
    }

    private void loadName() {
        String simName = SettingsManager.getInstance().getCustomSimName(simId);
        // With no stored name, the field is left empty instead of being set to an empty string.
        if (simName != null && simName.length() > 0) {
            nameInput.setText(simName);
        }
    }

    private void saveName() {
        String simName = nameInput.getText().toString();
        // There is no trimming, so input made only of spaces is still saved as a name.
        if (simName.length() > 0) {
            SettingsManager.getInstance().setCustomSimName(simId, simName);
            // The screen only closes after a successful save; the back button closes it without
            // saving.
            ActivityUtils.finishActivity(this);
        } else {
            Toast.makeText(this, R.string.str_sim_name_field_title, Toast.LENGTH_SHORT).show();
        }
    }
}
