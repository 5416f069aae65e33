package com.obnevo.simplus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.PhoneEntry;
import com.obnevo.simplus.data.sms.SmsDbManager;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.SmsSendQueue;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.ContactLookup;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.widget.actionsheet.ActionSheetBuilder;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 发送短信界面
 */

public class SMSCreatorActivity extends BaseActivity {

    // 消息关联UI组件
    private NavigationBarView navigationBar;
    private ScrollView rootScrollView;
    private RelativeLayout rootLayout;
    private RelativeLayout topAreaLayout;
    private RelativeLayout bottomAreaLayout;
    // 发送至选中联系人布局
    private RelativeLayout contactsLayout;
    private EditText toEditText;
    private TextView toDisplayTextView;
    private ImageButton addNumberButton;
    // 短信输入区域布局
    private RelativeLayout inputAreaLayout;
    private EditText inputEditText;
    private ImageButton sendButton;

    private String phoneNumber;
    private String content;

    // 退出当前Activity广播标识，在发送短信完毕后会发该广播退出界面
    private final String exitAction = "ACTION_SMSCreatorActivity_EXIT";

    // 到达号码列表
    private List<PhoneEntry> selectedContacts = new ArrayList<>();

    // 当前Activity自身的广播接收器
    private ExitReceiver exitReceiver = new ExitReceiver();

    private int spareCounter = 0;

    private int contactTextSize = 16;// sp
    private int buttonSpacing = 5;// dp
    private int buttonHeight = 30;// dp

