/*
 * Draws a compact status strip: a clock, signal and carrier for two SIM channels, a data-type
 * label, and login, hotspot and remote-connection indicators. The values come from the CallState,
 * SettingsManager, PreferenceStore and NIOLib singletons; the view keeps no copy and redraws from
 * scratch in updateStatus. A receiver registered at construction calls updateTime on each minute
 * tick and updateStatus on the app's status broadcasts. The view also refreshes on attach, and
 * onDetachedFromWindow unregisters the receiver; a later attach registers a new one.
 * updateConnectionStatus runs last in each refresh and can hide SIM views that were shown before
 * it.
 */
package com.obnevo.simplus.widget.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.nio.NIOLib;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.util.PhoneUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StatusBarView extends FrameLayout{
    // TIME
    private TextView timeText;

    //NO SIM
    private ImageView noSimIcon;

    //SIM 1
    private ImageView sim1SignalIcon;
    private TextView sim1SignalText;

    //SIM 1 DATA
    private TextView dataCapText;
    private ImageView dataActiveIcon;

    //SIM 2
    private ImageView sim2SignalIcon;
    private TextView sim2SignalText;

    //Connection State
    private TextView connectionStatusText;
    private ImageView connectionFlagIcon;

    //Login and hotspot state
    private ImageView unloginIcon;
    private ImageView hotspotIcon;

    //Status Icon
    private int[] sim1Levels = new int[] {
            R.mipmap.signal1_0_3x,
            R.mipmap.signal1_1_3x,
            R.mipmap.signal1_2_3x,
            R.mipmap.signal1_3_3x,
            R.mipmap.signal1_4_3x,
    };
    /**
     * Each signal table has five entries, indexed 0 to 4 by the levelIndex that updateSimStatus
     * derives. The roaming tables are chosen when that method's roaming flag, read from
     * isChannelRoaming, is true.
     */
    private int[] sim1RoamingLevels = new int[]{
            R.mipmap.signalr1_0_3x,
            R.mipmap.signalr1_1_3x,
            R.mipmap.signalr1_2_3x,
            R.mipmap.signalr1_3_3x,
            R.mipmap.signalr1_4_3x
    };
    private int[] sim2Levels = new int[] {
            R.mipmap.signal2_0_3x,
            R.mipmap.signal2_1_3x,
            R.mipmap.signal2_2_3x,
            R.mipmap.signal2_3_3x,
            R.mipmap.signal2_4_3x,
    };

    private int[] sim2RoamingLevels = new int[]{
            R.mipmap.signalr2_0_3x,
            R.mipmap.signalr2_1_3x,
            R.mipmap.signalr2_2_3x,
            R.mipmap.signalr2_3_3x,
            R.mipmap.signalr2_4_3x
    };


    /**
     * Created with the view and registered in initialize, or again on attach after a detach;
     * stopListening sets it to null so it is unregistered at most once.
     */
    private StatusReceiver statusReceiver = new StatusReceiver();
    /**
     * Kept so the receiver is registered and unregistered on the same context.
     */
    private Context context;
    public StatusBarView(Context context) {
        this(context, null);
    }

    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated and added before initialize because bindViews searches this
        // frame's children.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_status_bar, null);
        addView(rootView);
        this.context = context;
        initialize();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops broadcasts to a detached view. Because the receiver is then null, a later attach
        // registers a new one.
        stopListening();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver();
            registerStatusReceiver();
            updateTime();
        }
        // Redraws everything except the clock as soon as the view is shown, rather than waiting
        // for the next broadcast.
        updateStatus();
    }

    /**
     * Views are bound before anything writes to them. The clock is set here because the first
     * minute tick can be up to a minute away.
     */
    public void initialize() {
        bindViews();
        registerStatusReceiver();
        updateTime();

    }

    /**
     * unregisterReceiver throws if the receiver is not registered; the null check and clearing the
     * field keep this to a single call.
     */
    public void stopListening() {
        if(statusReceiver != null) {
            context.unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    private void bindViews() {
        timeText = (TextView) findViewById(R.id.time_textview);

        noSimIcon = (ImageView) findViewById(R.id.nosim_imageview);

        sim1SignalIcon = (ImageView) findViewById(R.id.sim1_signal_imageview);
        sim1SignalText = (TextView) findViewById(R.id.sim1_signal_textview);

        dataCapText = (TextView) findViewById(R.id.mainsim_data_cap_text_view);
        dataActiveIcon = (ImageView) findViewById(R.id.mobile_data_actived_imageview);

        sim2SignalIcon = (ImageView) findViewById(R.id.sim2_signal_imageview);
        sim2SignalText = (TextView) findViewById(R.id.sim2_signal_textview);

        connectionStatusText = (TextView) findViewById(R.id.connection_status_textview);
        unloginIcon = (ImageView) findViewById(R.id.unlogin_imageview);
        hotspotIcon= (ImageView) findViewById(R.id.hotspot_enable_imageview);
        connectionFlagIcon = (ImageView) findViewById(R.id.connection_flag_imgview);
    }

    private void registerStatusReceiver() {
        // ACTION_TIME_TICK reaches only receivers registered in code, as this one is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(statusReceiver, statusReceiver.createFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(statusReceiver, statusReceiver.createFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    /**
     * Picks the connection text in three steps: no account, then no bound device (missing or empty
     * IMEI), then the numeric state from NIOLib. The state is read before those checks and is used
     * at the end to choose between text and flag icon, even when no account is set.
     */
    private void updateConnectionStatus() {
        SettingsManager.AccountInfo  accountInfo = SettingsManager.getInstance().getAccount();
        int connectionState = NIOLib.get().j2nGetConnectionState();
        if(accountInfo == null) {
            connectionStatusText.setText(getContext().getString(R.string.str_remote_not_logined));
        } else {
            DeviceIdentity bondInfo = PreferenceStore.getInstance().getBondInfo();
            if(bondInfo == null || bondInfo.getImei() == null || bondInfo.getImei().isEmpty()) {
                connectionStatusText.setText(getContext().getString(R.string.str_remote_no_device));
            } else {
                // States 0 to 5 each select a string resource. State 5 reuses the no-device string
                // shown for a missing IMEI, and any other value falls back to
                // str_remote_not_logined.
                if(connectionState == 0) {
                    connectionStatusText.setText(getContext().getString(R.string.str_remote_info_getting));
                } else if (connectionState == 1) {
                    connectionStatusText.setText(getContext().getString(R.string.str_remote_device_directly_connnect));
                } else if (connectionState == 2) {
                    connectionStatusText.setText(getContext().getString(R.string.str_remote_device_forward_connnect));
                } else if(connectionState == 3) {
                    connectionStatusText.setText(getContext().getString(R.string.str_remote_device_offline));
                } else if (connectionState == 4) {
                    connectionStatusText.setText(getContext().getString(R.string.str_remote_connecting));
                } else if(connectionState == 5) {
                    connectionStatusText.setText(getContext().getString(R.string.str_remote_no_device));
                } else {
                    connectionStatusText.setText(getContext().getString(R.string.str_remote_not_logined));
                }
            }

        }
        // States 1 and 2 replace the text with a flag icon, one image for each. Every other state
        // shows the text and calls showNoSim, which hides the SIM and data views that updateStatus
        // may just have shown, because this method runs after them.
        if(connectionState == 1 || connectionState == 2) {
            connectionStatusText.setVisibility(View.GONE);
            connectionFlagIcon.setVisibility(View.VISIBLE);
            if(connectionState == 1) {
                connectionFlagIcon.setImageResource(R.mipmap.direct_flag_3x);
            } else {
                connectionFlagIcon.setImageResource(R.mipmap.forward_flag_3x);
            }
        } else {
            showNoSim();
            connectionStatusText.setVisibility(View.VISIBLE);
            connectionFlagIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Sets one channel's icon and carrier text, then the shared data-type label. Only channels 1
     * and 2 are drawn; other values skip both switches but still update the label.
     */
    private void updateSimStatus(int channel) {
        if(CallState.getInstance().isChannelFlagged(channel)) {
            switch (channel) {
                case 1:
                    sim1SignalIcon.setImageResource(R.mipmap.sim1_locked_3x);
                    sim1SignalText.setText(R.string.str_statusbar_sim_locked);
                    break;
                case 2:
                    sim2SignalIcon.setImageResource(R.mipmap.sim2_locked_3x);
                    sim2SignalText.setText(R.string.str_statusbar_sim_locked);
                    break;
            }
        } else {
            byte level = CallState.getInstance().getChannelSignal(channel);
            boolean roaming = CallState.getInstance().isChannelRoaming(channel);
            int levelIndex = 0;
            // Maps a level from 0 to 100 onto the five-entry tables. 0 gives 0 and 100 gives 4;
            // any other value goes up one step, e.g. 30 gives 30/25 + 1 = 2 and 99 gives 3 + 1 =
            // 4.
            if(level == 0 || level == 100) {
                levelIndex = level/25;
            } else {
                levelIndex = level/25 + 1;
            }
            int oper = CallState.getInstance().getChannelPlmn(channel);
            int state = CallState.getInstance().getChannelCode(channel);
            String operName = PhoneUtils.getCarrierName(oper);

            switch (channel) {
                case 1:
                    // State 3 shows a level icon from the roaming or the normal table. States 0, 1
                    // and 2 each have a fixed icon, and any other state leaves the previous icon
                    // in place. The carrier text is set in every case.
                    if(state == 3) {
                        if(roaming == true) {
                            sim1SignalIcon.setImageResource(sim1RoamingLevels[levelIndex]);
                        } else {
                            sim1SignalIcon.setImageResource(sim1Levels[levelIndex]);
                        }
                    } else {
                        if (state == 0) {
                            sim1SignalIcon.setImageResource(R.mipmap.signal1_search_3x);
                        } else if (state == 1) {
                            sim1SignalIcon.setImageResource(R.mipmap.signal1_no_service_3x);
                        } else if (state == 2) {
                            sim1SignalIcon.setImageResource(R.mipmap.signal1_limited_3x);
                        }
                    }
                    sim1SignalText.setText(operName);
                    break;
                case 2:
                    if(state == 3) {
                        if(roaming == true) {
                            sim2SignalIcon.setImageResource(sim2RoamingLevels[levelIndex]);
                        } else {
                            sim2SignalIcon.setImageResource(sim2Levels[levelIndex]);
                        }
                    } else {
                        if (state == 0) {
                            sim2SignalIcon.setImageResource(R.mipmap.signal2_search_3x);
                        } else if (state == 1) {
                            sim2SignalIcon.setImageResource(R.mipmap.signal2_no_service_3x);
                        } else if (state == 2) {
                            sim2SignalIcon.setImageResource(R.mipmap.signal2_limited_3x);
                        }
                    }
                    sim2SignalText.setText(operName);
                    break;
            }
        }

        // The label follows the first bit that matches, in this order: 0x01, then 0x40 or 0x80,
        // then 0x02, then 0x20, then 0x10. For example, mode 0x03 shows "4G" because 0x01 is
        // tested first. A mode with none of these bits leaves the label unchanged.
        byte mode = CallState.getInstance().getMode();
        if((mode & 1) != 0) {
            dataCapText.setText("4G");
        } else if(((mode & 0x40) != 0) || ((mode & 0x80) != 0)) {
            dataCapText.setText("H");
        } else if((mode & 2) != 0) {
            dataCapText.setText("3G");
        } else if((mode & 0x20) != 0) {
            dataCapText.setText("E");
        } else if((mode & 0x10) != 0) {
            dataCapText.setText("G");
        }
    }
    private void updateTime() {
        // Formats the current time as 24-hour HH:mm in the default locale, building a new
        // formatter on each call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        timeText.setText(simpleDateFormat.format(date));
    }

    /**
     * Shows only the no-SIM icon and hides every SIM and data view; updateStatus writes out the
     * same result inline when isLinkUp is false.
     */
    private void showNoSim() {
        noSimIcon.setVisibility(View.VISIBLE);

        sim1SignalIcon.setVisibility(View.GONE);
        sim1SignalText.setVisibility(View.GONE);

        dataCapText.setVisibility(View.GONE);
        dataActiveIcon.setVisibility(View.GONE);

        sim2SignalIcon.setVisibility(View.GONE);
        sim2SignalText.setVisibility(View.GONE);
    }

    /**
     * Rebuilds visibility from CallState each time. If isLinkUp is false, or hasActiveChannel is
     * false, only the no-SIM icon stays. Otherwise each channel is handled on its own, then the
     * login, hotspot and connection indicators follow.
     */
    private void updateStatus() {
        CallState callState = CallState.getInstance();

        if(callState.isLinkUp()) {
            if(callState.hasActiveChannel()) {
                noSimIcon.setVisibility(View.GONE);
                // Carrier-text visibility for an active channel follows this setting; for a
                // flagged but inactive channel the text is shown regardless.
                boolean showSimName = SettingsManager.getInstance().isDisplayCarrier();


                if(callState.isChannelActive(1)) {
                    sim1SignalIcon.setVisibility(View.VISIBLE);
                    if(showSimName) {
                        sim1SignalText.setVisibility(View.VISIBLE);
                    } else {
                        sim1SignalText.setVisibility(View.GONE);
                    }

                    // The data views belong to channel 1 only. They appear when it is active and
                    // getMode is non-zero, and the active-data icon also needs bit 0x02 or 0x04 of
                    // getLevel.
                    if(callState.getMode() != 0) {
                        dataCapText.setVisibility(View.VISIBLE);
                        byte sig = callState.getLevel();
                        if (((sig & 2) != 0) || ((sig & 4) != 0)) {
                            dataActiveIcon.setVisibility(View.VISIBLE);
                        } else {
                            dataActiveIcon.setVisibility(View.GONE);
                        }
                    } else {
                        dataCapText.setVisibility(View.GONE);
                        dataActiveIcon.setVisibility(View.GONE);
                    }
                    // Called after visibility is set, so it only fills in the icon and text.
                    updateSimStatus(1);
                } else {
                    // A flagged but inactive channel shows its icon and text without calling
                    // updateSimStatus, so both keep whatever was drawn last.
                    if(callState.isChannelFlagged(1)) {
                        sim1SignalIcon.setVisibility(View.VISIBLE);
                        sim1SignalText.setVisibility(View.VISIBLE);
                    } else {
                        sim1SignalIcon.setVisibility(View.GONE);
                        sim1SignalText.setVisibility(View.GONE);
                    }
                    dataCapText.setVisibility(View.GONE);
                    dataActiveIcon.setVisibility(View.GONE);
                }

                if(callState.isChannelActive(2)) {
                    sim2SignalIcon.setVisibility(View.VISIBLE);

                    if(showSimName) {
                        sim2SignalText.setVisibility(View.VISIBLE);
                    } else {
                        sim2SignalText.setVisibility(View.GONE);
                    }
                    updateSimStatus(2);
                } else {
                    if(callState.isChannelFlagged(2)) {
                        sim2SignalIcon.setVisibility(View.VISIBLE);
                        sim2SignalText.setVisibility(View.VISIBLE);
                    } else {
                        sim2SignalIcon.setVisibility(View.GONE);
                        sim2SignalText.setVisibility(View.GONE);
                    }
                }
            } else {
                showNoSim();
            }
        } else {
            noSimIcon.setVisibility(View.VISIBLE);

            sim1SignalIcon.setVisibility(View.GONE);
            sim1SignalText.setVisibility(View.GONE);

            dataCapText.setVisibility(View.GONE);
            dataActiveIcon.setVisibility(View.GONE);

            sim2SignalIcon.setVisibility(View.GONE);
            sim2SignalText.setVisibility(View.GONE);
        }

        // Login and hotspot indicators are set whatever the SIM state; the hotspot icon shows when
        // bit 0x01 of getSignal is set.
        SettingsManager.AccountInfo  accountInfo = SettingsManager.getInstance().getAccount();
        if(accountInfo == null) {
            unloginIcon.setVisibility(View.VISIBLE);
        } else {
            unloginIcon.setVisibility(View.GONE);
        }
        if((callState.getSignal() & 1) == 0) {
            hotspotIcon.setVisibility(View.GONE);
        } else {
            hotspotIcon.setVisibility(View.VISIBLE);
        }
        // Runs last so that its connection result takes precedence over the SIM views set above.
        updateConnectionStatus();
    }

    /**
     * Registered for the minute tick and five app broadcasts. It is registered without a handler,
     * so onReceive runs on the main thread and can touch the views directly.
     */
    private class StatusReceiver extends BroadcastReceiver {

        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction("com.obnevo.simplus.EVT_DEV_CHECK");
            filter.addAction("ACTION_CONNECT_STATE_CHANGED");
            filter.addAction("com.obnevo.simplus.EVT_HOTSPOT_STATUS");
            filter.addAction("ACTION_STORED_VALUES_CHANGED");
            filter.addAction("ACTION_LOGIN_CHANGED");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent with no action is ignored. The clock tick updates only the time, and every
            // other listed action triggers a full updateStatus.
            if (action == null) {
                return;
            }

            if (action.equals(Intent.ACTION_TIME_TICK)) {
                updateTime();
            } else if (action.equals("com.obnevo.simplus.EVT_DEV_CHECK")) {
                updateStatus();
            } else if (action.equals("ACTION_STORED_VALUES_CHANGED")) {
                updateStatus();
            } else if (action.equals("ACTION_CONNECT_STATE_CHANGED")) {
                updateStatus();
            } else if (action.equals("com.obnevo.simplus.EVT_HOTSPOT_STATUS")) {
                updateStatus();
            } else if(action.equals("ACTION_LOGIN_CHANGED")) {
                updateStatus();
            }

        }
    }
}
