/*
 * Queues outgoing SMS for a single background worker that broadcasts them as command intents, and
 * records incoming SMS in the message database. enqueue appends a PendingSms and wakes the worker,
 * which broadcasts every unsent entry and then waits on the queue. Sent entries stay queued until
 * onSendResult matches their transId or expireStale finds them older than the timeout. Either path
 * then writes a final state through SmsDbManager and broadcasts it with the dbkey on the main
 * looper. All access to the list is synchronized on the list itself, which also serves as the
 * worker's wait/notify monitor.
 */
package com.obnevo.simplus.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.PhoneEntry;
import com.obnevo.simplus.data.sms.MessageDatabase;
import com.obnevo.simplus.data.sms.SmsDbManager;
import com.obnevo.simplus.util.ContactLookup;
import com.obnevo.simplus.util.DateUtils;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;

import java.util.Date;
import java.util.LinkedList;

public class SmsSendQueue {
    /**
     * Content up to this many characters goes out as one CMD_SMS broadcast; anything longer is
     * split into CMD_LONG_SMS segments.
     */
    private static int shortSmsLimit = 70;
    /**
     * Content beyond this many characters is cut off before sending, so at most 268 characters of
     * a message are ever broadcast.
     */
    private static int maxContentLength = 268;
    /**
     * expireStale drops a sent entry once more than this many seconds (30000 ms) have passed since
     * it was broadcast without a result arriving.
     */
    private static int sendTimeoutSeconds = 30;
    /**
     * As a short it goes from 32767 to -32768, so IDs repeat after 65536 messages; onSendResult
     * removes the first queued entry carrying the ID it gets.
     */
    private static short nextTransId;

    private Context context;
    /**
     * Holds both unsent and sent-but-unconfirmed messages, and is the lock and wait/notify monitor
     * shared by the worker, enqueue, expireStale and onSendResult.
     */
    private LinkedList<PendingSms> queue = new LinkedList<PendingSms>();
    private Thread worker;

