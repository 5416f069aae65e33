package com.obnevo.simplus.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.obnevo.simplus.util.AddressCodec;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleScanner {

    private BluetoothAdapter adapter = null;
    private BluetoothLeScanner scanner = null;
    private boolean scanning = false;
    private Handler handler = new Handler();
    private Runnable autoStop = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private ScanCallback scanCallback = new ScanCallback() { // 扫描到设备后的回调函数
        @Override
        public void onScanResult(int callbackType, final ScanResult result) { // 处理发现设备后的事情
            Intent intent = new Intent("ACTION_SCAN_SUCCESS");
            ScanRecord record = result.getScanRecord();
            if (record != null) {
                byte[] data = record.getManufacturerSpecificData(0x0FF);
                if (data != null && data.length == 14) {
                    if (AddressCodec.getInstance().isValidAdvert(data)) {
                        String imei = AddressCodec.getInstance().decodeField(7, data, 1);
                        String cid = "000000000000000000000000"
                                + AddressCodec.getInstance().decodeField(4, data, 9);
                        String name = record.getDeviceName();
                        LogUtils.logWarning("mBTAdapter","ble adv IMEI:" + imei + " Cid:" + cid + " name:" + name);

                        intent.putExtra("rssi", result.getRssi());
                        intent.putExtra("imei", imei);
                        intent.putExtra("cid", cid);
                        intent.putExtra("name", name);
                        PhoneUtils.getContext().sendBroadcast(intent);
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> resultArr) { // 处理一组远程设备发现，为它提供ScanResults
            LogUtils.logTagged("mBTAdapter","le scan resultArr:" + resultArr);
        }
    };

    BleScanner() {
        initAdapter();
    }

    private void initAdapter() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent sdkRequiredIntent = new Intent("ACTION_BLUETOOTH_BLE_SDK_REQUIRED");
            PhoneUtils.getContext().sendBroadcast(sdkRequiredIntent);
        } else {
            BluetoothManager manager = (BluetoothManager) PhoneUtils.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                adapter = manager.getAdapter();
            }
        }
    }

    boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    void scheduleScan() {
        if (scanning) {
            LogUtils.logTagged("mBTAdapter","scan already");
        } else {
            startScan();
            handler.postDelayed(autoStop, 12500);
        }
    }

    private void startScan() {
        LogUtils.logTagged("mBTAdapter","startScan");
        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
        }

        List<ScanFilter> filtersArr = new ArrayList<ScanFilter>();
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        filterBuilder.setServiceUuid(ParcelUuid.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
        filtersArr.add(filterBuilder.build());

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        settingsBuilder.setReportDelay(0L);

        scanner.startScan(filtersArr, settingsBuilder.build(), scanCallback);
        scanning = true;
    }

    void stopScan() {
        LogUtils.logTagged("mBTAdapter","stopScan");
        handler.removeCallbacks(autoStop);
        if (!scanning) {
            Intent scanStopped = new Intent("ACTION_STOP_SCAN_SUCCESS");
            PhoneUtils.getContext().sendBroadcast(scanStopped);
            return;
        }

        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner.flushPendingScanResults(scanCallback);
        }

        scanning = false;
        Intent scanStopped = new Intent("ACTION_STOP_SCAN_SUCCESS");
        PhoneUtils.getContext().sendBroadcast(scanStopped);
    }
}
