/*
 * Places calls by broadcasting a command intent that carries the number and a chosen SIM channel.
 * makeCall first asks CallState whether the link is up. It then uses either the forced SIM id or
 * the active channels among SIM 1 and 2, and sendCallBroadcast delivers the result. When no call
 * can be placed, a toast or dialog explains why, using PreferenceStore's bond info to tell an
 * offline device from no device bound.
 */
package com.obnevo.simplus.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.widget.actionsheet.ActionSheetBuilder;
import com.obnevo.simplus.widget.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class CallUtils {

    /**
     * A forceSimId above 0 names the SIM to use; 0 or below lets the active channels decide.
     * number must be non-null, because each path that sends strips its spaces first, e.g. "12 34"
     * becomes "1234".
     */
    public static void makeCall(final Context context, final String number, byte forceSimId) {
        if (context == null) {
            return;
        }
        final CallState info = CallState.getInstance();
        if (!info.isLinkUp()) {
            DeviceIdentity identity = PreferenceStore.getInstance().getBondInfo();
            // A stored identity with a non-empty IMEI counts as bound, so the toast reports the
            // device offline rather than unbound.
            if (identity != null && identity.getImei() != null && !identity.getImei().isEmpty()) {
                Toast.makeText(PhoneUtils.getAppContext(), PhoneUtils.getAppContext().getString(R.string.str_remote_device_offline), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PhoneUtils.getAppContext(), PhoneUtils.getAppContext().getString(R.string.str_no_device_bond_prompt), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (forceSimId > 0) {
            // The forced SIM is used only if its channel is active; there is no fallback to the
            // other SIM.
            if (info.isChannelActive(forceSimId)) {
                sendCallBroadcast(context, number.replaceAll(" ", ""), forceSimId);
            } else {
                DeviceIdentity identity = PreferenceStore.getInstance().getBondInfo();
                if (identity != null && identity.getImei() != null && !identity.getImei().isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.str_insert_simcard_prompt), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.str_no_device_bond_prompt), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // simIds and simNames are filled in step, so the sheet item at index i maps to
            // simIds.get(i).
            final List<Integer> simIds = new ArrayList<Integer>();
            final List<String> simNames = new ArrayList<String>();

            if (info.isChannelActive(1)) {
                simIds.add(1);
                simNames.add(context.getString(R.string.str_sim1));
            }
            if (info.isChannelActive(2)) {
                simIds.add(2);
                simNames.add(context.getString(R.string.str_sim2));
            }

            // With two active SIMs the user chooses, with one that SIM is called directly, and
            // with none a dialog asks for a SIM card.
            if (simIds.size() > 1) {
                ActionSheetBuilder builder = new ActionSheetBuilder(context);
                builder.setCancelTitle(context.getString(R.string.str_cancel_title));
                builder.setItems(simNames);
                builder.setCallback(new ActionSheetBuilder.ActionSheetCallback() {
                    @Override
                    public void onItemClick(int item) {
                        // An index outside simIds sends nothing.
                        if (item < simIds.size()) {
                            int simId = simIds.get(item);
                            sendCallBroadcast(context, number.replaceAll(" ", ""), (byte) simId);
                        }
                    }
                });
                builder.setCancelable(true);
                builder.show();
            } else if (simIds.size() == 1) {
                int simId = simIds.get(0);
                sendCallBroadcast(context, number.replaceAll(" ", ""), (byte) simId);
            } else {
                ConfirmDialog dlg = new ConfirmDialog(context,
                        context.getString(R.string.str_notification_title),
                        context.getString(R.string.str_insert_simcard_prompt),
                        context.getString(R.string.str_ok_title),
                        null);
                dlg.show();
            }
        }

    }

    /**
     * Drops null or empty numbers, which includes a number made only of spaces after stripping.
     * simId is put as a byte extra, so receivers must read it as a byte.
     */
    private static void sendCallBroadcast(Context context, String number, byte simId) {
        if (number == null || number.length() <= 0)
            return;
        Intent intent = new Intent("com.obnevo.simplus.CMD_MAKE_CALL");
        intent.putExtra("simId", simId);
        intent.putExtra("number", number);
        context.sendBroadcast(intent);
    }
}