    private int lastKeyboardHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_creator);

        BaseApplication application = BaseApplication.getInstance();
        application.addActivity(this);

        // 读取参数
        Intent intent = getIntent();
        if (intent != null) {
            phoneNumber = intent.getStringExtra("phoneNumber");
            content = intent.getStringExtra("content");
        }

        initViews();
        registerExitReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        layoutContactButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();

        hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(exitReceiver);

        BaseApplication application = BaseApplication.getInstance();
        application.removeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ContactListActivity.REQUEST_CODE_PICK
                && resultCode == ContactListActivity.REQUEST_CODE_PICK_CONFIRM) {
            addContactsFromIntent(data);
        }
    }

    /**
     * 同步UI组件属性值
     */
    private void initViews() {
        // 同步UI组件引用
        navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
        rootScrollView = (ScrollView) findViewById(R.id.root_scroll_view);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        topAreaLayout = (RelativeLayout) findViewById(R.id.sms_top_area_layout);
        bottomAreaLayout = (RelativeLayout) findViewById(R.id.sms_bottom_area_layout);
        contactsLayout = (RelativeLayout) findViewById(R.id.sms_contacts_layout);
        toEditText = (EditText) findViewById(R.id.sms_to_edittext);
        toDisplayTextView = (TextView) findViewById(R.id.sms_to_display_textview);
        addNumberButton = (ImageButton) findViewById(R.id.sms_add_number_imagebutton);
        inputAreaLayout = (RelativeLayout) findViewById(R.id.sms_input_area_layout);
        inputEditText = (EditText) findViewById(R.id.sms_input_edittext);
        sendButton = (ImageButton) findViewById(R.id.sms_send_imagebutton);

        if (phoneNumber != null) {
            // 添加号码
            toEditText.setText(phoneNumber);
        }
        if (content != null) {
            // 设置内容
            inputEditText.setText(content);
        }

        // 添加显示号码列表和输入框的选择
        toDisplayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toDisplayTextView.setVisibility(View.GONE);
                toEditText.setVisibility(View.VISIBLE);
                toEditText.requestFocus();
            }
        });

        // 加减变量状态变化
        toEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(android.view.View view, boolean hasFocus) {

                if (hasFocus) {
                    contactsLayout.setVisibility(View.VISIBLE);
                    layoutContactButtons();
                } else {
                    // 输入框失去焦点,输入号码可能移植号码队列
                    addNumbersFromText(toEditText.getText().toString());
                }

                if (toEditText.getText() != null) {
                    String text = toEditText.getText().toString();
                    toEditText.setSelection(text.length());
                } else {
                    toEditText.setSelection(0);
                }
            }
        });

        toEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

                if (text.length() > 0) {
                    String lastChar = String.valueOf(text.charAt(text.length() - 1));
                    if (lastChar.equals(",")) {
                        // 输入逗号
                        addNumbersFromText(toEditText.getText().toString());
                        toEditText.setText("");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        addNumberButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ActivityUtils.startActivityForResult(
                        SMSCreatorActivity.this,
                        ContactListActivity.class,
                        null,
                        ContactListActivity.REQUEST_CODE_PICK);
            }
        });

        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                // 输入框获取焦点，隐藏号码联系人选择界面和显示到达号码框
                if (hasFocus) {
                    contactsLayout.setVisibility(View.GONE);
                    toEditText.setVisibility(View.GONE);
                    toDisplayTextView.setVisibility(View.VISIBLE);

                    toDisplayTextView.setText(buildToDisplayText());
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 发送短信
                sendMessages();
            }
        });

        navigationBar.setCallBack(new NavigationBarCallback() {

            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                ActivityUtils.finishActivity(SMSCreatorActivity.this);
            }
        });

        // 监听键盘弹出事件
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener());
    }

    /**
     * 添加退出本页Activity事件接收器
     */
    private void registerExitReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(exitReceiver, exitReceiver.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(exitReceiver, exitReceiver.getIntentFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    /**
     * 通过文本内容获取号码列表
     */
    private void addNumbersFromText(String text) {
        String[] numbers = text.split(",");
        if (numbers != null) {
            // 添加到队列中
            for (String number : numbers) {
                if (number.trim().length() > 0) {
                    if (PhoneUtils.isGlobalNumber(number)) {
                        addContactByNumber(number);
                    }
                }
            }
        }
        if (contactsLayout.getVisibility() == View.VISIBLE) {
            layoutContactButtons();
        }
    }

    /**
     * 拼装到达号码文本
     */
    private String buildToDisplayText() {
        String displayText = "";
        int count = selectedContacts.size();
        if (count > 0) {
            final int numberCount = count - 1;
            final PhoneEntry phoneEntry = selectedContacts.get(0);
            if (numberCount > 1) {
                displayText = getString(R.string.str_sms_contacts_prompt, phoneEntry.name, numberCount);
            } else if (numberCount == 1) {
                displayText = getString(R.string.str_sms_contact_prompt, phoneEntry.name, numberCount);
            } else {
                displayText = phoneEntry.name;
            }
        }
        return displayText;
    }

    /**
     * 通过号码队列信息
     */
    private void addContactByNumber(String number) {
        PhoneEntry entry = ContactLookup.findContact(this, number);
        if (!containsContact(entry.rowId, entry.name, entry.normalizedNumber)) {
            selectedContacts.add(entry);
        }
    }

    /**
     * 添加联系人联系方式到号码队列
     */
    private void addContact(int rowId, String name, String number) {
        if (!containsContact(rowId, name, number)) {
            PhoneEntry entry = new PhoneEntry();
            entry.rowId = rowId;
            entry.name = name;
            entry.number = number;
            entry.normalizedNumber = PhoneUtils.formatPhoneNumber(number);
            selectedContacts.add(entry);
        }
    }

    /**
     * 通过联系人选择界面的返回列表插入到号码队列中
     */
    private void addContactsFromIntent(Intent data) {
        if (data != null) {
            List<Integer> contactIdArray = data.getIntegerArrayListExtra("contactIdArray");
            List<String> displayNameArray = data.getStringArrayListExtra("displayNameArray");
            List<String> phoneNumberArray = data.getStringArrayListExtra("phoneNumberArray");
            if (contactIdArray != null
                    && displayNameArray != null
                    && phoneNumberArray != null) {
                if (contactIdArray.size() == displayNameArray.size()
                        && displayNameArray.size() == phoneNumberArray.size()) {
                    for (int i = 0; i < contactIdArray.size(); ++i) {
                        addContact(contactIdArray.get(i), displayNameArray.get(i), phoneNumberArray.get(i));
                    }
                }
            }
        }
    }

    /**
     * 检查联系人列表是否存在相同的号码和ID
     */
    private boolean containsContact(int rowId, String name, String number) {
        boolean contains = false;
        for (PhoneEntry e : selectedContacts) {
            if (e.rowId == rowId && name.equals(e.name) && number.equals(e.normalizedNumber)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * 移除指定号码联系人
     */
    private void removeContact(int index) {
        if (index < selectedContacts.size()) {
            selectedContacts.remove(index);
            // 重新布局
            layoutContactButtons();
        }
    }

    /**
     * 点击按钮弹出菜单操作
     */
    private void showContactMenu(final int index) {
        if (index < selectedContacts.size()) {
            PhoneEntry entry = selectedContacts.get(index);
            String title;
            if (entry.rowId >= 0) {
                title = entry.name + "(" + entry.normalizedNumber + ")";
            } else {
                title = entry.normalizedNumber;
            }
            ActionSheetBuilder builder = new ActionSheetBuilder(SMSCreatorActivity.this);
            builder.setCancelTitle(getString(R.string.str_cancel_title));
            builder.setItems(title, getString(R.string.str_delete_title));
            builder.setMaskCancelable(true);
            builder.setCallback(new ActionSheetBuilder.ActionSheetCallback() {

                @Override
                public void onItemClick(int which) {
                    switch (which) {
                        case 0:
                            break;
                        case 1:
                            // 删除
                            removeContact(index);
                            break;
                        default:
                            break;
                    }
                }
            });
            builder.setTitle(title);
            builder.show();
        }
    }

    /**
     * 布局联系人列表
     */
    private void layoutContactButtons() {
        contactsLayout.removeAllViews();

        // 获取父类宽度
        Rect rect = new Rect();
        contactsLayout.getDrawingRect(rect);
        int maxWidth = rect.width();

        int spacing = ActivityUtils.dpToPx(this, buttonSpacing);
        int lastLeft = 0;
        int lastWidth = 0;
        int lastTop = spacing;
        int lastHeight = 0;
        for (int i = 0; i < selectedContacts.size(); ++i) {
            PhoneEntry entry = selectedContacts.get(i);

            // 创建Button并设置属性
            Button button = new Button(this);
            button.setId(i);
            button.setBackground(getResources().getDrawable(R.drawable.sms_contact_button_shap));
            button.setPadding(20, 5, 20, 5);
            button.setTextSize(contactTextSize);
            button.setTextColor(getResources().getColor(R.color.main_color_style_mask));
            button.setText(entry.name);
            button.setSingleLine(true);
            // 单击时弹出删除联系人列表店家菜单
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    int index = v.getId();
                    showContactMenu(index);
                }
            });

            // 获取Button实际宽度
            Paint paint = button.getPaint();
            paint.setTypeface(button.getTypeface());
            paint.setTextSize(button.getTextSize());
            int width = (int) paint.measureText(entry.name);
            width += 40;
            int height = ActivityUtils.dpToPx(this, buttonHeight);

            // 横向换行布局
            lastLeft += lastWidth + spacing;
            if (lastLeft + width > maxWidth) {
                // 单行超过布局区域，另起一行
                lastLeft = 0;
                lastTop += height + spacing;
            }

            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(width, height);
            viewParams.setMargins(lastLeft, lastTop, 0, 0);
            button.setLayoutParams(viewParams);
            contactsLayout.addView(button);

            lastWidth = width;
            lastHeight = height;
        }

        // 重新设置布局高度
        ViewGroup.LayoutParams params = contactsLayout.getLayoutParams();
        params.height = lastTop + lastHeight + spacing;
        contactsLayout.setLayoutParams(params);
    }

    /**
     * 获取所有发送到达号码
     */
    private String[] getPhoneNumbers() {
        String[] arrayNumbers = new String[selectedContacts.size()];
        for (int i = 0; i < selectedContacts.size(); ++i) {
            PhoneEntry entry = selectedContacts.get(i);
            arrayNumbers[i] = entry.number;
        }
        return arrayNumbers;
    }

    /**
     * 发送短信，将发送事件添加到队列中
     */
    private void sendSms(final byte simId, final String number, final String content, int index) {
        long time = new Date(System.currentTimeMillis()).getTime();
        final long dbKey = time + index;

        // 创建消息
        final MessageRecord record = SmsSendQueue.createRecord(this, simId, number, content, dbKey);
        LogUtils.logWarning("SMSDb", "new key send sms:" + dbKey);
        // 保存到数据库
        SmsDbManager.getInstance().saveMessageAsync(record, new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                // 添加到发送队列
                Intent intent = new Intent("ACTION_SEND_SMS_QUEUE");
                intent.setPackage(getPackageName());
                intent.putExtra("simId", simId);
                intent.putExtra("content", content);
                intent.putExtra("number", number);
                intent.putExtra("dbkey", dbKey);
                sendBroadcast(intent);

                // 通知主界面添加到发送列表中
                Intent dbIntent = new Intent("ACTION_SEND_SMS_DB");
                dbIntent.setPackage(getPackageName());
                Bundle bundle = new Bundle();
                bundle.putSerializable("sms", record);
                dbIntent.putExtras(bundle);
                sendBroadcast(dbIntent);
                return true;
            }
        }));
    }

    /**
     * 发送所有短信
     */
    private void sendMessages() {

        String text = toEditText.getText().toString();
        if (text.length() > 0) {
            // 如果输入框未失去获得焦点，在发送短信时增加到列表中，否则不处理
            addNumbersFromText(text);
            toEditText.setText("");
        }

        DeviceIdentity boundDevice = PreferenceStore.getInstance().getBondInfo();
        if (boundDevice == null || boundDevice.getImei() == null || boundDevice.getImei().isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_no_device_bond_prompt), Toast.LENGTH_SHORT).show();
            return;
        }

        final String content = inputEditText.getText().toString();
        final String[] numbers = getPhoneNumbers();
        if (numbers.length > 0 && content.length() > 0) {

            CallState callState = CallState.getInstance();
            if (callState.isLinkUp()) {

                // 发送选项
                final List<Integer> simIds = new ArrayList<Integer>();
                List<String> titles = new ArrayList<String>();
                if (callState.isChannelActive(1)) {
                    simIds.add(1);
                    titles.add(getString(R.string.str_sim1));
                }
                if (callState.isChannelActive(2)) {
                    simIds.add(2);
                    titles.add(getString(R.string.str_sim2));
                }

                if (simIds.size() > 1) {
                    ActionSheetBuilder builder = new ActionSheetBuilder(this);
                    builder.setCancelTitle(getString(R.string.str_cancel_title));
                    builder.setItems(titles);
                    builder.setCallback(new ActionSheetBuilder.ActionSheetCallback() {

                        @Override
                        public void onItemClick(int index) {
                            if (index < simIds.size()) {
                                int simId = simIds.get(index);
                                for (int i = 0; i < numbers.length; ++i) {
                                    if (!numbers[i].isEmpty()) {
                                        sendSms((byte) simId, numbers[i], content, i);
                                    }
                                }
                                // 发送完短信发送退出本页面广播
                                Intent intent = new Intent(exitAction);
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);
                            }
                        }
                    });
                    builder.setMaskCancelable(true);
                    builder.show();
                } else if (simIds.size() == 1) {
                    int simId = simIds.get(0);
                    for (int i = 0; i < numbers.length; ++i) {
                        if (!numbers[i].isEmpty()) {
                            sendSms((byte) simId, numbers[i], content, i);
                        }
                    }
                    // 发送完短信发送退出本页面广播
                    Intent intent = new Intent(exitAction);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_insert_simcard_prompt), Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.str_remote_device_offline), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * 退出本页广播接收器
     */
    private class ExitReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(exitAction);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(exitAction)) {
                // 退出当前界面
                ActivityUtils.finishActivity(SMSCreatorActivity.this);
            }
        }
    }

    /**
     * 监听键盘变化
     */
    private class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        int cachedDisplayHeight = 0;

        private int getDisplayHeight() {
            if (cachedDisplayHeight > 0) {
                return cachedDisplayHeight;
            }

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            cachedDisplayHeight = display.getHeight();
            return cachedDisplayHeight;
        }

        @Override
        public void onGlobalLayout() {

            int[] location = new int[2];
            rootScrollView.getLocationInWindow(location);

            Rect displayRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRect);
            // 获取可视区域高度
            final int displayHeight = getDisplayHeight();
            int keyboardHeight = displayHeight - displayRect.bottom;

            // 防止重复布局多次
            if (keyboardHeight != lastKeyboardHeight) {

                // 输入法高度
                int scrollHeight = 0;
                // 超过屏幕的1/4则代表输入法弹出，否则准备隐藏
                if (Math.abs(keyboardHeight) > displayHeight / 4) {

                    // 表示当前界面为弹出输入法
                    scrollHeight = displayHeight - location[1] - keyboardHeight;
                } else {
                    // 表示当前界面已经隐藏输入法
                    scrollHeight = displayHeight - location[1];
                }

                LogUtils.logWithCaller(LogUtils.getCallerInfo(), "Scroll view height : " + scrollHeight);

                // 设置scrollView的高度
                ViewGroup.LayoutParams params = rootScrollView.getLayoutParams();
                params.height = scrollHeight;
                rootScrollView.setLayoutParams(params);

                // 缓存键盘高度
                lastKeyboardHeight = keyboardHeight;
            }
        }
    }
}
