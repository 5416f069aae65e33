package com.obnevo.simplus.ble;

import android.content.Intent;

import com.obnevo.simplus.util.PhoneUtils;

public class BleController {
    private BleScanner bleScanner = new BleScanner();

    public void startScan() {
        if (bleScanner.isEnabled()) {
            bleScanner.scheduleScan();
        } else {
            Intent bleClosedIntent = new Intent("ACTION_BLUETOOTH_CLOSED");
            PhoneUtils.getContext().sendBroadcast(bleClosedIntent);
        }
    }

    public void stopScan() {
        bleScanner.stopScan();
    }
}
