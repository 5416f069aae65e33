package com.obnevo.simplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.widget.CellDefaultView;
import com.obnevo.simplus.widget.SwitchClickListener;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

/**
 * Sound settings: vibrate, mute ring and mute keyboard switches, and the ringtone and text tone
 * cells, which open RingtonesActivity (type 0 and 1) and show the chosen tone.
 */
public class VoiceSettingsActivity extends BaseActivity implements SwitchClickListener, View.OnClickListener {

    private CellDefaultView vibrateCell;
    private CellDefaultView muteRingCell;
    private CellDefaultView muteKeyboardCell;
    private CellDefaultView ringtoneCell;
    private CellDefaultView texttoneCell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_settings);
        BaseApplication.getInstance().addActivity(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on coming back from RingtonesActivity, so the cells show the new choice.
        refreshCells();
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
                ActivityUtils.finishActivity(VoiceSettingsActivity.this);
            }

            @Override
            public void onRightClick() {
            }
        });

        vibrateCell = (CellDefaultView) findViewById(R.id.vibrate_cell_view);
        muteRingCell = (CellDefaultView) findViewById(R.id.mute_ring_cell_view);
        muteKeyboardCell = (CellDefaultView) findViewById(R.id.mute_keyboard_cell_view);
        ringtoneCell = (CellDefaultView) findViewById(R.id.ringtone_cell_view);
        texttoneCell = (CellDefaultView) findViewById(R.id.texttone_cell_view);

        vibrateCell.setSwitchOnClickListener(this);
        muteRingCell.setSwitchOnClickListener(this);
        muteKeyboardCell.setSwitchOnClickListener(this);
        ringtoneCell.setOnClickListener(this);
        texttoneCell.setOnClickListener(this);
    }

    private void refreshCells() {
        SettingsManager settings = SettingsManager.getInstance();
        vibrateCell.setSwitchSelected(settings.isVibrate());
        muteRingCell.setSwitchSelected(settings.isMuteRing());
        muteKeyboardCell.setSwitchSelected(settings.isMuteKeyboard());
        ringtoneCell.setSubTitle(toneName(settings.getRingtone()));
        texttoneCell.setSubTitle(toneName(settings.getTexttone()));
    }

    /**
     * A tone is stored as "<source>/<file>", e.g. "0/Bell-soft.mp3"; it shows as "Bell-soft", the
     * subtitle RingtonesActivity lists it under.
     */
    private String toneName(String tone) {
        if (tone == null || tone.length() < 2) {
            return "";
        }
        return PhoneUtils.stripExtension(tone.substring(2));
    }

    @Override
    public void onSwitchChanged(View view, boolean checked) {
        switch (view.getId()) {
            case R.id.vibrate_cell_view:
                SettingsManager.getInstance().setVibrate(checked);
                break;
            case R.id.mute_ring_cell_view:
                SettingsManager.getInstance().setMuteRing(checked);
                break;
            case R.id.mute_keyboard_cell_view:
                SettingsManager.getInstance().setMuteKeyboard(checked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        if (v.getId() == R.id.ringtone_cell_view) {
            intent.putExtra("type", 0);
        } else {
            intent.putExtra("type", 1);
        }
        ActivityUtils.startActivityForResult(this, RingtonesActivity.class, intent, 0);
    }
}
