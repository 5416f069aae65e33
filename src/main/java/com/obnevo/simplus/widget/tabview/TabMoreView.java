/*
 * Builds the account and settings tab. It inflates its layout, binds every cell to one click
 * handler that dispatches on view id, and fills in the account header and a line of device
 * information. Each click reads the account state from SettingsManager afresh, while the header
 * and device text change only when refreshAccountInfo or refreshDeviceInfo is called. Logout is
 * requested through a broadcast kept inside this app's package, and the feedback cell supplies
 * user and device details before it opens the feedback screen.
 */
package com.obnevo.simplus.widget.tabview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.obnevo.simplus.R;
import com.obnevo.simplus.activity.AboutActivity;
import com.obnevo.simplus.activity.DisplaySettingsActivity;
import com.obnevo.simplus.activity.LanguageSettingsActivity;
import com.obnevo.simplus.activity.LoginActivity;
import com.obnevo.simplus.activity.PasswordSettingActivity;
import com.obnevo.simplus.activity.PrivacySettingsActivity;
import com.obnevo.simplus.activity.RemoteDevicesActivity;
import com.obnevo.simplus.activity.ScanActivity;
import com.obnevo.simplus.activity.VoiceSettingsActivity;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.widget.CellDefaultView;

import org.json.JSONException;
import org.json.JSONObject;

public class TabMoreView extends FrameLayout implements View.OnClickListener {

    private View contentView;
    private ImageView avatarView;
    private TextView accountNameView;
    private TextView accountPromotionView;
    private Button logoutButton;
    private CellDefaultView aboutCell;
    private CellDefaultView feedbackCell;
    private TextView deviceInfoView;

    /**
     * Both constructors build the whole view at once, so the account and device info are current
     * as of construction.
     */
    public TabMoreView(Context context) {
        super(context);
        initView();
    }

    public TabMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Views are found through contentView after it is added. This view is the single click
     * listener for the logout button and nine other views, and onClick tells them apart by id.
     */
    private void initView() {
        contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.view_tab_more, null);
        addView(contentView);
        avatarView = (ImageView) contentView.findViewById(
                R.id.account_cell_avatar_imageview);
        accountNameView = (TextView) contentView.findViewById(
                R.id.account_name_layout);
        accountPromotionView = (TextView) contentView.findViewById(
                R.id.account_permotion);
        logoutButton = (Button) contentView.findViewById(R.id.account_cell_logout_button);
        aboutCell = (CellDefaultView) contentView.findViewById(R.id.about_cell_view);
        feedbackCell = (CellDefaultView) contentView.findViewById(R.id.feedback_cell_view);
        deviceInfoView = (TextView) contentView.findViewById(R.id.device_info_textview);

        logoutButton.setOnClickListener(this);
        contentView.findViewById(R.id.account_cell_layout).setOnClickListener(this);
        contentView.findViewById(R.id.ble_scan_cell_view).setOnClickListener(this);
        contentView.findViewById(R.id.rmd_bind_cell_view).setOnClickListener(this);
        contentView.findViewById(R.id.voice_cell_view).setOnClickListener(this);
        contentView.findViewById(R.id.privacy_cell_view).setOnClickListener(this);
        contentView.findViewById(R.id.display_cell_view).setOnClickListener(this);
        contentView.findViewById(R.id.language_cell_view).setOnClickListener(this);
        aboutCell.setOnClickListener(this);
        feedbackCell.setOnClickListener(this);

        // The about cell title is a format string filled in with the app name.
        aboutCell.setMainTitle(getContext().getString(R.string.str_about_cell, getContext().getString(R.string.app_name)));

