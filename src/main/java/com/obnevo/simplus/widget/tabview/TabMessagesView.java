/*
 * Shows SMS conversations and call-log records in two tabs that share one CallSmsAdapter, and
 * switches the adapter's mode when the segment view changes. Data comes from SmsDbManager in
 * pages. Each result arrives through a Handler callback that updates the adapter, stops the
 * pull-to-refresh indicator or recounts the unread badges. While the view is attached, a broadcast
 * receiver keeps conversations in step with SMS received, sent or deleted elsewhere, and adds
 * incoming call-log records. The navigation bar buttons change meaning with the selected tab.
 */
package com.obnevo.simplus.widget.tabview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.adapter.CallSmsAdapter;
import com.obnevo.simplus.activity.SMSActivity;
import com.obnevo.simplus.activity.SMSCreatorActivity;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.SmsSummary;
import com.obnevo.simplus.data.sms.SmsDbManager;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.CallUtils;
import com.obnevo.simplus.vendors.pulllistview.PullToRefreshBase;
import com.obnevo.simplus.vendors.pulllistview.PullToRefreshListView;
import com.obnevo.simplus.widget.SegmentView;
import com.obnevo.simplus.widget.actionsheet.ActionSheetBuilder;
import com.obnevo.simplus.widget.dialog.ConfirmCallback;
import com.obnevo.simplus.widget.dialog.ConfirmDialog;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import java.util.List;

public class TabMessagesView extends FrameLayout {

    private View contentView;
    private NavigationBarView navigationBar;
    private SegmentView segmentView;
    private PullToRefreshListView listView;
    private CallSmsAdapter adapter;
    /**
     * Tab indices that match the segment view positions. Because they are final ints with constant
     * initializers, they are constant variables, which is what lets them act as case labels in
     * onSegmentChanged.
     */
    private final int smsTab = 0;
    private final int callLogTab = 1;
    /**
     * One receiver instance lives as long as this view, so the unregister in onDetachedFromWindow
     * removes the same object that was registered.
     */
    private MessageReceiver receiver = new MessageReceiver();

    public TabMessagesView(Context context) {
        super(context);
        initViews(context);
    }

    public TabMessagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows the window lifetime, and onDetachedFromWindow undoes it. The two
        // must stay paired, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerMessageReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Only an index that differs from the current selection is passed on; the actual tab switch
     * happens in the OnSegmentChangedListener set up in initHeader.
     */
    public void setSegmentSelectedIndex(int index) {
        if (index != segmentView.getSelectedIndex()) {
            segmentView.setSelectedIndex(index);
        }
    }

    /**
     * Order matters: initHeader inflates the layout and creates the adapter, list and segment
     * view, and loadData and refreshUnreadFlags then read them.
     */
    private void initViews(Context context) {
        initHeader(context);
        loadData();
        refreshUnreadFlags();
    }

    private void initHeader(Context context) {
        // Inflated with no parent and then added as this FrameLayout's child. This must happen
        // before the findViewById calls below, because they only search this view's children.
        contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.view_tab_messages, null);
        addView(contentView);
        // Runs before segmentView is assigned. Its listeners only read segmentView when the user
        // interacts, and by then initHeader has finished.
        initListView();

        navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
        navigationBar.setCallBack(new NavigationBarCallback() {
            @Override
            public void onLeftClick() {
                // The left button only acts on the SMS tab; updateNavigationBar clears its icon on
                // the call-log tab.
                int selectedIndex = segmentView.getSelectedIndex();
                if (selectedIndex == smsTab) {
                    confirmDeleteAllSms();
                }
            }

            @Override
            public void onRightClick() {
                // On the SMS tab the right button opens the composer; on the call-log tab it asks
                // to delete every call-log record.
                final int selectedIndex = segmentView.getSelectedIndex();
                if (selectedIndex == smsTab) {
                    ActivityUtils.startActivity(getContext(),
                            SMSCreatorActivity.class);
                } else if (selectedIndex == callLogTab) {
                    confirmDeleteAllCallLogs();
                }
            }
        });