    SmsSendQueue(Context context) {
        this.context = context;

        // The worker loops until its wait is interrupted. Each pass runs while holding the queue
        // lock, so enqueue and the result handlers block until a pass finishes.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    synchronized (queue) {
                        // Removes only the first cancelled entry found in this pass.
                        int i = 0;
                        while (i < queue.size()) {
                            if (queue.get(i).cancelled) {
                                queue.remove(i);
                                break;
                            }
                            i++;
                        }
                        boolean needClear = false;
                        // check whether cancelled messages remain
                        for (int k = 0; k < queue.size(); k++) {
                            if (queue.get(k).cancelled) {
                                needClear = true;
                                break;
                            }
                        }
                        // While cancelled entries remain, the pass ends here without sending or
                        // waiting, so the outer loop runs again at once and removes one more each
                        // time.
                        if (!needClear) {
                            // send unsent messages
                            for (int k = 0; k < queue.size(); k++) {
                                PendingSms pendingSms = queue.get(k);
                                if (!pendingSms.sent) {
                                    // sendPending only broadcasts. Marking the entry sent and
                                    // stamping sentTime right after keeps the next pass from
                                    // sending it again and gives expireStale its start time.
                                    sendPending(pendingSms);
                                    pendingSms.sent = true;
                                    pendingSms.sentTime = System.currentTimeMillis();
                                }
                            }
                            // wait for new messages
                            try {
                                // Releases the lock until enqueue calls notify. An interruption
                                // prints the exception and ends the worker, after which queued
                                // messages are no longer sent.
                                queue.wait();
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                }
            }
        });
        worker.start();
    }

    /*
    *  Data structures
    * */
    private static class PendingSms {
        short transId;
        byte simId;
        String content;
        String number;
        /**
         * Characters of content already broadcast; sendPending resets it and advances it as
         * segments go out.
         */
        int sentOffset;
        long dbKey;
        long sentTime;
        boolean sent;
        boolean cancelled;
    }

    /*
    *  Action methods
    * */
    void enqueue(final byte sim, final String number, final String content, long dbKey) {
        PendingSms sms = createPending(sim, number, content, dbKey);
        // push back to wait queue
        synchronized (queue) {
            queue.add(sms);
            queue.notify();
        }
    }

    void expireStale() {
        LinkedList<Long> timedoutDbKeys = new LinkedList<Long>();
        synchronized (queue) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < queue.size(); i++) {
                PendingSms pendingSms = queue.get(i);
                // Entries with sentTime 0 have not been broadcast and never time out here. An
                // entry sent at t=1000 ms is removed once now exceeds 31000.
                if (pendingSms.sentTime != 0 && (now - pendingSms.sentTime) > sendTimeoutSeconds * 1000) {
                    timedoutDbKeys.add(pendingSms.dbKey);
                    queue.remove(i--);
                }
            }
        }
        for (long timedoutDbKey : timedoutDbKeys) {
            // Timed-out messages get state 3, the same value onSendResult writes on failure. The
            // Handler runs on the main looper and rebroadcasts the key it receives back as
            // msg.obj.
            SmsDbManager.getInstance().updateState(timedoutDbKey, 3, new Handler(context.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        // The key arrives as a String and is parsed back to a long for the extra.
                        // A wrong type or an unparsable value is caught and only printed, so no
                        // broadcast is sent.
                        String dbKey = (String) msg.obj;
                        Intent intent = new Intent("ACTION_SEND_SMS_QUEUE_RSP ");
                        intent.putExtra("dbkey", Long.parseLong(dbKey));
                        intent.putExtra("state", 3);
                        context.sendBroadcast(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            }));
        }
    }

    /**
     * Matches the first queued entry whose transId equals the given one and removes it. A result
     * whose ID is no longer queued, for example after expireStale dropped it, changes nothing.
     */
    void onSendResult(short transId, short state) {
        boolean needUpdate = false;
        long matchedDbKey = 0;
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                PendingSms pendingSms = queue.get(i);
                if (pendingSms.transId == transId) {
                    matchedDbKey = pendingSms.dbKey;
                    queue.remove(i);
                    needUpdate = true;
                    break;
                }
            }
        }
        if (needUpdate) {
            // Only state 0 counts as success and stores 2; any other value stores 3, like a
            // timeout.
            if (state == 0) {
                // success
                SmsDbManager.getInstance().updateState(matchedDbKey, 2, new Handler(context.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            String dbKey = (String) msg.obj;
                            Intent intent = new Intent("ACTION_SEND_SMS_QUEUE_RSP ");
                            intent.putExtra("dbkey", Long.parseLong(dbKey));
                            intent.putExtra("state", 2);
                            context.sendBroadcast(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                }));
            } else {
                // fail
                SmsDbManager.getInstance().updateState(matchedDbKey, 3, new Handler(context.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            String dbKey = (String) msg.obj;
                            Intent intent = new Intent("ACTION_SEND_SMS_QUEUE_RSP ");
                            intent.putExtra("dbkey", Long.parseLong(dbKey));
                            intent.putExtra("state", 3);
                            context.sendBroadcast(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                }));
            }
        }
    }

    /**
     * Stores one incoming message unless an identical one exists, then broadcasts CMD_SMS_RECVED
     * with reportId whether or not it was a duplicate.
     */
    void onSmsReceived(byte sim, long dateInMills, String number, int reportId, String content) {
        // get current time
        long recvDate = new Date(System.currentTimeMillis()).getTime();
        final MessageRecord record = buildRecord(sim, number, content, DateUtils.formatDate(new Date(dateInMills), "yyyy-MM-dd HH:mm:ss"), reportId, recvDate);

        // A duplicate is a stored message with the same number, formatted date, uuid (reportId)
        // and SIM. It is only logged.
        if (MessageDatabase.getInstance().existsMessage(record.number, record.formattedTime, record.retryCount, record.sim)) {
            LogUtils.logWarning("RSMS", "recv msg duplicated uuid:" + reportId
                    + " from:" + record.number + " content:" + record.body);
        } else {
            // after save, notify listeners to update the list and message
            LogUtils.logWarning("RSMS", "recv msg uuid:" + reportId
                    + " from:" + record.number + " content:" + record.body);
            // Saving is asynchronous. The notification and the ACTION_RECEIVE_SMS_DB and
            // ACTION_REFRESH_UNREAD_FLAG broadcasts run on the main looper only after the save
            // reports back.
            SmsDbManager.getInstance().saveMessageAsync(record, new Handler(context.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    NotificationHelper.getInstance().showSms(record.sim, record.contactName,
                            record.body, false);
                    Ringer.getInstance().playTexttone();
                    Intent intent = new Intent("ACTION_RECEIVE_SMS_DB");
                    Bundle bd = new Bundle();
                    bd.putSerializable("sms", record);
                    intent.putExtras(bd);
                    context.sendBroadcast(intent);
                    context.sendBroadcast(new Intent("ACTION_REFRESH_UNREAD_FLAG"));
                    return true;
                }
            }));
        }

        // Sent on every call, including duplicates.
        Intent intent = new Intent("com.obnevo.simplus.CMD_SMS_RECVED");
        intent.putExtra("uuid", reportId);
        context.sendBroadcast(intent);

    }

    /*
    *  Helper methods
    * */
    private PendingSms createPending(byte sim, String number, String content, long dbKey) {
        PendingSms pendingSms = new PendingSms();
        pendingSms.simId = sim;
        pendingSms.content = content;
        pendingSms.dbKey = dbKey;
        pendingSms.number = number;
        pendingSms.sentOffset = 0;
        // Post-increment on a static short: the first message gets 0, the next 1, and so on across
        // all instances.
        pendingSms.transId = nextTransId++;
        pendingSms.sent = false;
        pendingSms.cancelled = false;
        return pendingSms;
    }

    private void sendPending(PendingSms pendingSms) {
        LogUtils.logWarning("SMS", "send sms");
        if (pendingSms == null) {
            return;
        }
        // The length is clamped first, so a 300-character message is treated as 268 characters and
        // its tail is never broadcast.
        int contentLen = pendingSms.content.length();
        if (contentLen > maxContentLength) {
            contentLen = maxContentLength;
        }


        // Exactly 70 characters still goes out as a short message; 71 or more is segmented.
        if (contentLen > shortSmsLimit) {
            // for long sms, send segment by segment
            int maxSegLength = 80;
            // calculate segment count
            int segCount = (contentLen / maxSegLength) + ((contentLen % maxSegLength > 0) ? 1 : 0);
            // reset sent offset
            pendingSms.sentOffset = 0;
            for (int segId = 0; segId < segCount; segId++) {
                int segLen;
                // Every segment but the last is a full 80 characters; the last takes what remains
                // up to contentLen.
                if ((contentLen - pendingSms.sentOffset) > maxSegLength) {
                    segLen = maxSegLength;
                } else {
                    segLen = contentLen - pendingSms.sentOffset;
                }
                String seg = pendingSms.content.substring(pendingSms.sentOffset, pendingSms.sentOffset + segLen);
                // send message segment
                Intent intent = new Intent("com.obnevo.simplus.CMD_LONG_SMS");
                intent.putExtra("simId", pendingSms.simId);
                intent.putExtra("transId", pendingSms.transId);
                intent.putExtra("seq", segId);
                intent.putExtra("total", segCount);
                intent.putExtra("number", pendingSms.number.replaceAll(" ", ""));
                intent.putExtra("content", seg);
                context.sendBroadcast(intent);
                pendingSms.sentOffset += segLen;
            }
        } else if (contentLen > 0) {
            // for short sms, send the whole thing
            String msgContent = pendingSms.content.substring(pendingSms.sentOffset, contentLen - pendingSms.sentOffset);
            pendingSms.sentOffset += (contentLen - pendingSms.sentOffset);
            // send message
            Intent intent = new Intent("com.obnevo.simplus.CMD_SMS");
            intent.putExtra("simId", pendingSms.simId);
            intent.putExtra("transId", pendingSms.transId);
            intent.putExtra("number", pendingSms.number.replaceAll(" ", ""));
            intent.putExtra("content", msgContent);
            context.sendBroadcast(intent);
            // update state to sent
            Intent intent2 = new Intent("ACTION_SEND_SMS_QUEUE_RSP ");
            intent2.putExtra("dbkey", pendingSms.dbKey);
            intent2.putExtra("state", 1);
            context.sendBroadcast(intent2);
        }
    }

    /**
     * Builds the stored form of an incoming message: kind 1 (SMS), received (priority 1), unread, state 2,
     * with recvDate as the text date and recvDate2 as the numeric timestamp.
     */
    private MessageRecord buildRecord(byte sim, String number, String content,
                                      String recvDate, int reportId, long recvDate2) {
        MessageRecord record = new MessageRecord();
        record.direction = 1;
        record.sim = sim;
        record.number = number;
        record.normalizedNumber = PhoneUtils.formatPhoneNumber(number);
        record.body = content;
        record.sentTime = 0;
        record.timestamp = recvDate2;
        record.formattedTime = recvDate;
        record.retryCount = reportId;
        record.priority = 1;
        record.read = 0;
        record.type = 2;
        record.operator = CallState.getInstance().getMacAddress();
        record.attempts = 0;

        // With no matching contact, the raw number is used as the display name and contactId
        // is -1; displayName (the contact's label) is then left unset.
        PhoneEntry contact = ContactLookup.findContact(context, number);
        if (contact == null) {
            record.contactId = -1;
            record.contactName = number;
        } else {
            record.contactId = contact.rowId;
            record.contactName = contact.name;
            record.displayName = ContactLookup.getContactLabel(context, contact.type, contact.label);
        }
        return record;
    }

    /**
     * Same layout as buildRecord but sent (priority 0), read, state 1 and uuid 0, and both date
     * fields derived from the single dateInMills.
     */
    public static MessageRecord createRecord(Context context, byte sim, String number, String content, long dateInMills) {
        MessageRecord record = new MessageRecord();
        record.direction = 1;
        record.sim = sim;
        record.number = number;
        record.normalizedNumber = PhoneUtils.formatPhoneNumber(number);
        record.body = content;
        record.sentTime = 0;
        record.timestamp = dateInMills;
        record.formattedTime = DateUtils.formatDate(new Date(dateInMills), "yyyy-MM-dd HH:mm:ss");
        record.retryCount = 0;
        record.priority = 0;
        record.read = 1;
        record.type = 1;
        record.operator = CallState.getInstance().getMacAddress();
        record.attempts = 0;

        PhoneEntry contact = ContactLookup.findContact(context, number);
        if (contact == null) {
            record.contactId = -1;
            record.contactName = number;
        } else {
            record.contactId = contact.rowId;
            record.contactName = contact.name;
            record.displayName = ContactLookup.getContactLabel(context, contact.type, contact.label);
        }
        return record;
    }

}
