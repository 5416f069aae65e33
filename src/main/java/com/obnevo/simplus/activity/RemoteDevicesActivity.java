/*
 * Shows the state of a paired remote box and lets the user bond, unbond or search for it, open its
 * web admin page, and reach the SIM, APN, Wi-Fi and tethering screens. On each resume, loadState
 * copies hotspot, registration and bond data from CallState and PreferenceStore into fields, and
 * refreshUi turns those fields into cell visibility and button styling. checkAdminPage then probes
 * the admin page on background threads. Bond, unbond and search send ApiTask requests behind a
 * loading dialog; each result callback dismisses the dialog before updating remoteDevice and
 * redrawing. A broadcast receiver, registered once in onCreate and removed in onDestroy, re-reads
 * hotspot state when status events arrive.
 */
package com.obnevo.simplus.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.api.ApiParams;
import com.obnevo.simplus.api.ApiTask;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.command.CommandRouter;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.AddressCodec;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.widget.CellDefaultView;
import com.obnevo.simplus.widget.SwitchClickListener;
import com.obnevo.simplus.widget.dialog.CountdownCallback;
import com.obnevo.simplus.widget.dialog.LoadingDialog;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDevicesActivity extends BaseActivity implements View.OnClickListener, NavigationBarCallback {

    /**
     * Shared by bond, unbond and search, and each of them overwrites it. dismissProgress clears it
     * either when the request cannot be sent or when the ApiTask callback fires.
     */
    private LoadingDialog progressDialog;

    /**
     * Created with the activity so that onDestroy unregisters the same instance that initUi
     * registered.
     */
    private StatusReceiver statusReceiver = new StatusReceiver();

    private LinearLayout  devicePageArea;
    private CellDefaultView adminPageCell;
    private LinearLayout  settingsArea;
    private CellDefaultView simManagerCell;
    private CellDefaultView simPinCell;
    private CellDefaultView callForwardingCell;
    private CellDefaultView apnCell;
    private CellDefaultView tetheringCell;
    private CellDefaultView wifiCell;

    private TextView deviceNameText;
    private Button bondButton;

    /**
     * Null when nothing is stored or found. Its imei must be exactly 14 characters for the bond
     * button to offer bond or unbond instead of search.
     */
    private DeviceIdentity remoteDevice;

    /**
     * Cached from CallState by loadState and the two event handlers; refreshUi and onClick read
     * these fields instead of querying CallState again.
     */
    private boolean simRegistered;
    private boolean hasData;
    private boolean hotspotEnabled;
    private boolean dualSimActive;

    /**
     * Kept apart from progressDialog so that a pending tethering command and a server request can
     * each be shown and dismissed on their own.
     */
    private LoadingDialog tetheringDialog;

    /**
     * Set only by checkAdminPage's main-thread callbacks: true when the port-8080 URL answered,
     * false when only the default one did. openAdminPage reads it to pick the URL.
     */
    private boolean useAlternatePort = false;
    private boolean adminPageValid = false;

    /**
     * Both defaults are replaced by the same value when a boxUrl is stored, so the two probes then
     * hit one address.
     */
    private String adminPageUrl = "http://192.168.137.1/#networkPage";
    private String adminPageAltUrl = "http://192.168.137.1:8080/#networkPage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_device);
        BaseApplication.getInstance().addActivity(this);
        // The appDNSSetting "boxUrl" points the box's address elsewhere (see ApiConfig.Endpoints).
        String boxUrl = PreferenceStore.getInstance().getAppDnsString(this, "boxUrl");
        if (!boxUrl.isEmpty()) {
            adminPageUrl = adminPageAltUrl = boxUrl + "/#networkPage";
        }
        initUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters: loadState fills the cached flags and remoteDevice that refreshUi reads,
        // and the probe runs last so its result can toggle an area that is already laid out. Since
        // initUi also probes, a fresh launch runs checkAdminPage twice.
        loadState();
        refreshUi();
        checkAdminPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);
        // Matches the single registration made in initUi. The dialogs are dismissed here so that
        // none is left attached to a finished window.
        unregisterReceiver(statusReceiver);
        dismissTetheringDialog();
        dismissProgress();
    }

    @Override
    public void onLeftClick() {
        ActivityUtils.finishActivity(this);
    }

    @Override
    public void onRightClick() {
    }

    /**
     * Opens in the browser whichever URL checkAdminPage last found reachable. Before any probe has
     * answered, useAlternatePort is false and the default URL is used.
     */
    private void openAdminPage()
    {
        Uri uri;
        uri = Uri.parse(adminPageUrl);
        if (useAlternatePort) {
            uri = Uri.parse(adminPageAltUrl);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        Intent settingIntent;

        // Taps on the tethering cell do nothing here; its switch is handled by the separate
        // listener set in bindViews.
        switch (view.getId()) {
            case R.id.sim_manager_cell_view:
                ActivityUtils.startActivity(this, SIMManagerActivity.class);
                break;

            case R.id.sim_pin_cell_view:
                // With both SIM channels active the user first picks a SIM. With one active, the
                // settings screen opens straight away with simId 1 or 2. With neither active, it
                // opens without a simId extra.
                boolean sim1Active = CallState.getInstance().isChannelActive(1);
                boolean sim2Active = CallState.getInstance().isChannelActive(2);

                if (sim1Active && sim2Active) {
                    ActivityUtils.startActivity(this, SIMPinActivity.class);
                } else {
                    settingIntent = new Intent();
                    if (sim1Active) {
                        settingIntent.putExtra("simId", (byte)0x01);
                    } else if (sim2Active) {
                        settingIntent.putExtra("simId", (byte)0x02);
                    }
                    ActivityUtils.startActivityForResult(this, SIMPinSettingsActivity.class, settingIntent, 207);
                }
                break;

            case R.id.sim_call_forwarding_cell_view:
                sim1Active = CallState.getInstance().isChannelActive(1);
                sim2Active = CallState.getInstance().isChannelActive(2);

                if (sim1Active && sim2Active) {
                    ActivityUtils.startActivity(this, CallForwardingActivity.class);
                } else {
                    settingIntent = new Intent();
                    if (sim1Active) {
                        settingIntent.putExtra("simId", (byte)0x01);
                    } else if (sim2Active) {
                        settingIntent.putExtra("simId", (byte)0x02);
                    }
                    ActivityUtils.startActivityForResult(this, CallForwardingSettingsActivity.class, settingIntent, 213);
                }
                break;

            case R.id.sim_apn_cell_view:
                // APN settings open only when CallState reports a nonzero mode and channel 1 has a
                // positive code; refreshUi uses the same mode test to show the cell.
                if (CallState.getInstance().getMode() > 0 && CallState.getInstance().getChannelCode(1) > 0) {
                    ActivityUtils.startActivity(this, APNSettingsActivity.class);
                }
                break;

            case R.id.sim_wifi_cell_view:
                // Wi-Fi settings are blocked while the hotspot is on or both SIMs are active, in
                // line with refreshUi hiding the cell while the hotspot is on.
                if (!hotspotEnabled && !dualSimActive) {
                    ActivityUtils.startActivity(this, WiFiSettingsActivity.class);
                }
                break;

            case R.id.sim_tethering_cell_view:
                break;

            case R.id.admin_page_cell_view:
                openAdminPage();
                break;
        }
    }

    /**
     * Runs once from onCreate. Views must be bound before the receiver is registered, because its
     * events call refreshUi, which touches every cell.
     */
    private void initUi() {
        bindViews();
        registerStatusReceiver();
        checkAdminPage();
    }

    private void bindViews() {
        NavigationBarView navigationBarView = (NavigationBarView)findViewById(R.id.navigationbar_view);
        navigationBarView.setCallBack(this);

        devicePageArea = (LinearLayout)findViewById(R.id.device_page_area_layout);
        adminPageCell = (CellDefaultView)findViewById(R.id.admin_page_cell_view);

        settingsArea = (LinearLayout)findViewById(R.id.settings_area_layout);
        simManagerCell = (CellDefaultView)findViewById(R.id.sim_manager_cell_view);
        simPinCell = (CellDefaultView)findViewById(R.id.sim_pin_cell_view);
        callForwardingCell = (CellDefaultView)findViewById(R.id.sim_call_forwarding_cell_view);
        apnCell = (CellDefaultView)findViewById(R.id.sim_apn_cell_view);
        tetheringCell = (CellDefaultView)findViewById(R.id.sim_tethering_cell_view);
        wifiCell = (CellDefaultView)findViewById(R.id.sim_wifi_cell_view);

        simManagerCell.setOnClickListener(this);
        simPinCell.setOnClickListener(this);
        callForwardingCell.setOnClickListener(this);
        apnCell.setOnClickListener(this);
        tetheringCell.setOnClickListener(this);
        wifiCell.setOnClickListener(this);

        // The switch has its own listener, separate from the cell's click, and passes the new
        // checked state to toggleTethering.
        tetheringCell.setSwitchOnClickListener(new SwitchClickListener() {
            @Override
            public void onSwitchChanged(View view, boolean checked) {
                RemoteDevicesActivity.this.toggleTethering(checked);
            }
        });

        deviceNameText = (TextView)findViewById(R.id.device_name_textview);
        bondButton = (Button)findViewById(R.id.bond_button);
        // With no device, or an imei that is not exactly 14 characters, the button starts a
        // search. Otherwise the bonded flag chooses unbond or bond. refreshUi applies the same
        // test to pick the label, so the label matches the action.
        bondButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (remoteDevice != null) {
                    String imei = remoteDevice.getImei();
                    String cid = remoteDevice.getClientId();
                    boolean isBond = remoteDevice.isEnabled();

                    if (imei == null || imei.length() != 14) {
                        searchRemoteDevice();
                    } else {
                        if (isBond) {
                            unbondDevice(imei, cid);
                        } else {
                            bondDevice(imei, cid);
                        }
                    }
                } else {
                    searchRemoteDevice();
                }
            }
        });
        adminPageCell.setOnClickListener(this);
    }

    private void registerStatusReceiver() {
        IntentFilter filter = statusReceiver.createFilter();
        // From API 33 (TIRAMISU) a runtime receiver must declare whether it is exported. Here it
        // is not, so broadcasts from other apps are not delivered. Older versions instead require
        // senders to hold the application's receiver permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter, BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    /**
     * hasData and dualSimActive start false on every resume. refreshUi sets hasData again, and
     * only the hotspot event handlers set dualSimActive.
     */
    private void loadState() {
        hasData = false;
        dualSimActive = false;

        simRegistered = (CallState.getInstance().getLevel() != 0);

        byte hStatus = CallState.getInstance().getHotspotStatus();
        // Status values 1 and 3 count as hotspot on; status 2, for example, leaves it off.
        hotspotEnabled = ((hStatus == 0x01)
                || (hStatus == 0x03));

        // The stored bond info comes first, and the launching intent below may replace it.
        remoteDevice = PreferenceStore.getInstance().getBondInfo();

        // An imei and cid passed in the launching intent replace the stored device, marked
        // unbonded, unless that box is the stored (bonded) one. Both extras must be present.
        Intent intent = getIntent();
        if (intent != null) {
            String imei = intent.getStringExtra("imei");
            String cid = intent.getStringExtra("cid");
            if (imei != null && cid != null && (remoteDevice == null || !imei.equals(remoteDevice.getImei()))) {
                LogUtils.logWithCaller("intent", "imei:" + imei + " cid:" + cid);
                remoteDevice = new DeviceIdentity(imei, cid, false);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void refreshUi() {
        // When the link is down the whole settings area is hidden, and none of the per-cell rules
        // below apply.
        boolean deviceReady = CallState.getInstance().isLinkUp();

        if (deviceReady) {
            settingsArea.setVisibility(View.VISIBLE);

            simManagerCell.setVisibility(View.VISIBLE);
            simPinCell.setVisibility(View.VISIBLE);
            // While the link is up the call forwarding cell is always hidden, though onClick still
            // handles it.
            callForwardingCell.setVisibility(View.GONE);

            // Without registration (CallState level 0), APN, tethering and Wi-Fi are all hidden.
            // With registration, mode 0 hides tethering and APN, dual-SIM hides tethering, and an
            // active hotspot hides Wi-Fi.
            if (!simRegistered) {
                apnCell.setVisibility(View.GONE);
                tetheringCell.setVisibility(View.GONE);
                wifiCell.setVisibility(View.GONE);
            } else {
                apnCell.setVisibility(View.VISIBLE);
                tetheringCell.setVisibility(View.VISIBLE);
                wifiCell.setVisibility(View.VISIBLE);

                if (CallState.getInstance().getMode() == 0) {
                    tetheringCell.setVisibility(View.GONE);
                    apnCell.setVisibility(View.GONE);
                } else {
                    // hasData is only ever set true here; loadState is where it goes back to
                    // false.
                    hasData = true;

                    if (dualSimActive) {
                        tetheringCell.setVisibility(View.GONE);
                    } else {
                        tetheringCell.setVisibility(View.VISIBLE);
                    }

                    apnCell.setVisibility(View.VISIBLE);
                }

                if (hotspotEnabled) {
                    wifiCell.setVisibility(View.GONE);
                } else {
                    wifiCell.setVisibility(View.VISIBLE);
                }

                // Keeps the switch matching the cached state, which undoes any user toggle that no
                // event has confirmed yet.
                tetheringCell.setSwitchSelected(hotspotEnabled);
            }
        } else {
            settingsArea.setVisibility(View.GONE);
        }

        // The default look is applied first and overridden below for a bonded device, since the
        // same button switches styles across refreshes. Context.getColor needs API 23 (M), so
        // older versions use fixed opaque ARGB values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bondButton.setTextColor(getColor(R.color.black));
        } else {
            bondButton.setTextColor(ColorStateList.valueOf(0xff000000));
        }
        bondButton.setBackground(getDrawable(R.drawable.main_color_button_border_selector));

        if (remoteDevice != null) {
            String imei = remoteDevice.getImei();
            boolean isBond = remoteDevice.isEnabled();
            if (imei == null || imei.length() != 14) {
                bondButton.setText(getString(R.string.str_search_button_title));
                deviceNameText.setText(getString(R.string.str_need_remote_device_hotspot));
            } else {
                // Shows the imei from index 8 onward, so a 14-character imei gives its last six
                // characters. For example, "12345678901234" is shown as "SPR901234".
                deviceNameText.setText("SPR" + imei.substring(8));
                if (isBond) {
                    bondButton.setBackground(getDrawable(R.drawable.warning_color_button_border_selector));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        bondButton.setTextColor(getColor(R.color.red_color));
                    } else {
                        bondButton.setTextColor(ColorStateList.valueOf(0xffff0000));
                    }
                    bondButton.setText(getString(R.string.str_debond_button_title));
                } else {
                    bondButton.setText(getString(R.string.str_bond_button_title));
                }
            }
        } else {
            bondButton.setText(getString(R.string.str_search_button_title));
            deviceNameText.setText(getString(R.string.str_need_remote_device_hotspot));
        }

        // checkAdminPage callbacks also set this visibility directly; this reapplies the last
        // probe result after a redraw.
        if (adminPageValid) {
            devicePageArea.setVisibility(View.VISIBLE);
        } else {
            devicePageArea.setVisibility(View.GONE);
        }
    }

    /**
     * Probes the port-8080 URL first and starts a second thread for the default URL only if that
     * fails, so the alternate port wins when both answer. Network calls run off the main thread,
     * which Android forbids them on. Each result is posted to the main looper because the views
     * and the flags read by refreshUi are used there.
     */
    private void checkAdminPage() {
        LogUtils.logWithCaller("AdminPage", "checkAdminPageValid");

        new Thread(new Runnable()  {
            public void run() {
                if (isPageReachable(adminPageAltUrl)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            adminPageValid = true;
                            if (devicePageArea.getVisibility() != View.VISIBLE) {
                                devicePageArea.setVisibility(View.VISIBLE);
                            }
                            useAlternatePort = true;
                        }
                    });
                } else {
                    new Thread(new Runnable()  {
                        public void run() {
                            if (isPageReachable(adminPageUrl)) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adminPageValid = true;
                                        if (devicePageArea.getVisibility() != View.VISIBLE) {
                                            devicePageArea.setVisibility(View.VISIBLE);
                                        }
                                        useAlternatePort = false;
                                    }
                                });
                            } else {
                                // Neither URL answered, so the area is hidden, but
                                // useAlternatePort keeps its previous value.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adminPageValid = false;
                                        if (devicePageArea.getVisibility() != View.GONE) {
                                            devicePageArea.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }).start();
    }

    /**
     * Returns true only for a status from 100 to 399, after following redirects. A failure to
     * connect, a timeout (500 ms to connect, 100 ms to read) or any other exception gives false.
     * Caching is turned off so each probe reaches the box.
     */
    private boolean isPageReachable(String url) {
        try {
            LogUtils.logWithCaller("AdminPage", "try page" + url);
            HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(500);
            con.setReadTimeout(100);
            try {
                con.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            int code = con.getResponseCode();
            con.disconnect();
            // For example, 200 or 302 counts as reachable, while 404 or 500 does not.
            if (code >= 100 && code < 400) {
                LogUtils.logWithCaller("AdminPage", "try page ok:" + url);
                return true;
            }
            return false;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Shows a toast and returns false without sending when there is no account, no token or an
     * empty cid. True only means the request was queued. The outcome arrives in the callback,
     * which dismisses the progress dialog first.
     */
    private boolean bindRemoteDevice(final String imei, final String cid) {
        SettingsManager.AccountInfo account = SettingsManager.getInstance().getAccount();
        if (account == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_unlogin_title), Toast.LENGTH_SHORT).show();
            return false;
        }

        String token = SIMPlusService.getToken();
        if (token == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_network_error_prompt), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (cid.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_need_remote_device_hotspot), Toast.LENGTH_SHORT).show();
            return false;
        }

        JSONObject params = ApiParams.deviceAuthParams(account.name, account.type, token, imei, cid);
        ApiTask.sendRequest(getApplicationContext(), 8, params, new ApiTask.ResultCallback() {
            @Override
            public void onResult(int taskType, int resultCode, int apiResult, Object result) {
                // Callbacks for other task types are ignored and leave the dialog showing.
                if (taskType != 8) {
                    return;
                }

                dismissProgress();

                switch (resultCode) {
                    case 0:
                        try {
                            String message = (String)result;
                            // The bond is recorded and persisted only when the server answers with
                            // the same imei. Any other reply, or a result that is not a string,
                            // leaves remoteDevice unchanged, and the screen is redrawn either way.
                            if (message.equals(imei)) {
                                remoteDevice = new DeviceIdentity(imei, cid, true);
                                PreferenceStore.getInstance().setBondInfo(remoteDevice);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refreshUi();
                        break;

                    case 1:
                        // apiResult 240 and 242 show the generic network prompt, and any other
                        // failure shows the server's result text. Result codes other than 0 and 1
                        // only dismiss the dialog.
                        if (apiResult == 240 || apiResult == 242) {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_network_error_prompt), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
        return true;
    }

    /**
     * The progress dialog is shown before sending and is dismissed at once if bindRemoteDevice
     * refused to send.
     */
    private void bondDevice(final String imei, final String cid) {
        progressDialog = new LoadingDialog(RemoteDevicesActivity.this, null, "", 20, null);
        progressDialog.show();

        if (!bindRemoteDevice(imei, cid)) {
            dismissProgress();
        }
    }

    /**
     * Unlike bindRemoteDevice, this needs no token and does not check cid before sending.
     */
    private boolean unbindRemoteDevice(final String imei, final String cid) {
        SettingsManager.AccountInfo account = SettingsManager.getInstance().getAccount();
        if (account == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_unlogin_title), Toast.LENGTH_SHORT).show();
            return false;
        }

        JSONObject params = ApiParams.unbindParams(account.name, account.type, imei, cid);
        ApiTask.sendRequest(getApplicationContext(), 9, params, new ApiTask.ResultCallback() {
            @Override
            public void onResult(int taskType, int resultCode, int apiResult, Object result) {
                if (taskType != 9) {
                    return;
                }

                dismissProgress();

                switch (resultCode) {
                    case 0:
                        try {
                            String message = (String)result;
                            // The local bond is cleared on success only when the reply equals the
                            // imei.
                            if (message.equals(imei)) {
                                remoteDevice = null;
                                PreferenceStore.getInstance().clearBondInfo();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refreshUi();
                        break;

                    case 1:
                        if (apiResult == 240 || apiResult == 242) {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_network_error_prompt), Toast.LENGTH_SHORT).show();
                        } else {
                            // Apart from 240 and 242, a failed unbind still clears the stored bond
                            // locally before showing the server's message, so the screen falls
                            // back to search.
                            remoteDevice = null;
                            PreferenceStore.getInstance().clearBondInfo();
                            refreshUi();
                            Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
        return true;
    }


    private void unbondDevice(final String imei, final String cid) {
        progressDialog = new LoadingDialog(RemoteDevicesActivity.this, null, "", 20, null);
        progressDialog.show();

        if (!unbindRemoteDevice(imei, cid)) {
            dismissProgress();
        }
    }

    /**
     * Task 15 is sent with no parameters. On success the result is a JSON object whose "sn" and
     * "id" fields hold Base64 strings.
     */
    private void fetchRemoteDevice() {
        ApiTask.sendRequest(getApplicationContext(), 15, null, new ApiTask.ResultCallback() {
            @Override
            public void onResult(int taskType, int resultCode, int apiResult, Object result) {
                if (taskType != 15) {
                    return;
                }

                dismissProgress();

                switch (resultCode) {
                    case 0:
                        try {
                            JSONObject data = (JSONObject)result;
                            String sn = data.getString("sn");
                            String id = data.getString("id");

                            byte[] snBs = Base64.decode(sn.getBytes(), Base64.DEFAULT);
                            byte[] idBs = Base64.decode(id.getBytes(), Base64.DEFAULT);

                            // Each Base64-decoded array goes through AddressCodec's decode before
                            // bytesToString turns it into the imei or cid.
                            AddressCodec.getInstance().decode(snBs);
                            AddressCodec.getInstance().decode(idBs);

                            String imei = AddressCodec.getInstance().bytesToString(7, snBs, 1);
                            String cid = AddressCodec.getInstance().bytesToString(16, idBs, 1);

                            LogUtils.logWithCaller("remote", "IMEI:" + imei + " Cid:" + cid);

                            // The found device is unbonded and not persisted; it is only stored
                            // once the user presses bond and the server confirms.
                            remoteDevice = new DeviceIdentity(imei, cid, false);
                        } catch (JSONException e) {
                            // A missing field or bad JSON keeps the previous remoteDevice, and
                            // refreshUi still runs.
                            e.printStackTrace();
                        }

                        refreshUi();
                        break;

                    case 1:
                        if (apiResult == 240 || apiResult == 242) {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_network_error_prompt), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Uses the same progressDialog field as bonding but is created with 5 instead of 20.
     * fetchRemoteDevice's callback dismisses it.
     */
    private void searchRemoteDevice() {
        progressDialog = new LoadingDialog(RemoteDevicesActivity.this, null, "", 5, null);
        progressDialog.show();

        fetchRemoteDevice();
    }

    private void toggleTethering(final boolean enabled) {
        // Statuses 1 and 3 count as on, as in loadState. No command is sent when the request
        // already matches the current state.
        byte hStatus = CallState.getInstance().getHotspotStatus();
        boolean hotspotOn = (hStatus == 0x01) || (hStatus == 0x03);
        if (hotspotOn != enabled) {
            // If no status event dismisses the dialog first, its timeout flips the switch back to
            // the state before the user's toggle.
            tetheringDialog = new LoadingDialog(RemoteDevicesActivity.this, CommandRouter.pollLimit, new CountdownCallback() {
                @Override
                public void onTimeout() {
                    tetheringCell.setSwitchSelected(!enabled);
                    dismissTetheringDialog();
                }
            });
            tetheringDialog.show();

            Intent intent = new Intent("com.obnevo.simplus.CMD_ENABLE_TETHERING");
            // The command always targets SIM 1 and encodes the request as byte 1 for on or 0 for
            // off.
            intent.putExtra("simId", (byte)0x01);
            intent.putExtra("enable", (byte)(enabled ? 0x01 : 0x00));
            sendBroadcast(intent);
        }
    }

    /**
     * Handles three actions. A connection change only redraws, while the two hotspot events
     * refresh the cached state first.
     */
    private class StatusReceiver extends BroadcastReceiver {

        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_CONNECT_STATE_CHANGED");
            filter.addAction("com.obnevo.simplus.EVT_HOTSPOT_STATUS");
            filter.addAction("com.obnevo.simplus.EVT_ENABLE_TETHERING");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_CONNECT_STATE_CHANGED":
                        refreshUi();
                        break;
                    case "com.obnevo.simplus.EVT_HOTSPOT_STATUS":
                        onHotspotStatusChanged();
                        refreshUi();
                        break;
                    case "com.obnevo.simplus.EVT_ENABLE_TETHERING":
                        // onTetheringEnabledChanged calls refreshUi itself.
                        onTetheringEnabledChanged();
                        break;
                }
            }
        }
    }

    /**
     * Compares the cached flags with CallState. Only if one differs does it re-read them, set the
     * switch and dismiss the tethering dialog. Any status above 1 counts as dual-SIM, so status 3
     * sets both hotspotEnabled and dualSimActive, while status 2 sets only dualSimActive. hasData
     * is compared here but not updated.
     */
    private void onHotspotStatusChanged() {
        byte hStatus = CallState.getInstance().getHotspotStatus();
        boolean dStatus = hStatus > 0x01;
        boolean hsStatus = (hStatus == 0x01);

        boolean stateChanged = simRegistered != (CallState.getInstance().getLevel() > 0x00)
                || hasData != (CallState.getInstance().getMode() > 0x00)
                || hotspotEnabled != hsStatus
                || dualSimActive != dStatus;

        if (stateChanged) {
            hotspotEnabled = (hStatus == 0x01)
                    || (hStatus == 0x03);

            simRegistered = (CallState.getInstance().getLevel() != 0);

            dualSimActive = dStatus;

            tetheringCell.setSwitchSelected(hotspotEnabled);

            dismissTetheringDialog();
        }
    }

    /**
     * Runs the same check and update as onHotspotStatusChanged, but leaves the switch to
     * refreshUi, which it always calls whether or not anything changed.
     */
    private void onTetheringEnabledChanged() {
        byte hStatus = CallState.getInstance().getHotspotStatus();
        boolean dStatus = hStatus > 0x01;
        boolean hsStatus = (hStatus == 0x01);

        boolean stateChanged = simRegistered != (CallState.getInstance().getLevel() > 0x00)
                || hasData != (CallState.getInstance().getMode() > 0x00)
                || hotspotEnabled != hsStatus
                || dualSimActive != dStatus;

        if (stateChanged) {
            hotspotEnabled = (hStatus == 0x01)
                    || (hStatus == 0x03);

            simRegistered = (CallState.getInstance().getLevel() != 0);

            dualSimActive = dStatus;

            dismissTetheringDialog();
        }

        refreshUi();
    }


    /**
     * Clearing the field means repeated calls, from a callback after an early failure or from
     * onDestroy, do nothing more.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void dismissTetheringDialog() {
        if (tetheringDialog != null) {
            tetheringDialog.dismiss();
            tetheringDialog = null;
        }
    }

}
