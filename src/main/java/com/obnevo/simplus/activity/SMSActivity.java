/*
 * Shows the message thread of one conversation, taken from the "smsGroup" extra of the launching
 * intent. Messages load from SmsDbManager in pages into a shared SmsListAdapter, and the user can
 * send, resend, copy, edit and delete them. A new message is first saved asynchronously. Only when
 * the save calls back does the activity broadcast the send request to the queue, append the row
 * and notify other screens. A private receiver feeds send-status replies and incoming messages
 * back into the adapter. A global-layout listener resizes the bottom input area when the soft
 * keyboard appears or hides.
 */
package com.obnevo.simplus.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.adapter.SmsListAdapter;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.DeviceIdentity;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.SmsSummary;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.data.sms.SmsDbManager;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.SmsSendQueue;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.CallUtils;
import com.obnevo.simplus.util.ContactLookup;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.vendors.pulllistview.PullToRefreshBase;
import com.obnevo.simplus.vendors.pulllistview.PullToRefreshListView;
import com.obnevo.simplus.widget.actionsheet.ActionSheetBuilder;
import com.obnevo.simplus.widget.actionsheet.ActionSheetBuilder.ActionSheetCallback;
import com.obnevo.simplus.widget.dialog.ConfirmCallback;
import com.obnevo.simplus.widget.dialog.ConfirmDialog;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One conversation screen; smsGroup, adapter and listView are shared by every click handler,
 * database callback and the broadcast receiver below.
 */
public class SMSActivity extends BaseActivity {
	/*** 导航栏视图 **/
	private NavigationBarView navigationBar;
	/** 拨打电话按键 **/
	private ImageButton callButton;
	/** 联系人信息按键 **/
	private ImageButton contactButton;
	/** 底部工具栏 */
	private RelativeLayout bottomArea;
	/** 短信输入框 */
	private EditText inputEdit;
	/** 发送按钮 */
	private ImageButton sendButton;
	/** 短信列表 */
	private PullToRefreshListView listView;
	/** 短信数据 **/
	private SmsListAdapter adapter;
	/** 虚拟键盘是否显示 */
	private boolean keyboardShown;

	/**
	 * Created with the activity so that the same instance is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private SmsReceiver smsReceiver = new SmsReceiver();

	/** 短信联系组信息 **/
	private SmsSummary smsGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** 设置界面内容 **/
		setContentView(R.layout.activity_sms);
		/** 添加活动管理 **/
		BaseApplication.getInstance().addActivity(this);
		/** 设置软键盘模式 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		Intent intent = getIntent();
		if (intent != null) {
			// smsGroup stays null when there is no intent or no extra; initData, callContact,
			// onSendClick, loadMessages and deleteAllMessages check for that before using it.
			smsGroup = (SmsSummary) intent.getSerializableExtra("smsGroup");
		}

		/** 初始化界面操作 **/
		initViews();
		// Runs after initViews because the receiver's onReceive writes to the adapter created
		// there, and before initData so that replies arriving during the first load are not
		// missed.
		registerReceivers();
		/** 调用数据初始化操作 **/
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 隐藏软键盘
		hideSoftInput();
		// Clears the unread flag on this conversation object every time the screen goes to the
		// background.
		smsGroup.unread = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		BaseApplication.getInstance().removeActivity(this);

