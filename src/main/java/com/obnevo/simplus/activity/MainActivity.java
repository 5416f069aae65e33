/*
 * Hosts the main tabbed screen. onCreate applies the stored language before inflating the layout,
 * starts a chain of runtime permission requests, builds four tab views inside a scroll container
 * driven by TabbarView, handles the launch intent, registers MainBroadcastReceiver and fetches the
 * unread SMS count for the badge. Each permission step either requests a permission and waits for
 * onRequestPermissionsResult, which moves to the next step, or moves straight on when it is
 * already granted. The receiver sends app broadcasts to the matching tab refresh methods, and a
 * language change reapplies the locale and recreates the activity. The back key asks for
 * confirmation, then finishes and calls System.exit.
 */
package com.obnevo.simplus.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.command.CommandRouter;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.sms.SmsDbManager;
import com.obnevo.simplus.services.BadgeIntentService;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.widget.dialog.ConfirmCallback;
import com.obnevo.simplus.widget.dialog.ConfirmDialog;
import com.obnevo.simplus.widget.tabbar.TabbarCallback;
import com.obnevo.simplus.widget.tabbar.TabbarView;
import com.obnevo.simplus.widget.tabview.TabContactsView;
import com.obnevo.simplus.widget.tabview.TabContentScrollView;
import com.obnevo.simplus.widget.tabview.TabKeyboardView;
import com.obnevo.simplus.widget.tabview.TabMessagesView;
import com.obnevo.simplus.widget.tabview.TabMoreView;

public class MainActivity extends BaseActivity implements TabbarCallback {
    
    private TabbarView tabbar;
    
    private TabContentScrollView contentScrollView;
    private TabMessagesView messagesTab;
    private TabContactsView contactsTab;
    private TabKeyboardView keyboardTab;
    private TabMoreView moreTab;
    
    /**
     * Index of the tab last shown through switchTab.
     */
    private int currentIndex;

    private MainBroadcastReceiver receiver;

    /**
     * Segment of the messages tab chosen by the intent's "type" extra.
     */
    private int initialTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView so the inflated layout reads its strings in the stored
        // locale.
        onLanguageChanged();

        setContentView(R.layout.activity_main);

        BaseApplication.getInstance().addActivity(this);
        

        // The results arrive after onCreate returns, so contactsTab is already created by the time
        // the step 1 result calls loadContacts.
        requestPermissionStep(1);

