/*
 * Shows and edits four call-forwarding conditions for one SIM: unconditional (type 0), busy (1),
 * no answer (2) and unreachable (3). Commands go out as CMD_SET_CALL_FORWARD broadcasts. Replies
 * come back through CallForwardReceiver, which stores each type's status in forwardEntries and
 * calls refreshStatus to redraw the cells from that map. Tapping a cell or turning a switch on
 * opens CallforwardingInputNumberActivity to enter a number, while turning a switch off sends a
 * disable command from this screen. The receiver is registered in onCreate before the first query
 * is sent and unregistered in onDestroy. Each request shows a LoadingDialog, which the receiver
 * dismisses on a reply; if the dialog's countdown runs out first, a failure toast appears.
 */
package com.obnevo.simplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.ByteStringTuple;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.widget.CellDefaultView;
import com.obnevo.simplus.widget.dialog.LoadingDialog;
import com.obnevo.simplus.widget.dialog.CountdownCallback;
import com.obnevo.simplus.widget.SwitchClickListener;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as both the click listener and the switch listener for the four cells, and tells them apart
 * by view id in onClick and onSwitchChanged.
 */
public class CallForwardingSettingsActivity extends BaseActivity implements View.OnClickListener, SwitchClickListener {
    private CellDefaultView unconditionalCell;
    private CellDefaultView busyCell;
    private CellDefaultView noAnswerCell;
    private CellDefaultView unreachableCell;
    private byte simId;
    /**
     * Progress dialog for the status query; dismissDialogs closes it together with setDialog, and
     * either may be null when no request is pending.
     */
    private LoadingDialog queryDialog;
    private LoadingDialog setDialog;
    private CallForwardReceiver statusReceiver = new CallForwardReceiver();
    /**
     * Latest reported status per forwarding type, keyed by cfType 0 to 3. It is empty until the
     * first status event arrives and is cleared by a type-4 status event with cause 0; a type with
     * no entry is drawn as off.
     */
    private Map<Integer, ByteStringTuple> forwardEntries = new HashMap<Integer, ByteStringTuple>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_forwarding_settings);
        BaseApplication.getInstance().addActivity(this);

        // Without a simId extra the field stays 0, while the receiver defaults a missing event
        // simId to 1, so such an event only matches a screen opened for SIM 1.
        Intent intent = getIntent();
        if (intent != null) {
            simId = intent.getByteExtra("simId", (byte)0);
        }
        // init views
        initViews();
        // register receiver
        registerStatusReceiver();
        // initialize status
        queryCallForwardStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws from forwardEntries each time the screen returns, which picks up status events
        // received while the number input screen was in front.
        refreshStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregister broadcast receiver
        BaseApplication.getInstance().removeActivity(this);
        // Pairs with registerStatusReceiver in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(statusReceiver);
    }

    @Override
    public void onClick(View v) {
        // Cell ids map to forwarding types 0 to 3; onSwitchChanged and the map lookups in
        // refreshStatus use the same mapping.
        switch (v.getId()) {
        case R.id.uncondictional_cell_view:
            requestCallForwardInput((byte)0);
            break;

        case R.id.busy_cell_view:
            requestCallForwardInput((byte)1);
            break;

        case R.id.no_answer_cell_view:
            requestCallForwardInput((byte)2);
            break;

        case R.id.unreachable_cell_view:
            requestCallForwardInput((byte)3);
            break;
        }
    }


    @Override
    public void onSwitchChanged(View v, boolean isChecked) {
        // A switch turned on asks for a number first through startCallForwardInput, and a switch
        // turned off sends a disable command at once.
        switch (v.getId()) {
        case R.id.uncondictional_cell_view:
            toggleUnconditional(isChecked);
            break;

        case R.id.busy_cell_view:
            toggleBusy(isChecked);
            break;

        case R.id.no_answer_cell_view:
            toggleNoAnswer(isChecked);
            break;

        case R.id.unreachable_cell_view:
            toggleUnreachable(isChecked);
            break;
        }
    }

    private void initViews() {
        NavigationBarView navigationBar = (NavigationBarView)findViewById(R.id.navigationbar_view);
        // The right button reruns the status query and the left button closes the screen.
        navigationBar.setCallBack(new NavigationBarCallback() {

            @Override
            public void onRightClick() {
                queryCallForwardStatus();
            }

            @Override
            public void onLeftClick() {
                ActivityUtils.finishActivity(CallForwardingSettingsActivity.this);
            }
        });


        unconditionalCell = (CellDefaultView) findViewById(R.id.uncondictional_cell_view);
        busyCell = (CellDefaultView) findViewById(R.id.busy_cell_view);
        noAnswerCell = (CellDefaultView) findViewById(R.id.no_answer_cell_view);
        unreachableCell = (CellDefaultView) findViewById(R.id.unreachable_cell_view);

        unconditionalCell.setOnClickListener(this);
        busyCell.setOnClickListener(this);
        noAnswerCell.setOnClickListener(this);
        unreachableCell.setOnClickListener(this);

        // Each cell reports taps on its body to onClick and changes of its switch to
        // onSwitchChanged.
        unconditionalCell.setSwitchOnClickListener(this);
        busyCell.setSwitchOnClickListener(this);
        noAnswerCell.setSwitchOnClickListener(this);
        unreachableCell.setSwitchOnClickListener(this);
    }

    /**
     * A type counts as on only when it has an entry whose second field is 0; its subtitle then
     * shows the entry's text, and otherwise it shows the disabled string. While an unconditional
     * entry exists with second below 3, the other three switches are disabled. Example:
     * unconditional second 0 turns its own switch on and locks busy, no answer and unreachable,
     * while second 3 or no entry leaves them enabled.
     */
    private void refreshStatus() {

        // The int argument autoboxes to Integer, so it matches the keys the receiver stores.
        ByteStringTuple unconditionalTuple = forwardEntries.get(0);
        ByteStringTuple busyTuple = forwardEntries.get(1);
        ByteStringTuple noAnswerTuple = forwardEntries.get(2);
        ByteStringTuple unreachableTuple = forwardEntries.get(3);

        boolean unconditionalSelected = unconditionalTuple != null && unconditionalTuple.second == 0;
        unconditionalCell.setSwitchSelected(unconditionalSelected);
        String unconditionalDesc = unconditionalSelected ? unconditionalTuple.text : getString(R.string.str_call_forward_function_disable);
        unconditionalCell.setSubTitle(unconditionalDesc);

        boolean busySelected = busyTuple != null && busyTuple.second == 0;
        busyCell.setSwitchSelected(busySelected);
        String busyDesc = busySelected ? busyTuple.text : getString(R.string.str_call_forward_function_disable);
        busyCell.setSubTitle(busyDesc);
        if (unconditionalTuple != null && unconditionalTuple.second < 3) {
            busyCell.setSwitchEnable(false);
        } else {
            busyCell.setSwitchEnable(true);
        }

        boolean noAnswerSelected = noAnswerTuple != null && noAnswerTuple.second == 0;
        noAnswerCell.setSwitchSelected(noAnswerSelected);
        String noAnswerDesc = noAnswerSelected ? noAnswerTuple.text : getString(R.string.str_call_forward_function_disable);
        noAnswerCell.setSubTitle(noAnswerDesc);
        if (unconditionalTuple != null && unconditionalTuple.second < 3) {
            noAnswerCell.setSwitchEnable(false);
        } else {
            noAnswerCell.setSwitchEnable(true);
        }

        boolean unreachableSelected = unreachableTuple != null && unreachableTuple.second == 0;
        unreachableCell.setSwitchSelected(unreachableSelected);
        String unreachableDesc = unreachableSelected ? unreachableTuple.text : getString(R.string.str_call_forward_function_disable);
        unreachableCell.setSubTitle(unreachableDesc);
        if (unconditionalTuple != null && unconditionalTuple.second < 3) {
            unreachableCell.setSwitchEnable(false);
        } else {
            unreachableCell.setSwitchEnable(true);
        }
    }

    private void registerStatusReceiver() {
        // From API 33 a receiver registered at run time must state whether it is exported, and
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older versions instead
        // require senders to hold BaseApplication.RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, statusReceiver.createFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, statusReceiver.createFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    private void queryCallForwardStatus() {
        // 60 is the countdown given to LoadingDialog; if no reply dismisses the dialog first,
        // onTimeout shows the failure toast.
        queryDialog = new LoadingDialog(this, 60, new CountdownCallback() {

            @Override
            public void onTimeout() {
                showFailure();
            }

        });
        queryDialog.show();

        // This screen sends option 2 here and option 0 to disable, while the input screen sends
        // option 1 with a number. Replies are handled as EVT_SET_CALL_FORWARD or
        // EVT_CALL_FORWARD_STATUS events by CallForwardReceiver.
        Intent intent = new Intent("com.obnevo.simplus.CMD_SET_CALL_FORWARD");
        intent.putExtra("simId", simId);
        intent.putExtra("option", (byte)2);
        intent.putExtra("cfType", (byte)0);
        intent.putExtra("cfDelayTime", (byte)0);
        sendBroadcast(intent);
    }

    /**
     * Opens the number input only when the stored statuses allow it, and does nothing while
     * forwardEntries has no unconditional entry. Example: with unconditional second 3 and busy
     * second 1, tapping busy opens the input; with unconditional second 1, only the unconditional
     * cell opens it.
     */
    private void requestCallForwardInput(byte cfType) {
        ByteStringTuple unconditionalTuple = forwardEntries.get(0);
        ByteStringTuple tuple = forwardEntries.get((int)cfType);

        // Input opens for type 0 while the unconditional status is below 3, and for another type
        // while unconditional forwarding is off and that type's status is below 3.
        boolean needSelectTarget = cfType == 0 && unconditionalTuple != null && unconditionalTuple.second < 3;
        needSelectTarget = needSelectTarget || (unconditionalTuple != null && unconditionalTuple.second >= 3 && tuple != null && tuple.second < 3);

        if (!needSelectTarget) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("simId", simId);
        intent.putExtra("cfType", cfType);
        ActivityUtils.startActivityForResult(this, CallforwardingInputNumberActivity.class, intent, 207);

    }

    /**
     * Each toggle method ties one switch to its type; the four differ only in the type byte.
     */
    private void toggleUnconditional(boolean checked) {
        if (checked) {
            startCallForwardInput((byte)0);
        } else {
            disableCallForward((byte)0);
        }
    }


    private void toggleBusy(boolean checked) {
        if (checked) {
            startCallForwardInput((byte)1);
        } else {
            disableCallForward((byte)1);
        }
    }

    private void toggleNoAnswer(boolean checked) {
        if (checked) {
            startCallForwardInput((byte)2);
        } else {
            disableCallForward((byte)2);
        }
    }

    private void toggleUnreachable(boolean checked) {
        if (checked) {
            startCallForwardInput((byte)3);
        } else {
            disableCallForward((byte)3);
        }
    }

    /**
     * Unlike requestCallForwardInput, this opens the input screen without checking forwardEntries,
     * using the same request code 207.
     */
    private void startCallForwardInput(byte cfType) {
        Intent intent = new Intent();
        intent.putExtra("simId", simId);
        intent.putExtra("cfType", cfType);
        ActivityUtils.startActivityForResult(this, CallforwardingInputNumberActivity.class, intent, 207);
    }

    private void disableCallForward(byte cfType) {

        // This countdown (30) is shorter than the status query's (60), and dismissDialogs closes
        // both dialogs together.
        setDialog = new LoadingDialog(this, 30, new CountdownCallback() {

            @Override
            public void onTimeout() {
                showFailure();
            }
        });
        setDialog.show();

        // Option 0 is the value the receiver checks when an EVT_SET_CALL_FORWARD reply reports a
        // nonzero status.
        Intent intent = new Intent("com.obnevo.simplus.CMD_SET_CALL_FORWARD");
        intent.putExtra("simId", simId);
        intent.putExtra("option", (byte)0);
        intent.putExtra("cfType", (byte)4);
        intent.putExtra("cfDelayTime", (byte)0);
        sendBroadcast(intent);

    }

    private void showFailure() {
        Toast.makeText(this, R.string.str_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each reference is nulled after dismissing, so repeated calls from several events have no
     * further effect.
     */
    private void dismissDialogs() {
        if (queryDialog != null) {
            queryDialog.dismiss();
            queryDialog = null;
        }

        if (setDialog != null) {
            setDialog.dismiss();
            setDialog = null;
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread and can touch the views
     * and forwardEntries directly.
     */
    private class CallForwardReceiver extends BroadcastReceiver {

        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obnevo.simplus.EVT_SET_CALL_FORWARD");
            filter.addAction("com.obnevo.simplus.EVT_CALL_FORWARD_STATUS");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.obnevo.simplus.EVT_SET_CALL_FORWARD")) {
                byte simId = intent.getByteExtra("simId", (byte)1);
                byte option = intent.getByteExtra("option", (byte)0);
                byte status = intent.getByteExtra("status", (byte)0);
                byte cause = intent.getByteExtra("cause", (byte)0);

                // With cause 0, only a reply for this SIM to option 0 with a nonzero status counts
                // as a failure; on that path the dialog stays open until a status event or its
                // countdown.
                if (cause == 0) {
                    if (CallForwardingSettingsActivity.this.simId == simId && option == 0 && status != 0) {
                        showFailure();
                    }
                } else {
                    // set failed
                    dismissDialogs();
                    showFailure();
                }
            } else if (action.equals("com.obnevo.simplus.EVT_CALL_FORWARD_STATUS")) {
                byte simId = intent.getByteExtra("simId", (byte)1);
                byte cfType = intent.getByteExtra("cfType", (byte)0);
                byte status = intent.getByteExtra("status", (byte)0);
                byte cause = intent.getByteExtra("cause", (byte)0);
                String number = intent.getStringExtra("number");

                if (CallForwardingSettingsActivity.this.simId == simId) {

                    // Types 3 and above dismiss the dialogs, so a reply for unreachable (3) or
                    // type 4 ends the wait even when its cause is nonzero.
                    if (cfType >= 3) {
                        dismissDialogs();
                    }

                    if (cause == 0) {
                        // Type 4 with cause 0 drops every stored entry, so all switches draw as
                        // off until new per-type events arrive.
                        if (cfType == 4) {
                            dismissDialogs();
                            forwardEntries.clear();
                        } else {
                            // Replaces any earlier entry for the same type; refreshStatus reads
                            // its second and text fields.
                            ByteStringTuple tuple = new ByteStringTuple(cfType, status, number);
                            forwardEntries.put((int)cfType, tuple);
                        }
                    } else {
                        showFailure();
                    }
                }

                // Runs for events from any SIM; for another SIM the map is unchanged, so the
                // redraw only repeats the current state.
                refreshStatus();
            }
        }
    }
}