		// Pairs with the registration in registerReceivers, so the receiver lives exactly as long
		// as the activity.
		unregisterReceiver(smsReceiver);
	}

	/** UI界面初始化操作 */
	private void initViews() {
		// Must run first: it assigns listView, whose refreshable view is read a few lines below.
		initListView();

		navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
		callButton = (ImageButton) findViewById(R.id.sms_call_imagebutton);
		contactButton = (ImageButton) findViewById(R.id.sms_contactinfo_imagebutton);

		bottomArea = (RelativeLayout) findViewById(R.id.sms_bottom_area_layout);
		inputEdit = (EditText) findViewById(R.id.sms_input_edittext);
		sendButton = (ImageButton) findViewById(R.id.sms_send_imagebutton);

		ListView lvListView = (ListView) listView.getRefreshableView();
		// With ALWAYS_SCROLL the list jumps to the bottom whenever rows are added, so newly sent
		// or received messages come into view.
		lvListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		/** 设置布局变化监听 **/
		bottomArea.getViewTreeObserver().addOnGlobalLayoutListener(new SmsLayoutListener());
		/** 导航按键回调 **/
		navigationBar.setCallBack(new NavigationBarCallback() {
			@Override
			public void onLeftClick() {
				ActivityUtils.finishActivity(SMSActivity.this);
			}

			@Override
			public void onRightClick() {
				/** 删除所有短信操作 */
				confirmDeleteAll();
			}
		});

		/** 发起电话处理 **/
		callButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** 调用拨打电话操作 **/
				callContact();
			}
		});

		/** 联系人详细信息处理 **/
		contactButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** 打开联系人详细信息界面 */
				showContactDetail();
			}
		});

		/** 发送短信处理 **/
		sendButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** 发送短信 */
				onSendClick();
			}
		});
	}

	/** 列表数据变量初始化 */
	private void initListView() {
		listView = (PullToRefreshListView) findViewById(R.id.sms_listview);
		adapter = new SmsListAdapter(this, new SmsListAdapter.ResendListener() {
			/** 重发短信操作 */
			@Override
			public void resend(int tag) {
				// tag is the adapter index the row reports for its resend control.
				final MessageRecord record = (MessageRecord) adapter.getItem(tag);
				if (record != null) {
					final byte simId = record.sim;
					final String number = record.number;
					final String content = record.body;
					// The record's timestamp is its database key; passing it with isRetry true
					// makes sendSms skip creating and saving a new record, so status replies
					// update the existing row.
					final long dbKey = record.timestamp;
					String[] items = getResources().getStringArray(R.array.str_sms_resend_array);

					ActionSheetBuilder actionSheet = new ActionSheetBuilder(SMSActivity.this);
					actionSheet.setCancelTitle(R.string.str_cancel_title);
					actionSheet.setItems(items);
					actionSheet.setCancelable(true);
					actionSheet.setCallback(new ActionSheetCallback() {
						@Override
						public void onItemClick(int which) {
							// Only the first entry of the resend array acts; any other index does
							// nothing.
							if (which == 0) {
								sendSms(simId, number, content, true, dbKey);
							}
						}
					});
					actionSheet.show();
				}
			}
		});

		listView.setAdapter(adapter);
		ListView lvListView = (ListView) listView.getRefreshableView();
		lvListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter index is read from the row's tag rather than from the position
				// argument.
				final int tag = (Integer) view.getTag();
				final MessageRecord record = (MessageRecord) adapter.getItem(tag);
				
				String[] items = getResources().getStringArray(R.array.str_sms_long_click_array);

				ActionSheetBuilder actionSheet = new ActionSheetBuilder(SMSActivity.this);
				actionSheet.setCancelTitle(R.string.str_cancel_title);
				actionSheet.setItems(items);
				actionSheet.setCancelable(true);
				actionSheet.setCallback(new ActionSheetCallback() {
					@Override
					public void onItemClick(int which) {
						// Indexes follow str_sms_long_click_array: 0 copies the body, 1 opens it
						// in the editor, 2 deletes the message by its timestamp key.
						if (which == 0) {
							copyToClipboard(record.body);
						} else if (which == 1) {
							editSms(record.body);
						} else if (which == 2) {
							deleteSms(record.timestamp);
						}
					}
				});
				actionSheet.show();

				return true;
			}
		});

		/** 列表刷新回调 */
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			/** 加载更多短信 */
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling down loads the next older page, starting after the rows already shown.
				loadMessages();
			}

			/** 结束刷新 */
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling up loads nothing; it only ends the refresh indicator.
				listView.onRefreshComplete();
			}
		});
	}

	/** 注册通信消息处理 */
	private void registerReceivers() {
		IntentFilter filter = smsReceiver.createFilter();
		// From API 33 on, the receiver is registered as not exported; on older versions, senders
		// are restricted by the application's receiver permission instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(smsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(smsReceiver, filter, BaseApplication.RECEIVER_PERMISSION, null);
		}
	}

	private void initData() {
		if (smsGroup != null) {
			navigationBar.setTitle(smsGroup.contactName);
		}

		// The adapter is still empty here, so this first load starts at offset 0.
		loadMessages();
	}

	/** 打电话处理 */
	private void callContact() {
		if (smsGroup != null) {
			// Dials the conversation's number with SIM id 0, unlike sends, which use 1 or 2.
			CallUtils.makeCall(this, smsGroup.number, (byte) 0);
		}
	}

	/** 查看联系人信息操作 */
	private void showContactDetail() {
		// A negative id means no matching contact, in which case nothing opens.
		int contactId = ContactLookup.getContactId(this, smsGroup.number);
		if (contactId >= 0) {
			Intent intent = new Intent();
			intent.putExtra("startType", 1);
			intent.putExtra("contactID", contactId);

			Bundle bundle = new Bundle();
			bundle.putSerializable("smsGroup", smsGroup);
			intent.putExtras(bundle);

			// Request code 107; onActivityResult only forwards to the superclass, so the result is
			// not used here.
			ActivityUtils.startActivityForResult(this, ContactDetailActivity.class, intent, 107);
		}
	}

	/** 发送短信 */
	private void sendSms(final byte simId, final String number, final String content, boolean isRetry, long dbKey) {
		// A new send creates and saves a record before queueing it; a retry only re-queues the
		// existing key.
		if (!isRetry) {
			// new Date(t).getTime() returns t unchanged, so now is simply the current time in
			// milliseconds.
			final long now = new Date(System.currentTimeMillis()).getTime();
			// now becomes both the record's key and the "dbkey" extra, which lets queue replies
			// find this row later.
			final MessageRecord record = SmsSendQueue.createRecord(this, simId, number, content, now);

			LogUtils.logWarning("SMSDb", "new key send sms:"+now);
			// The Handler is bound to the calling (UI) thread's looper, so this callback can touch
			// the adapter once the asynchronous save finishes.
			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// 发送给ACTION_SEND_SMS_QUEUE等待发送
					Intent intentSend = new Intent("ACTION_SEND_SMS_QUEUE");
					// setPackage keeps the broadcast inside this application.
					intentSend.setPackage(getPackageName());
					intentSend.putExtra("simId", simId);
					intentSend.putExtra("content", content);
					intentSend.putExtra("number", number);
					intentSend.putExtra("dbkey", now);
					sendBroadcast(intentSend);

					// 显示到本界面
					adapter.addMessage(record);

					// 通知其他界面有新发送的短信
					Intent intentSaveDb = new Intent("ACTION_SEND_SMS_DB");
					intentSaveDb.setPackage(getPackageName());
					Bundle bundle = new Bundle();
					bundle.putSerializable("sms", record);
					intentSaveDb.putExtras(bundle);
					sendBroadcast(intentSaveDb);

					return true;
				}
			});

			SmsDbManager db = SmsDbManager.getInstance();
			// Because the queue broadcast and list insert happen in the callback, a message is
			// only sent and shown after its record has been saved.
			db.saveMessageAsync(record, handler);
		} else {
			// 发送给ACTION_SEND_SMS_QUEUE等待发送
			Intent intentSend = new Intent("ACTION_SEND_SMS_QUEUE");
			intentSend.setPackage(getPackageName());
			intentSend.putExtra("simId", simId);
			intentSend.putExtra("content", content);
			intentSend.putExtra("number", number);
			// The original key is reused so that the queue's status reply updates the existing
			// row.
			intentSend.putExtra("dbkey", dbKey);

			sendBroadcast(intentSend);
		}
	}

	/** UI按下发送短信回调处理 */
	private void onSendClick() {
		String text = inputEdit.getText().toString();
		// Empty input or a missing conversation number makes the click do nothing, and the text is
		// kept.
		if (text.length() <= 0 || smsGroup == null || smsGroup.number == null) {
			return;
		}

		final String number = smsGroup.number;

		CallState callState = CallState.getInstance();
		// SIM selection applies only while the box link is up. Otherwise the user is told the
		// bound device is offline, or that none is bound.
		if (callState.isLinkUp()) {
			final String content = text;
			final List<Integer> simIds = new ArrayList<Integer>();
			final List<String> simNames = new ArrayList<String>();

			// 判断是否有可用的sim卡
			if (callState.isChannelActive(1)) {
				simIds.add(1);
				simNames.add(getString(R.string.str_sim1));
			}

			if (callState.isChannelActive(2)) {
				simIds.add(2);
				simNames.add(getString(R.string.str_sim2));
			}

			// Two active SIMs prompt a choice; with one, it is used directly, e.g. only channel 2
			// active gives simIds [2] and sends with simId 2; with none, a toast is shown.
			if (simIds.size() > 1) {
				ActionSheetBuilder actionSheet = new ActionSheetBuilder(this);
				actionSheet.setCancelTitle(getString(R.string.str_cancel_title));
				actionSheet.setItems(simNames);
				actionSheet.setCallback(new ActionSheetCallback() {
					// 发送短信 which 为列表索引，simIds 保存sim卡编号 1、2
					@Override
					public void onItemClick(int which) {
						// which indexes simNames, which was filled in step with simIds, so
						// simIds.get(which) is the matching SIM number.
						if (which < simIds.size()) {
							int simId = simIds.get(which);
							sendSms((byte) simId, number, content, false, 0);
							// The input is cleared only once a SIM is picked; cancelling the sheet
							// keeps the text.
							inputEdit.setText("");
						}
					}
				});
				actionSheet.setCancelable(true);
				actionSheet.show();
			} else if (simIds.size() == 1) {
				// 发送短信 simIds 保存sim卡编号 1、2
				sendSms((byte) ((int) simIds.get(0)), number, content, false, 0);
				inputEdit.setText("");
			} else {
				// 未插入sim卡不能发送短信，界面提示语
				Toast.makeText(getApplicationContext(), getString(R.string.str_insert_simcard_prompt), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			// A stored bond with a non-empty IMEI means a device is bound but offline; otherwise
			// no device is bound.
			DeviceIdentity device = PreferenceStore.getInstance().getBondInfo();
			if ((device != null) && (device.getImei() != null) && !device.getImei().isEmpty()) {
				Toast.makeText(getApplicationContext(), getString(R.string.str_remote_device_offline),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.str_no_device_bond_prompt),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 删除所有短信操作 */
	private void confirmDeleteAll() {
		new ConfirmDialog(this, getString(R.string.str_notification_title),
				getString(R.string.str_delete_all_sms), getString(R.string.str_cancel_title),
				getString(R.string.str_ok_title), new ConfirmCallback() {
					@Override
					public void onConfirm() {
						deleteAllMessages();
					}

					@Override
					public void onCancel() {
					}
				}).show();
	}

	/** 获取短信信息 */
	private void loadMessages() {
		// The offset is the number of rows already shown; with a page size of 50 and 50 rows
		// loaded, the next query starts at offset 50.
		int offset = adapter.getCount();
		if (smsGroup != null) {
			SmsDbManager db = SmsDbManager.getInstance();

			Handler handler = new Handler(new Handler.Callback() {
				@SuppressWarnings("unchecked")
				@Override
				public boolean handleMessage(Message msg) {
					List<MessageRecord> results = (List<MessageRecord>) msg.obj;
					if (results != null) {
						if (results.size() > 0) {
							// Results are older messages, so they go in front of the existing
							// rows.
							adapter.prependMessages(results);
						}
					}

					// Runs even for null or empty results, so the pull indicator always stops.
					listView.onRefreshComplete();
					return true;
				}
			});
			// Queries by both the normalized and the raw number of the conversation.
			db.getMessages(smsGroup.normalizedNumber, smsGroup.number, offset, 50, handler);
		}
	}

	private void copyToClipboard(String result) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is "text"; only the message body is copied.
		ClipData clip = ClipData.newPlainText("text", result);
		clipboard.setPrimaryClip(clip);
	}

	/** 删除所有短信记录 */
	private void deleteAllMessages() {
		if (smsGroup != null) {
			// Captured for the callback, which broadcasts it after the delete.
			final String normalizedNumber = smsGroup.normalizedNumber;

			SmsDbManager db = SmsDbManager.getInstance();
			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// The list is cleared only after the database reports the delete, not before.
					adapter.clearMessages();
					listView.onRefreshComplete();

					// 通知其他界面更新UI
					Intent deleteIntent = new Intent("ACTION_DELETE_SMS_DB");
					deleteIntent.setPackage(getPackageName());
					deleteIntent.putExtra("number", normalizedNumber);
					sendBroadcast(deleteIntent);

					return true;
				}

			});
			db.deleteMessagesByNumber(smsGroup.normalizedNumber, smsGroup.number, handler);
		}
	}

	private void deleteSms(final long timestamp) {
		SmsDbManager db = SmsDbManager.getInstance();
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				adapter.removeMessage(timestamp);
				// Ends any refresh indicator still showing once the row is gone.
				listView.onRefreshComplete();

				// modify smsgroup's latest sms
				int count = adapter.getCount();
				// The snippet is set from the last (newest) item, or to an empty string when the
				// list is empty.
				if (count > 0) {
					MessageRecord latestMessage = (MessageRecord) adapter.getItem(count - 1);
					if (latestMessage != null) {
						smsGroup.snippet = latestMessage.body;
					}
				} else {
					smsGroup.snippet = "";
				}
				// Redraws the rows after the removal and the snippet update.
				adapter.refresh();

				// 通知其他界面更新最新短信
				Intent deleteIntent = new Intent("ACTION_DELETE_SMS_DB");
				deleteIntent.setPackage(getPackageName());
				// Other screens are told which conversation changed by its normalized number.
				deleteIntent.putExtra("number", smsGroup.normalizedNumber);
				sendBroadcast(deleteIntent);

				return true;
			}

		});
		db.deleteMessageByTimestamp(timestamp, handler);
	}
	
	private void editSms(final String content) {
        Intent intentCreate = new Intent();
		intentCreate.putExtra("content", content);
		// Opens the composer prefilled with the message body under request code 203; the result is
		// not handled here.
		ActivityUtils.startActivityForResult(this, SMSCreatorActivity.class, intentCreate, 203);
	}

	/** 隐藏软键盘 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses the decor view's window token, so the keyboard is hidden whichever view holds
			// focus.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * Broadcast触发，接收短信通信事件
	 */
	private class SmsReceiver extends BroadcastReceiver {
		/**
		 * The filter's action strings must match exactly the ones compared in onReceive, or the
		 * broadcast is never delivered.
		 */
		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("ACTION_RECEIVE_SMS_DB");
			filter.addAction("ACTION_SEND_SMS_QUEUE_RSP ");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			
			if (action.equals("ACTION_SEND_SMS_QUEUE_RSP ")) {
				// Missing extras default to key 0 and state 0.
				long dbkey = intent.getLongExtra("dbkey", 0);
				int state = intent.getIntExtra("state", 0);

				adapter.updateMessageStatus(dbkey, state);
			} else if (action.equals("ACTION_RECEIVE_SMS_DB")) {
				MessageRecord sms = (MessageRecord) intent.getSerializableExtra("sms");
				if (sms != null && smsGroup != null) {
					// Only messages whose normalized number equals this conversation's are
					// appended; others are ignored.
					if (sms.normalizedNumber.equals(smsGroup.normalizedNumber)) {
						adapter.addMessage(sms);
					}
				}
			}
		}
	}

	/**
	 * 虚拟键盘监听
	 */
	private class SmsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		/**
		 * Zero means not yet read; the first positive height is kept for later layout passes.
		 */
		int cachedDisplayHeight = 0;

		private int getDisplayHeight() {
			if (cachedDisplayHeight > 0)
				return cachedDisplayHeight;
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			cachedDisplayHeight = wm.getDefaultDisplay().getHeight();
			return cachedDisplayHeight;
		}

		@Override
		public void onGlobalLayout() {
			int[] location = new int[2];
			bottomArea.getLocationInWindow(location);

			// Discover keyboard height
			Rect visibleFrame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
			int displayH = getDisplayHeight();
			// For example, with a display height of 1920 and a visible frame bottom of 1100, the
			// keyboard height is 820.
			int keyboardHeight = displayH - visibleFrame.bottom;
			// Distance from the top of bottomArea to the bottom of the display; with bottomArea at
			// y = 900 on a 1920 display, this is 1020.
			int layoutHeight = displayH - location[1];
			boolean keyboardShownDetected = false;

			// More than a quarter of the display counts as a keyboard: 820 is more than 480, so
			// with the numbers above layoutHeight becomes 1020 - 820 = 200.
			if (Math.abs(keyboardHeight) > (displayH / 4)) {
				keyboardShownDetected = true;
				layoutHeight -= keyboardHeight;
			}

			// Resizing only when the detected state flips keeps setLayoutParams, which starts
			// another layout pass, from running on every callback.
			if (keyboardShown != keyboardShownDetected) {
				LogUtils.logWithCaller(LogUtils.getCallerInfo(), "Scroll view height : "+layoutHeight);
				ViewGroup.LayoutParams layoutParams = bottomArea.getLayoutParams();
				layoutParams.height = layoutHeight;
				bottomArea.setLayoutParams(layoutParams);
			}

			// Stored in the activity field so that the next layout pass compares against this
			// result.
			keyboardShown = keyboardShownDetected;
		}
	}

}