        initTabs();
        handleIntent(getIntent());
        registerMainReceiver();
        setupBadgeHandler();
    }

    /**
     * Steps 1 to 4 ask for contacts, audio recording, phone state and coarse location. The request
     * code equals the step, so the result handler continues with requestCode + 1, and an already
     * granted permission recurses straight to the next step. Step 5 matches no case and ends the
     * chain. Example: contacts granted and audio not, so step 1 recurses to 2, which requests code
     * 2, and its result calls step 3.
     */
    private void requestPermissionStep(int step) {
        switch (step) {
            case 1:
                if(checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
                }
                else {
                    requestPermissionStep(step + 1);
                }
                break;
            case 2:
                if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                }
                else {
                    requestPermissionStep(step + 1);
                }
                break;
            case 3:
                if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 3);
                }
                else {
                    requestPermissionStep(step + 1);
                }
                break;
            case 4:
                if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 4);
                }
                else {
                    requestPermissionStep(step + 1);
                }
                break;
        }
    }

    /**
     * A denial broadcasts the matching ACTION_BLUETOOTH_NEED_..._PERMISION intent. Contacts are
     * loaded only when that permission is granted. An empty grantResults array, as for a cancelled
     * request, neither broadcasts nor loads, but the chain still advances.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    sendBroadcast(new Intent("ACTION_BLUETOOTH_NEED_CONTACT_PERMISION"));
                }
                else if (grantResults.length > 0) {
                    contactsTab.loadContacts();
                }
                requestPermissionStep(requestCode + 1);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    sendBroadcast(new Intent("ACTION_BLUETOOTH_NEED_MIC_RECORD_PERMISION"));
                }
                requestPermissionStep(requestCode + 1);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    sendBroadcast(new Intent("ACTION_BLUETOOTH_NEED_PHONE_STATE_PERMISION"));
                }
                requestPermissionStep(requestCode + 1);
                break;
            case 4:
                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    sendBroadcast(new Intent("ACTION_BLUETOOTH_NEED_LOCATION_PERMISION"));
                }
                requestPermissionStep(requestCode + 1);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        BaseApplication.getInstance().removeActivity(this);

        // Matches registerMainReceiver in onCreate.
        unregisterReceiver(receiver);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        /*******云推送服务相关操作*******/
        PushServiceFactory.getCloudPushService().clearNotifications();

        // When CommandRouter's last command is 0 and CallState reports a stage other than 0,
        // CallActivity is opened each time this screen resumes.
        if (CommandRouter.getLastCmd() == 0) {
            if (CallState.getInstance().getCallStage() != 0) {
                ActivityUtils.startActivity(this, CallActivity.class);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Runs the same tab selection for intents delivered to an existing instance.
        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity closes only through the dialog's
        // confirm action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String appName = getString(R.string.app_name);
            String message = getString(R.string.str_exit_application_prompt, appName);
            new ConfirmDialog(this, getString(R.string.str_notification_title), message,
                    getString(R.string.str_cancel_title), getString(R.string.str_ok_title), new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            exitApp();
                        }

                        @Override
                        public void onCancel() {
                            // do nothing
                        }
                    }).show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTabSelected(int index) {
        
        switchTab(index);
    }


    private void initTabs() {
        tabbar = (TabbarView) findViewById(R.id.tabbar_view);
        tabbar.setTabbarViewOnClickListener(this);

        messagesTab = new TabMessagesView(this);
        contactsTab = new TabContactsView(this);
        keyboardTab = new TabKeyboardView(this);
        moreTab = new TabMoreView(this);
        
        contentScrollView = (TabContentScrollView) findViewById(R.id.content_layout);
        
        // Positions 0 to 3 hold messages, contacts, keyboard and more; switchTab passes the tab
        // index straight to setToScreen, so the tabbar order must match these positions.
        contentScrollView.addView(messagesTab, 0);
        contentScrollView.addView(contactsTab, 1);
        contentScrollView.addView(keyboardTab, 2);
        contentScrollView.addView(moreTab, 3);

        tabbar.setSelectedIndex(3);
    }
    
    private void registerMainReceiver() {
        receiver = new MainBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, receiver.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, receiver.createIntentFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    /**
     * Type 2 selects segment 0 and type 3 selects segment 1 of the messages tab, and both select
     * tab 0. Any other type, including a missing extra that reads as 0, returns early and leaves
     * the tabs as they are. It must run after initTabs because it uses tabbar and messagesTab.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            int type = intent.getIntExtra("type", 0);
            
            if (type == 2) {
                initialTab = 0;
            }
            else if (type == 3) {
                initialTab = 1;
            }
            else {
                return;
            }
            tabbar.setSelectedIndex(0);
            messagesTab.setSegmentSelectedIndex(initialTab);
        }
    }
    
    private void switchTab(int tabIndex) {
        currentIndex = tabIndex;
        contentScrollView.setToScreen(currentIndex);
    }

    private void showConnectToast(String deviceAddress, int connectState) {
        // Only connect_state 1 shows a toast; every other state is ignored.
        if (connectState == 1) {
            Toast.makeText(this, this.getString(R.string.str_connect_success, deviceAddress), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The count arrives in msg.arg1 through a Handler bound to the looper of the calling thread.
     * Here that is the main thread, both from onCreate and from the receiver. The count updates
     * the tab badge and is passed to BadgeIntentService as "badgeCount". Each call creates a new
     * query and handler.
     */
    private void setupBadgeHandler() {
        SmsDbManager.getInstance().getUnreadCount(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int unreadCount = msg.arg1;
                tabbar.setMessageBadgeCount(unreadCount);
                startService(new Intent(MainActivity.this, BadgeIntentService.class).putExtra("badgeCount", unreadCount));
                return true;
            }
        }));
    }

    /**
     * Registered with a filter of eight actions. onReceive tests each action in turn against the
     * ones it handles.
     */
    private class MainBroadcastReceiver extends BroadcastReceiver {

        public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obnevo.simplus.EVT_DEV_CHECK");
            filter.addAction("com.obnevo.simplus.EVT_FIRMWARE_VERSION");
            filter.addAction("com.obnevo.simplus.EVT_IMEI_INFO");
            filter.addAction("ACTION_CONNECT_STATE_CHANGED");
            filter.addAction("ACTION_LOGIN_CHANGED");
            filter.addAction("ACTION_MAKECALL_FAILED");
            filter.addAction("ACTION_LANGUAGE_CHANGED");
            filter.addAction("ACTION_REFRESH_UNREAD_FLAG");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("ACTION_CONNECT_STATE_CHANGED")) {
                String deviceAddress = intent.getStringExtra("device_address");
                int connectState = intent.getIntExtra("connect_state", 0);
                showConnectToast(deviceAddress, connectState);
            }
            else if (action.equals("com.obnevo.simplus.EVT_DEV_CHECK")) {
                keyboardTab.updateCallButtons();
            }
            else if (action.equals("com.obnevo.simplus.EVT_FIRMWARE_VERSION")) {
                moreTab.refreshDeviceInfo();
            }
            else if (action.equals("com.obnevo.simplus.EVT_IMEI_INFO")) {
                moreTab.refreshDeviceInfo();
            }
            else if (action.equals("ACTION_LOGIN_CHANGED")) {
                moreTab.refreshAccountInfo();
            }
            else if (action.equals("ACTION_MAKECALL_FAILED")) {
                // nothing to do
            }
            else if (action.equals("ACTION_LANGUAGE_CHANGED")) {
                // recreate runs onDestroy, which unregisters this receiver, then onCreate again,
                // which reapplies the locale before inflating the layout.
                onLanguageChanged();
                
                recreate();
            }
            else if (action.equals("ACTION_REFRESH_UNREAD_FLAG")) {
                setupBadgeHandler();
            }
        }
    }
    
    private void onLanguageChanged() {
        LanguageSettingsActivity.updateLocale(this, SettingsManager.getInstance().getLanguageIndex());
    }
    
    /**
     * System.exit(0) runs after finish and ends the whole process, including any other activities
     * in the BaseApplication list.
     */
    private void exitApp() {
        LogUtils.logWithCaller(LogUtils.getCallerInfo(), "exit application");
        
        finish();
        
        System.exit(0);
    }
}
