/*
 * Runs MessageDatabase operations on background threads and reports results through an Android
 * Handler. One instance is created on first getInstance, which also initializes MessageDatabase
 * with the Context from PhoneUtils. Each async method starts a new thread, calls one
 * MessageDatabase method and, when a Handler is given, sends a Message with what set to 1 and the
 * result in arg1 for counts or obj for lists and summaries. Separate calls run on separate
 * threads, so the order in which their results reach the Handler is not fixed, even though the
 * database calls themselves run one at a time.
 */
package com.obnevo.simplus.data.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.SmsSummary;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

import java.util.List;

public class SmsDbManager {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static SmsDbManager instance;

    private MessageDatabase dbAdapter = null;

/**
 * initialize must run before getInstance on MessageDatabase, or getInstance would throw.
 */
private SmsDbManager(Context context){
    MessageDatabase.initialize(context);
    dbAdapter = MessageDatabase.getInstance();
}

    public static synchronized SmsDbManager getInstance() {
        if (instance == null) {
            // The Context comes from PhoneUtils, so that must be ready before the first call here.
            instance = new SmsDbManager(PhoneUtils.getContext());
        }
        return instance;
    }

    // 获取未读总数
    public void getUnreadCount(final Handler handler) {
        // arg1 carries the count of unread rows of every type.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = dbAdapter.countAllUnread();
                if (handler != null ) {
                    Message msg = new Message();
                    msg.what =1;
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    // 更新状态
    public void updateState(final long timestamp, final int state, final Handler handler) {
        // The Message is built before the update, but it is sent only after updateState has
        // returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what =1;
                dbAdapter.updateState(timestamp, state);
                // obj carries the timestamp as a String so the receiver can tell which message
                // changed; arg1 is always 0 here, as the changed-row count is not returned.
                msg.obj =String.valueOf(timestamp);
                if (handler != null) {
                    msg.arg1 = 0;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    // 添加短信
    public  void saveMessage(final MessageRecord record) {
        // Runs on the calling thread and blocks it until the row is written.
        LogUtils.logWarning("SMSDB","add :" + record.timestamp);
        dbAdapter.saveMessage(record);
    }

    /**
     * Same write as saveMessage but on a new thread; the Message carries no result, only what set
     * to 1, and is sent even if the write failed.
     */
    public  void saveMessageAsync(final MessageRecord record, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.logWarning("SMSDB","add :" + record.timestamp);
                dbAdapter.saveMessage(record);
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    // 获取会话列表
    public void getConversations(final int offset,final int limit, final Handler handler) {
        // obj carries the List of SmsSummary, which is empty, not null, when nothing matches.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SmsSummary> list = dbAdapter.getConversations(offset, limit);
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = list;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }


    // 获取某个会话的消息
    public void getMessages(final String num, final String rawnum, final int offset,final int limit, final Handler handler) {
        // obj carries the List of MessageRecord; the read may also move old state 1 rows to state
        // 3 in the database.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MessageRecord> list =  dbAdapter.getMessages(num, rawnum,offset,limit);
                if (handler != null) {
                    Message msg = new Message();
                    msg.what= 1;
                    msg.obj = list;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    public void getLatestConversation(final String num, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // summary is null when the number has no type 1, cloud 0 messages, and that null
                // is still sent in obj.
                SmsSummary summary = dbAdapter.getLatestConversation(num);
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = summary;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * arg1 carries the unread count for type 1, cloud 0 rows only.
     */
    public void getUnreadSmsCount(final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = dbAdapter.countUnreadSms();
                if (handler != null) {
                    Message msg = new Message();
                    msg.what =1;
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    // 删除该号码的短信，arg1 为删除条数
    public void deleteMessagesByNumber(final String num, final String rawNum, final Handler handler) {
        // Matches rows by either number, so both should be passed when known.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = dbAdapter.deleteByNumber(num, rawNum);
                if (handler != null) {
                    Message msg = new Message();
                    msg.what =1;
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    // 删除该时间戳的短信，arg1 为删除条数
    public void deleteMessageByTimestamp(final long timestamp, final Handler handler) {
        // arg1 is 0 or 1, since timestamps are unique.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = dbAdapter.deleteByTimestamp(timestamp);
                if (handler != null) {
                    Message msg = new Message();
                    msg.what =1;
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * arg1 carries the unread count for type 2, cloud 0 rows.
     */
    public void getUnreadSecondaryCount(final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = dbAdapter.countUnreadSecondary();
                if (handler != null) {
                    Message msg = new Message();
                    msg.what =1;
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * obj carries the List of type 2 MessageRecord for the requested page.
     */
    public void getSecondaryMessages(final int offset, final int limit, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MessageRecord> list = dbAdapter.getSecondaryMessages(offset, limit);
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = list;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }



    // 删除 type 为 2 的消息，arg1 为删除条数
    public void deleteSecondaryMessages(final Handler handler) {
        // Removes all type 2, cloud 0 rows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = dbAdapter.deleteSecondary();
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    // 删除 type 为 1 的消息，arg1 为删除条数
    public void deletePrimaryMessages(final Handler handler) {
        // Removes all type 1, cloud 0 rows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = dbAdapter.deletePrimary();
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }


    /**
     * arg1 carries how many rows were marked read for the normalized number; rows already read are
     * counted too, since the filter does not check haveread.
     */
    public void markReadByPhone(final String num, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = dbAdapter.markReadByPhone(num);
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * arg1 carries how many type 2 rows were marked read, including ones that were already read.
     */
    public void markSecondaryRead(final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = dbAdapter.markSecondaryRead();
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }


}