        refreshAccountInfo();
        refreshDeviceInfo();
    }

    /**
     * Returns the versionName from the package manager, or an empty string if the lookup throws,
     * so the device info line can still be built.
     */
    private String getSoftwareVersion() {
        String version = "";
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(
                    getContext().getPackageName(), 0);
            version = packageInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Does nothing without a stored account. Otherwise it broadcasts ACTION_TRY_LOGOUT with the
     * service token and the account's name, credential and type, and setPackage limits delivery to
     * receivers in this app's own package.
     */
    private void logout() {
        SettingsManager.AccountInfo accountInfo = SettingsManager.getInstance().getAccount();
        if (accountInfo != null) {
            Intent intent = new Intent("ACTION_TRY_LOGOUT");
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("token", SIMPlusService.getToken());
            intent.putExtra("account", accountInfo.name);
            intent.putExtra("pwd", accountInfo.credential);
            intent.putExtra("authtype", accountInfo.type);
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * Only the ids registered in initView reach this switch; any other id matches no case and does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_cell_logout_button:
                if (SettingsManager.getInstance().getAccount() != null) {
                    logout();
                }
                break;
            case R.id.account_cell_layout:
                // With no account the header opens login. With an account of type 1 it opens
                // password settings, and other types do nothing.
                SettingsManager.AccountInfo accountInfo = SettingsManager.getInstance().getAccount();
                if (accountInfo == null) {
                    ActivityUtils.startActivity(getContext(), LoginActivity.class);
                } else {
                    if (accountInfo.type == 1) {
                        ActivityUtils.startActivity(getContext(), PasswordSettingActivity.class);
                    }
                }
                break;
            case R.id.ble_scan_cell_view:
                // Scanning and remote device binding need a logged-in account; without one, a
                // toast is shown and onClick returns early.
                if (SettingsManager.getInstance().getAccount() == null) {
                    Toast.makeText(v.getContext(), R.string.str_unlogin_title, Toast.LENGTH_SHORT).show();
                    return;
                }
                ActivityUtils.startActivity(getContext(), ScanActivity.class);
                break;
            case R.id.rmd_bind_cell_view:
                if (SettingsManager.getInstance().getAccount() == null) {
                    Toast.makeText(v.getContext(), R.string.str_unlogin_title, Toast.LENGTH_SHORT).show();
                    return;
                }
                ActivityUtils.startActivity(getContext(), RemoteDevicesActivity.class);
                break;
            case R.id.language_cell_view:
                ActivityUtils.startActivity(getContext(), LanguageSettingsActivity.class);
                break;
            case R.id.voice_cell_view:
                ActivityUtils.startActivity(getContext(), VoiceSettingsActivity.class);
                break;
            case R.id.privacy_cell_view:
                ActivityUtils.startActivity(getContext(), PrivacySettingsActivity.class);
                break;
            case R.id.display_cell_view:
                ActivityUtils.startActivity(getContext(), DisplaySettingsActivity.class);
                break;
            case R.id.about_cell_view:
                ActivityUtils.startActivity(getContext(), AboutActivity.class);
                break;
            case R.id.feedback_cell_view:
                // The nickname falls back to unknown when no one is logged in, and contact info is
                // set only for a logged-in account.
                SettingsManager.AccountInfo acc = SettingsManager.getInstance().getAccount();
                if (acc != null) {
                    FeedbackAPI.setUserNick(acc.name);
                    FeedbackAPI.setDefaultUserContactInfo(acc.name);
                } else {
                    FeedbackAPI.setUserNick("unknown");
                }

                String imei1 = CallState.getInstance().getImei(1);
                String model = CallState.getInstance().getVersionCode();
                // The extra info is a JSON object with the keys imei1 and model, where model holds
                // getVersionCode. If building it throws JSONException, the extra info is skipped
                // but the feedback screen still opens.
                try {
                    JSONObject extInfo = new JSONObject();
                    extInfo.put("imei1", imei1);
                    extInfo.put("model", model);
                    FeedbackAPI.setAppExtInfo(extInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                FeedbackAPI.setBackIcon(R.mipmap.backward_3x);

                FeedbackAPI.openFeedbackActivity();
                break;
        }
    }

    /**
     * Reads the account again on each call, so the header matches the current login state. The
     * logout button uses GONE rather than INVISIBLE, so it takes no space when no one is logged
     * in.
     */
    public void refreshAccountInfo() {
        SettingsManager.AccountInfo accountInfo = SettingsManager.getInstance().getAccount();
        if (accountInfo != null) {
            accountPromotionView.setText(R.string.str_login_already);
            accountNameView.setText(accountInfo.name);
            avatarView.setImageResource(R.mipmap.account_login_avatar_3x);
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            accountNameView.setText(R.string.str_unlogin_title);
            accountPromotionView.setText(R.string.str_unlogin_prompt);
            avatarView.setImageResource(R.mipmap.account_default_avatar_3x);
            logoutButton.setVisibility(View.GONE);
        }
    }

    /**
     * Passes six values to the str_device_info format in a fixed order: app version,
     * getVersionCode, getVersionName, build id, then the IMEI for slot 1 and slot 2. The string's
     * placeholders must follow the same order.
     */
    public void refreshDeviceInfo() {
        CallState cs = CallState.getInstance();
        String appVersion = getSoftwareVersion();
        String model = cs.getVersionCode();
        String hardware = cs.getVersionName();
        String build = cs.getBuildId();
        String imei1 = cs.getImei(1);
        String imei2 = cs.getImei(2);
        String deviceInfo = getContext().getString(R.string.str_device_info, appVersion, model, hardware, build, imei1, imei2);
        deviceInfoView.setText(deviceInfo);
    }
}
