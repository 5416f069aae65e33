package com.obnevo.simplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.adapter.ScanDeviceAdapter;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanActivity extends BaseActivity implements NavigationBarCallback {

    // 导航栏
    private NavigationBarView navigationBar;
    // 标头信息
    private TextView titleTextView;
    // 扫描按钮
    private ImageButton scanButton;
    // 显示扫描列表
    private ListView deviceListView;
    // 显示扫描列表适配器
    private ScanDeviceAdapter deviceAdapter;
    // 是否正在扫描
    private boolean scanning;
    // 已经扫描到的设备列表
    private ArrayList<DeviceIdentity> devices;
    // 广播接收器，接收扫描到的设备IMEI号
    private ScanResultReceiver scanReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseApplication application = BaseApplication.getInstance();
        application.addActivity(this);

        setContentView(R.layout.activity_scan);

        devices = new ArrayList<DeviceIdentity>();

        initViews();

        // 注册广播接收器
        scanReceiver = new ScanResultReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(scanReceiver, scanReceiver.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(scanReceiver, scanReceiver.getIntentFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BaseApplication application = BaseApplication.getInstance();
        application.removeActivity(this);

        // 取消注册广播接收器
        unregisterReceiver(scanReceiver);
        // 清空设备列表
        devices.clear();
    }

    // 初始化界面组件
    private void initViews() {

        titleTextView = (TextView) findViewById(R.id.scan_title_textview);

        // 初始化导航栏
        navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
        navigationBar.setCallBack(this);

        scanButton = (ImageButton) findViewById(R.id.scan_imagebutton);
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 开始扫描按钮
                toggleScan();
            }
        });

        // 设置列表数据
        deviceListView = (ListView) findViewById(R.id.scan_listview);

        deviceAdapter = new ScanDeviceAdapter(this);
        deviceListView.setAdapter(deviceAdapter);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (devices == null
                        || position >= devices.size()) {
                    // 设备列表无数据
                    return;
                }

                // 关闭扫描
                stopScan();

                DeviceIdentity device = devices.get(position);
                // 参数
                HashMap<String, String> extra = new HashMap<String, String>();
                extra.put("imei", device.getImei());
                extra.put("cid", device.getClientId());
                // 跳转到已绑定设备界面
                ActivityUtils.startActivityWithExtras(view.getContext(), RemoteDevicesActivity.class, extra);
            }
        });
    }

    private void addDevice(String imei, String cid, int rssi, String devName) {
        // 保存扫描到设备，如果列表已存在该设备不做任何处理

        final DeviceIdentity device = new DeviceIdentity(imei, cid, rssi, devName);

        boolean exist = false;
        for (int i = 0; i < devices.size(); ++i) {
            DeviceIdentity dev = devices.get(i);
            if (dev.getImei().equalsIgnoreCase(device.getImei())) {
                LogUtils.logMessage("Device(" + dev.getImei() + ") is exist!!!");
                exist = true;
                break;
            }
        }
        if (!exist) {
            devices.add(device);
        }
    }

    private void toggleScan() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String permission = "android.permission.ACCESS_COARSE_LOCATION";
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                if (scanning) {
                    stopScan();
                } else {
                    startScan();
                }
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Toast.makeText(getApplicationContext(), R.string.str_open_bluetooth_need_location_prompt, Toast.LENGTH_LONG).show();
                }
                ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
            }
            return;
        }

        if (scanning) {
            stopScan();
        } else {
            startScan();
        }
    }

    // 清空列表
    private void clearDevices() {
        devices.clear();
        deviceAdapter.setDevices(devices);
    }

    // 停止搜索
    private void stopScan() {
        scanning = false;
        updateScanUi();

        Intent action = new Intent("ACTION_STOP_SCAN");
        action.setPackage(getPackageName());
        sendBroadcast(action);
    }

    // 开始搜索
    private void startScan() {
        // 每次搜索前清空设备列表
        clearDevices();
        scanning = true;
        updateScanUi();

        Intent action = new Intent("ACTION_START_SCAN");
        action.setPackage(getPackageName());
        sendBroadcast(action);
    }

    // 更新扫描UI
    private void updateScanUi() {

        if (scanning) {
            // 搜索开始后更新UI
            startScanAnimation();
            titleTextView.setText(getString(R.string.str_click_to_stop_scan));
        } else {
            // 取消搜索，更新UI
            stopScanAnimation();
            titleTextView.setText(getString(R.string.str_click_to_start_scan));
        }
    }

    // 开启扫描动画
    private void startScanAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.scan_rotate_anim);
        animation.setInterpolator(new LinearInterpolator());
        if (animation != null) {
            scanButton.startAnimation(animation);
        }
    }

    // 关闭动画
    private void stopScanAnimation() {
        scanButton.clearAnimation();
    }

    // 接口回调
    @Override
    public void onLeftClick() {
        // 取消搜索
        Intent action = new Intent("ACTION_STOP_SCAN");
        action.setPackage(getPackageName());
        sendBroadcast(action);

        finish();
        overridePendingTransition(R.anim.activity_push_left_in_anim, R.anim.activity_push_right_out_anim);
    }

    @Override
    public void onRightClick() {
    }

    // 接收广播Receiver
    private class ScanResultReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            // 扫描到设备
            filter.addAction("ACTION_SCAN_SUCCESS");
            // 停止扫描
            filter.addAction("ACTION_STOP_SCAN_SUCCESS");
            // 关闭蓝牙
            filter.addAction("ACTION_BLUETOOTH_CLOSED");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_SCAN_SUCCESS")) {
                // 扫描设备
                String imei = intent.getStringExtra("imei");
                String cid = intent.getStringExtra("cid");
                String name = intent.getStringExtra("name");
                int rssi = intent.getIntExtra("rssi", -30);
                addDevice(imei, cid, rssi, name);
                deviceAdapter.setDevices(devices);
            } else if (action.equals("ACTION_STOP_SCAN_SUCCESS")) {
                // 结束扫描
                scanning = false;
                updateScanUi();
            } else if (action.equals("ACTION_BLUETOOTH_CLOSED")) {
                // 蓝牙结束
                scanning = false;
                updateScanUi();
            }
        }
    }
}