        // Init segment view
        segmentView = (SegmentView) findViewById(R.id.messages_title_segment_view);
        segmentView.setOnSegmentChangedListener(new SegmentView.OnSegmentChangedListener() {
            @Override
            public void onSegmentChanged(int index) {
                switch (index) {
                    case smsTab:
                        selectSmsTab();
                        break;
                    case callLogTab:
                        selectCallLogTab();
                        break;
                    default:
                        selectSmsTab();
                        break;
                }
            }
        });
    }

    private void initListView() {
        // Init listView of messages
        listView = (PullToRefreshListView) findViewById(R.id.messages_listview);
        // A single adapter holds both SMS groups and call-log records. setMode chooses which set
        // it shows, and the paging offsets are read back from its group counts.
        adapter = new CallSmsAdapter(getContext());
        listView.setAdapter(adapter);
        ((ListView) listView.getRefreshableView())
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The row's tag carries its data: an SmsSummary on the SMS tab and a phone
                        // number string on the call-log tab.
                        if (segmentView.getSelectedIndex() == smsTab) {
                            final SmsSummary summary = (SmsSummary) view.getTag();
                            if (summary != null) {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("smsGroup", summary);
                                intent.putExtras(bundle);
                                // Opens the conversation with the summary under the extra key
                                // smsGroup and request code 201.
                                ActivityUtils.startActivityForResult(getContext(), SMSActivity.class, intent, 201);
                            }
                            // An unread group is first marked read in the database. Only when the
                            // manager answers does the adapter row lose its unread state, the
                            // badges get recounted and ACTION_REFRESH_UNREAD_FLAG get broadcast.
                            if (summary != null && summary.unread) {
                                String normalizedNumber = summary.normalizedNumber;
                                Handler callback = new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        adapter.markSmsGroupRead(normalizedNumber);
                                        refreshUnreadFlags();
                                        getContext().sendBroadcast(new Intent("ACTION_REFRESH_UNREAD_FLAG"));
                                        return true;
                                    }
                                });
                                SmsDbManager.getInstance().markReadByPhone(normalizedNumber, callback);
                            }

                        } else if (segmentView.getSelectedIndex() == callLogTab) {
                            String number = (String) view.getTag();
                            if (number != null) {
                                CallUtils.makeCall(
                                        getContext(),
                                        number,
                                        (byte) 0
                                );
                            }
                        }
                    }
                });

        ((ListView) listView.getRefreshableView())
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // A long press on an SMS conversation offers a one-item action sheet,
                        // where index 0 deletes the whole conversation for that number. A long
                        // press on the call-log tab does nothing.
                        if (segmentView.getSelectedIndex() == smsTab) {
                            final SmsSummary summary = (SmsSummary) view.getTag();
                            if (summary != null) {
                                // Delete ActionSheet
                                new ActionSheetBuilder(TabMessagesView.this.getContext())
                                        .setCancelTitle(R.string.str_cancel_title)
                                        .setItems(new String[]{getContext().getString(R.string.str_delete_title)})
                                        .setMaskCancelable(true)
                                        .setCallback(new ActionSheetBuilder.ActionSheetCallback() {
                                            @Override
                                            public void onItemClick(int index) {
                                                if (index == 0) {
                                                    deleteMessage(summary.normalizedNumber, summary.number);
                                                }
                                            }
                                        })
                                        .show();
                            }

                        } else if (segmentView.getSelectedIndex() == callLogTab) {

                        }
                        // Returning true consumes the long press on both tabs, so no item click
                        // follows it.
                        return true;
                    }
                });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down reloads nothing; it only stops the refresh indicator.
                listView.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling up loads the next page for whichever tab is showing, starting after the
                // rows the adapter already holds.
                int selectedIndex = segmentView.getSelectedIndex();
                if (selectedIndex == smsTab) {
                    loadSmsPage();
                } else  if (selectedIndex == callLogTab) {
                    loadCallLogPage();
                }
            }
        });
    }

    private void registerMessageReceiver() {
        // From API 33 the receiver is registered as not exported, so only this app can deliver to
        // it. On older versions, senders must hold BaseApplication.RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, receiver.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, receiver.createIntentFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    /**
     * Loads the first page of both tabs at construction, then sets the navigation bar icons for
     * the initial tab.
     */
    private void loadData() {
        loadSmsPage();
        loadCallLogPage();
        updateNavigationBar();
    }

    /**
     * The queries run in a chain: the call-log unread count is requested only inside the callback
     * for the SMS unread count. Each callback shows its tab's badge when msg.arg1 is above zero;
     * for example, an arg1 of 3 shows the badge and 0 hides it.
     */
    private void refreshUnreadFlags() {
        SmsDbManager smsDB = SmsDbManager.getInstance();
        Handler callback = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 > 0) {
                    //SMS
                    segmentView.setUnreadFlag(smsTab, true);
                } else {
                    segmentView.setUnreadFlag(smsTab, false);
                }

                //Call-Log
                SmsDbManager.getInstance().getUnreadSecondaryCount(
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                if (message.arg1 > 0) {
                                    segmentView.setUnreadFlag(callLogTab, true);
                                } else {
                                    segmentView.setUnreadFlag(callLogTab, false);
                                }
                                return true;
                            }
                        })
                );
                return true;
            }
        });
        smsDB.getUnreadSmsCount(callback);
    }

    /**
     * Pages SMS conversations 30 at a time, using the adapter's current group count as the offset.
     * With 30 groups already loaded, the next request starts at offset 30.
     */
    private void loadSmsPage() {
        int offset = adapter.getSmsGroupCount();
        SmsDbManager.getInstance().getConversations(offset, 30, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                List<SmsSummary> groups = (List<SmsSummary>)msg.obj;
                if (groups != null && groups.size() > 0) {
                    adapter.appendSmsGroups(groups, segmentView.getSelectedIndex() == smsTab);
                }
                // Called even for an empty or null page, so the pull-up indicator always stops.
                listView.onRefreshComplete();
                return true;
            }
        }));
    }

    /**
     * Refreshes one conversation that changed elsewhere. Once the manager returns the newest
     * summary for the number, the old group is removed and the returned summary goes to
     * updateSmsGroup, and then the badges are recounted.
     */
    private void removeConversation(final String normalizedNumber) {
        SmsDbManager.getInstance().getLatestConversation(normalizedNumber, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                adapter.removeSmsGroup(normalizedNumber);
                SmsSummary summary = (SmsSummary)msg.obj;
                adapter.updateSmsGroup(summary);
                refreshUnreadFlags();
                return true;
            }
        }));
    }

    /**
     * Deletes the conversation's messages by passing both the normalized and the raw number. The
     * group leaves the adapter only after the manager calls back.
     */
    private void deleteMessage(final String normalizedNumber, String number) {
        SmsDbManager.getInstance().deleteMessagesByNumber(normalizedNumber, number, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                adapter.removeSmsGroup(normalizedNumber);
                refreshUnreadFlags();
                return true;
            }
        }));
    }

    /**
     * Uses the same paging scheme as loadSmsPage but with 100 records per page. With 100 call-log
     * records loaded, the next pull-up asks for offset 100.
     */
    private void loadCallLogPage() {
        int offset = adapter.getCallLogGroupCount();
        SmsDbManager.getInstance().getSecondaryMessages(offset, 100, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                List<MessageRecord> messages = (List<MessageRecord>)msg.obj;
                if (messages != null && messages.size() > 0) {
                    adapter.appendCallLogs(messages, segmentView.getSelectedIndex() == callLogTab);
                }
                listView.onRefreshComplete();
                return true;
            }
        }));
    }

    /**
     * Handles a new call-log record from the receiver. The navigation bar is refreshed too,
     * because on the call-log tab its delete button depends on the adapter having rows.
     */
    private void onMessageReceived(MessageRecord message) {
        adapter.addSmsMessage(message);
        updateNavigationBar();
        refreshUnreadFlags();
    }

    private void confirmDeleteAllSms() {
        new ConfirmDialog(
                getContext(),
                getContext().getString(R.string.str_notification_title),
                getContext().getString(R.string.str_delete_all_sms),
                getContext().getString(R.string.str_cancel_title),
                getContext().getString(R.string.str_ok_title),
                new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        deleteAllSms();
                    }

                    @Override
                    public void onCancel() {

                    }
                }
        ).show();
    }

    private void confirmDeleteAllCallLogs() {
        new ConfirmDialog(
                getContext(),
                getContext().getString(R.string.str_notification_title),
                getContext().getString(R.string.str_delete_all_calllogs),
                getContext().getString(R.string.str_cancel_title),
                getContext().getString(R.string.str_ok_title),
                new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        deleteAllCallLogs();
                    }

                    @Override
                    public void onCancel() {

                    }
                }
        ).show();
    }

    /**
     * The adapter is cleared only when msg.arg1 is above zero. The navigation bar is then updated,
     * because the call-log delete button disappears once the adapter is empty. The badges are
     * recounted either way.
     */
    private void deleteAllCallLogs() {
        SmsDbManager smsDB = SmsDbManager.getInstance();
        Handler callback = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 > 0) {
                    adapter.clearCallLogs();
                    updateNavigationBar();
                }
                refreshUnreadFlags();
                return true;
            }
        });
        smsDB.deleteSecondaryMessages(callback);
    }

    /**
     * Unlike deleteAllCallLogs, this needs no navigation bar update, since the SMS tab buttons do
     * not depend on the row count.
     */
    private void deleteAllSms() {
        SmsDbManager smsDb = SmsDbManager.getInstance();
        Handler callback = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 > 0) {
                    adapter.clearSmsGroups();
                }
                refreshUnreadFlags();
                return true;
            }
        });
        smsDb.deletePrimaryMessages(callback);
    }

    /**
     * On the SMS tab this sets compose on the right and delete-all on the left. On the call-log
     * tab it clears the left button, and shows the right delete icon only while adapter.getCount()
     * is above zero. Any other index leaves the bar unchanged.
     */
    private void updateNavigationBar() {
        final int selectedIndex = segmentView.getSelectedIndex();
        if (selectedIndex == smsTab) {
            navigationBar.setRightButton("", getContext().getDrawable(R.drawable.sms_edit_selector));
            navigationBar.setLeftButton("", getContext().getDrawable(R.drawable.navigationbar_delete_selector));
        } else if (selectedIndex == callLogTab){
            navigationBar.setLeftButton("", null);
            if (adapter.getCount() > 0) {
                navigationBar.setRightButton("", getContext().getDrawable(R.drawable.navigationbar_delete_selector));
            } else {
                navigationBar.setRightButton("", null);
            }
        }
    }

    private void selectSmsTab() {
        // The adapter receives mode 1 for the SMS tab and mode 2 for the call-log tab.
        adapter.setMode(1);
        updateNavigationBar();
    }

    /**
     * Opening the call-log tab marks all call-log records read in the database. The badges are
     * recounted and ACTION_REFRESH_UNREAD_FLAG is broadcast only after the manager calls back.
     */
    private void selectCallLogTab() {
        adapter.setMode(2);
        updateNavigationBar();
        SmsDbManager smsDb = SmsDbManager.getInstance();
        Handler callback = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                refreshUnreadFlags();
                getContext().sendBroadcast(new Intent("ACTION_REFRESH_UNREAD_FLAG"));
                return true;
            }
        });
        smsDb.markSecondaryRead(callback);
    }

    /**
     * Listens for four app actions. The receive, send and delete SMS actions each refresh one
     * conversation, and the call-log action adds a record.
     */
    private class MessageReceiver extends BroadcastReceiver {

        public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_ADD_NEW_CALLLOG");
            filter.addAction("ACTION_RECEIVE_SMS_DB");
            filter.addAction("ACTION_SEND_SMS_DB");
            filter.addAction("ACTION_DELETE_SMS_DB");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("ACTION_ADD_NEW_CALLLOG")) {
                MessageRecord message = (MessageRecord) intent.getSerializableExtra("message");
                onMessageReceived(message);
            } else if (action.equals("ACTION_RECEIVE_SMS_DB")) {
                MessageRecord message = (MessageRecord) intent.getSerializableExtra("sms");
                if (message != null) {
                    removeConversation(message.normalizedNumber);
                }
            } else if (action.equals("ACTION_SEND_SMS_DB")) {
                MessageRecord message = (MessageRecord) intent.getSerializableExtra("sms");
                if (message != null) {
                    removeConversation(message.normalizedNumber);
                }
            } else if (action.equals("ACTION_DELETE_SMS_DB")) {
                // The delete action carries the normalized number as a plain string extra under
                // the key number, not as a record.
                String normalizedNumber = intent.getStringExtra("number");
                removeConversation(normalizedNumber);
            }
        }
    }
}
