/*
 * Keeps a local SQLite store of message rows in one table, local_msg_table_v1, and offers save,
 * lookup, count, delete, mark-read and state-update operations over it. One process-wide instance
 * is created by initialize and handed out by getInstance. Every operation goes through
 * acquireDatabase and releaseDatabase, which share a reference count so the connection is reopened
 * on first use and closed when the last user finishes. Reads use rawQuery or query, which leave
 * the count raised; the caller must close the cursor and then call releaseDatabase exactly once
 * per query. All public and package methods are synchronized on the instance, so calls from
 * different threads run one at a time.
 */
package com.obnevo.simplus.data.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.SmsSummary;
import com.obnevo.simplus.util.log.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Package-private methods here are reached from SmsDbManager in the same package.
 */
public class MessageDatabase {
    /**
     * instance, helper and database are static while openCount is per instance; since initialize
     * builds at most one instance, they stay consistent in practice.
     */
    private static MessageDatabase instance;
    private static DbHelper helper;
    private  static SQLiteDatabase database;
    /**
     * Number of operations currently holding the connection; 0 means the connection may be closed.
     */
    private AtomicInteger openCount = new AtomicInteger();
private Context context;
    /**
     * Inner class, so each helper is tied to the enclosing MessageDatabase; version 1 means
     * onUpgrade runs only if an existing file carries a lower version.
     */
    private class DbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "LocalMessageDB.db";
        private static final int DATABASE_VERSION = 1;

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
}

        /**
         * Every statement uses "if not exists", so running this on a database that already has the
         * table and indexes changes nothing; that is why openDatabase can call it on each start.
         */
        private void createTables(SQLiteDatabase database){
            // These log calls print the exact DDL that the execSQL calls below run; keep both
            // lists in step when the schema changes.
            LogUtils.logWarning(LogUtils.getCallerInfo(),"create table if not exists local_msg_table_v1 (timestamp real, srvtimestamp real, devtimestamp TEXT, sim INTEGER, rawphonenum TEXT, phonenum TEXT, type INTEGER, direction INTEGER, haveread INTEGER, state INTEGER, callduration INTEGER, sms TEXT, chipid TEXT, eventtype INTEGER, latitude real, longitude real, accuracy INTEGER, cloud INTEGER, name TEXT, phonelable TEXT, hide INTEGER, uuid INTEGER)");
            LogUtils.logWarning(LogUtils.getCallerInfo(),"create unique index if not exists timestamp on local_msg_table_v1(timestamp desc)");
            LogUtils.logWarning(LogUtils.getCallerInfo(),"create index if not exists phonenum on local_msg_table_v1(phonenum)");
            LogUtils.logWarning(LogUtils.getCallerInfo(),"create index if not exists rawphonenum on local_msg_table_v1(rawphonenum)");
            LogUtils.logWarning(LogUtils.getCallerInfo(),"create index if not exists chipid on local_msg_table_v1(chipid)");
            LogUtils.logWarning(LogUtils.getCallerInfo(),"create index if not exists servicetime on local_msg_table_v1(srvtimestamp)");
            database.execSQL("create table if not exists local_msg_table_v1 (timestamp real, srvtimestamp real, devtimestamp TEXT, sim INTEGER, rawphonenum TEXT, phonenum TEXT, type INTEGER, direction INTEGER, haveread INTEGER, state INTEGER, callduration INTEGER, sms TEXT, chipid TEXT, eventtype INTEGER, latitude real, longitude real, accuracy INTEGER, cloud INTEGER, name TEXT, phonelable TEXT, hide INTEGER, uuid INTEGER)");
            // The unique index on timestamp means two rows can never share a timestamp;
            // saveMessage relies on it, because replace removes an existing row with the same
            // timestamp before inserting the new one.
            database.execSQL("create unique index if not exists timestamp on local_msg_table_v1(timestamp desc)");
            database.execSQL("create index if not exists phonenum on local_msg_table_v1(phonenum)");
            database.execSQL("create index if not exists rawphonenum on local_msg_table_v1(rawphonenum)");
            database.execSQL("create index if not exists chipid on local_msg_table_v1(chipid)");
            database.execSQL("create index if not exists servicetime on local_msg_table_v1(srvtimestamp)");
        }


        /**
         * Runs only when the database file is first created; later starts get their tables from
         * openDatabase.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            LogUtils.logWarning(LogUtils.getCallerInfo(), "DB onCreate----------");
            createTables(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            LogUtils.logWarning("DB", "DB onUpgrade ---------- oldVersion="
                    + oldVersion + ", newVersion=" + newVersion);


        }
    }

    /**
     * Opens the database straight away, so a failure to open surfaces during initialize rather
     * than on the first query.
     */
    private MessageDatabase(Context context) {
        LogUtils.logWarning("DB","DataBaseAdapter");
        this.context = context;
        openDatabase();
    }

    /**
     * This method is used for singleton implementation of MessageDatabase
     * class.
     */
    public static synchronized void initialize(Context context) {
        // Later calls with a different Context are ignored; the first Context passed is the one
        // kept.
        if (instance == null) {
            instance = new MessageDatabase(context);
        }
    }

    public static synchronized MessageDatabase getInstance() {
        // getInstance never creates the object; initialize must have run first or this throws.
        if (instance == null) {
            throw new IllegalStateException(MessageDatabase.class
                    .getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }



    /**
     * 创建或者打开数据库
     */
    private void openDatabase()
            throws SQLException {
                LogUtils.logWarning("DB","CreateMessageDataBase");
        // A new helper replaces the static one; getWritableDatabase creates the file and triggers
        // onCreate when it does not exist yet.
        helper = new DbHelper(context);
        try {
            // This open is not counted in openCount, so the first acquireDatabase still sees the
            // count go to 1.
            database = helper.getWritableDatabase();

            // create all table if it doesnot exists
            if (database != null) {
                helper.createTables(database);
            }

        } catch (SQLException ex) {
            // If the writable open throws, the connection falls back to read-only, and write calls
            // made later then depend on what the platform does with a read-only handle.
            database = helper.getReadableDatabase();
        }
    }




    /**
     * This method is used for synchronizing database open calls from multiple
     * threads.
     *
     * @return SQLite database
     */
    private synchronized SQLiteDatabase acquireDatabase() {
        // Only the caller that raises the count from 0 to 1 reopens; nested callers reuse the same
        // handle. Example: getConversations raises it to 1 in rawQuery, each per-row count query
        // raises it to 2 and its release drops it back to 1, and the final release drops it to 0.
        if (openCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }

        return database;
    }


    /**
     * This method is used for synchronizing database close calls from multiple
     * threads.
     */
    private synchronized void releaseDatabase() {
        // When the count reaches 0 the shared handle is closed, so nothing may keep using a cursor
        // from it after its matching release.
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }


    /*
     * 执行insert sql语句
     */
    private synchronized int replaceRow(String table, ContentValues values) {
        // Returns 1 on success and 0 when no handle was available or the insert failed.
        int status = 0;
        SQLiteDatabase database = this.acquireDatabase();
        if (database != null) {
            LogUtils.logWarning("SMSDB", "replace sql:" + values.toString());
            // replace inserts a new row, or, when the unique timestamp index already has that
            // value, deletes the old row and inserts this one; it returns the new row id or -1 on
            // error.
            long result = database.replace(table, null, values);
            if (result >= 0) {
                status = 1;
            }
        }
        releaseDatabase();
        return status;
    }

    /*
     * 执行delete sql语句
     */
    private synchronized int deleteRows(String table, String whereClause,
                                        String[] whereArgs) {
        int status = 0;
        SQLiteDatabase database = this.acquireDatabase();
        if (database != null) {
            LogUtils.logWarning("SMSDB", "delete sql:" + whereClause + " whereArgs:" + Arrays.toString(whereArgs));
            // Returns the number of rows removed, which callers pass straight back to their own
            // callers.
            status = database.delete(table, whereClause, whereArgs);
        }

        releaseDatabase();
        return status;
    }

    private synchronized int updateRows(String table, ContentValues values,
                                        String whereClause, String[] whereArgs) {
        int status = 0;
        SQLiteDatabase database = this.acquireDatabase();
        if (database != null) {
            LogUtils.logWarning("SMSDB", "update sql:" + whereClause + " values:" + values.toString() + " where:" + Arrays.toString(whereArgs));
            // Returns the number of rows changed; 0 when nothing matched the where clause.
            status = database.update(table, values, whereClause, whereArgs);
        }

        releaseDatabase();
        return status;
    }

    /**
     * 执行query语句
     */
    private synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
        // Unlike the write helpers, this does not release the connection: the cursor reads from
        // the open handle, so the caller must close the cursor and then call releaseDatabase.
        Cursor cursor = null;
        SQLiteDatabase database = this.acquireDatabase();
        if (database != null) {
                LogUtils.logWarning("SMSDB", "raw qurey sql:" + sql + " selectionArgs:" + Arrays.toString(selectionArgs));
            cursor = database.rawQuery(sql, selectionArgs);
        }
        return cursor;

    }

    /**
     * Same contract as rawQuery: the caller closes the cursor and releases once.
     */
    private synchronized Cursor query(String table, String[] columns,
                                      String selection, String[] selectionArgs) {
        Cursor cursor = null;
        SQLiteDatabase database = this.acquireDatabase();
        if (database != null) {
            LogUtils.logWarning("SMSDB", "qurey sql:" + Arrays.toString(columns)+ " selection:" + selection + " selectionArgs:" + Arrays.toString(selectionArgs));
            // No grouping, having or ordering is passed; the selection string and its arguments
            // fully describe the filter.
            cursor = database.query(table, columns, selection, selectionArgs, null, null, null);
        }
        return cursor;

    }

    //所有未读总数
    synchronized int countAllUnread() {
        // Counts unread rows of every type and cloud value, unlike countUnreadSms, which counts
        // only type 1 with cloud 0.
        String SQL_COUNT = "select count(*) from local_msg_table_v1 where haveread = ?";
        Cursor cursor = rawQuery(SQL_COUNT, new String[]{String.valueOf(0)});
        int count = 0;
        // count(*) always yields one row, so moveToFirst succeeding gives the total; 0 stays if
        // the cursor is null.
        if(cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        releaseDatabase();
        return  count;
    }

    //判断某一时间戳短信是否已存在
    public synchronized boolean existsMessage(String number, String time ,int uuid, int sim) {
        // Matches the values saveMessage stores: the type column holds record.direction and the
        // uuid column holds record.retryCount, so callers must pass the same values those fields
        // had when saved.
        String sql = "select * from local_msg_table_v1 where type = ? and cloud = ? and rawphonenum = ? and devtimestamp = ? and uuid = ? and direction = ? and sim = ?";
        Cursor cursor = rawQuery(
                sql,
                new String[]{String.valueOf(1),
                        String.valueOf(0),number, time, String.valueOf(uuid), String.valueOf(1),
                        String.valueOf(sim)});
        boolean res = false;
        // Any matching row makes this true; the row contents are not read.
        if (cursor != null && cursor.moveToNext()) {
            res = true;
        }
        cursor.close();
        releaseDatabase();
        return res;
    }

    //保存消息
    public synchronized void saveMessage(MessageRecord record) {
        // Column names do not match field names: type stores direction, direction stores priority,
        // state stores type, cloud stores attempts, chipid stores operator, accuracy stores
        // groupId, eventtype stores subId, phonelable stores displayName and uuid stores
        // retryCount. cursorToMessage reverses the same mapping.
        ContentValues values = new ContentValues();
        values.put("timestamp", record.timestamp);
        values.put("srvtimestamp", record.sentTime);
        values.put("devtimestamp", record.formattedTime);
        values.put("sim", record.sim);
        values.put("phonenum", record.normalizedNumber);
        values.put("rawphonenum", record.number);
        values.put("type", record.direction);
        values.put("direction", record.priority);
        values.put("haveread", record.read);
        values.put("state", record.type);
        values.put("callduration", record.callDuration);
        values.put("sms", record.body);
        values.put("cloud", record.attempts);
        values.put("chipid", record.operator);
        values.put("latitude", record.latitude);
        values.put("longitude", record.longitude);
        values.put("accuracy", record.groupId);
        values.put("eventtype", record.subId);
        values.put("name", record.contactName);
        values.put("phonelable", record.displayName);
        // Every saved row starts with hide set to 0; no method here changes it.
        values.put("hide", 0);
        values.put("uuid", record.retryCount);

        // Because of the unique timestamp index, saving a record whose timestamp matches a stored
        // row overwrites that row instead of adding a second one.
        replaceRow("local_msg_table_v1", values);
    }

    /**
     * Builds a MessageRecord from the current cursor row using the reverse of saveMessage's column
     * mapping; the cursor must already be positioned on a row, and hide and uuid are not read
     * back.
     */
    private MessageRecord cursorToMessage(final Cursor cursor) {
        MessageRecord msg = null;
        if (cursor != null) {
            msg = new MessageRecord();
            final int idxTimestamp = cursor
                    .getColumnIndex("timestamp");
            msg.timestamp = cursor.getLong(idxTimestamp);
            final int idxTimeLong = cursor
                    .getColumnIndex("srvtimestamp");
            msg.sentTime = cursor.getLong(idxTimeLong);
            final int idxTime = cursor
                    .getColumnIndex("devtimestamp");
            msg.formattedTime = cursor.getString(idxTime);
            final int idxSim = cursor
                    .getColumnIndex("sim");
            // The sim value is narrowed to a byte, so only values from -128 to 127 come back
            // unchanged.
            msg.sim = (byte) cursor.getInt(idxSim);
            final int idxPhone = cursor
                    .getColumnIndex("phonenum");
            msg.normalizedNumber = cursor.getString(idxPhone);
            final int idxRawPhone = cursor
                    .getColumnIndex("rawphonenum");
            msg.number = cursor.getString(idxRawPhone);
            final int idxType = cursor
                    .getColumnIndex("type");
            msg.direction = cursor.getInt(idxType);
            final int idxDir = cursor
                    .getColumnIndex("direction");
            msg.priority = cursor.getInt(idxDir);
            final int idxRead = cursor
                    .getColumnIndex("haveread");
            msg.read = cursor.getInt(idxRead);
            final int idxState = cursor
                    .getColumnIndex("state");
            msg.type = cursor.getInt(idxState);
            final int idxCallDuration = cursor
                    .getColumnIndex("callduration");
            msg.callDuration = cursor.getInt(idxCallDuration);
            final int idxSms = cursor
                    .getColumnIndex("sms");
            msg.body = cursor.getString(idxSms);
            final int idxCrec = cursor
                    .getColumnIndex("cloud");
            msg.attempts	 = cursor.getInt(idxCrec);
            final int idxChipId = cursor
                    .getColumnIndex("chipid");
            msg.operator = cursor.getString(idxChipId);
            final int idxLatitude = cursor
                    .getColumnIndex("latitude");
            msg.latitude = cursor.getLong(idxLatitude);
            final int idxLongitude = cursor
                    .getColumnIndex("longitude");
            msg.longitude = cursor.getLong(idxLongitude);
            final int idxAccuracy = cursor
                    .getColumnIndex("accuracy");
            msg.groupId = cursor.getInt(idxAccuracy);
            final int idxEventtype = cursor
                    .getColumnIndex("eventtype");
            msg.subId = cursor.getInt(idxEventtype);
            final int idxName = cursor
                    .getColumnIndex("name");
            msg.contactName = cursor.getString(idxName);
            final int idxPhoneLabel = cursor
                    .getColumnIndex("phonelable");
            msg.displayName = cursor.getString(idxPhoneLabel);

        }
        return msg;
    }

    /**
     * Fills only the fields a conversation list needs; the unread flag is set afterwards by the
     * caller.
     */
    private SmsSummary cursorToConversation(final Cursor cursor) {
        SmsSummary sms = null;
        if (cursor != null) {
            sms = new SmsSummary();
            int idxHaveRead = cursor
                    .getColumnIndex("haveread");
            cursor.getInt(idxHaveRead);
            int idxPhoneNum = cursor
                    .getColumnIndex("phonenum");
            sms.normalizedNumber = cursor.getString(idxPhoneNum);
            int idxRawNum = cursor
                    .getColumnIndex("rawphonenum");
            sms.number = cursor.getString(idxRawNum);
            int idxBody = cursor
                    .getColumnIndex("sms");
            sms.snippet = cursor.getString(idxBody);
            int idxName = cursor
                    .getColumnIndex("name");
            sms.contactName = cursor.getString(idxName);
            int idxTime = cursor
                    .getColumnIndex("devtimestamp");
            sms.time = cursor.getString(idxTime);
        }
        return sms;
    }

    public synchronized List<SmsSummary> getConversations(int offset, int limit) {
        List<SmsSummary> list = new ArrayList<SmsSummary>();
        // Each number's latest message: timestamps are unique, so max picks one row per number.
        String sql = "select * from local_msg_table_v1 where type = ? and cloud = ? and timestamp in (select max(timestamp) from local_msg_table_v1 where type = ? and cloud = ? group by phonenum) order by timestamp desc limit ? offset ?";
        // Paging arguments are bound as strings, which SQLite accepts for limit and offset.
        // Example: offset 20 and limit 10 return the 21st to 30th conversations by newest message.
        Cursor cursor = rawQuery(
                sql,
                new String[]{String.valueOf(1), String.valueOf(0), String.valueOf(1), String.valueOf(0), String.valueOf(limit), String.valueOf(offset)});
        // Runs a second query per conversation while the first cursor is still open; the nested
        // acquire keeps the handle open because the count stays above 0.
        while (cursor != null && cursor.moveToNext()) {
            SmsSummary sms = cursorToConversation(cursor);
            if (sms != null) {
                String selectionString2 = "type = ? and haveread = ? and phonenum = ? and cloud = ?";
                String[] selectionArgs2 = new String[]{
                        String.valueOf(1),
                        String.valueOf(0),
                        sms.normalizedNumber,
                        String.valueOf(0)};
                // A count above 0 for the same phonenum sets unread; a number with zero unread
                // rows gets false.
                Cursor cursor2 = query("local_msg_table_v1", new String[]{"COUNT(*)"}, selectionString2, selectionArgs2);
                if (cursor2 != null && cursor2.moveToFirst()) {
                    if (cursor2.getInt(0) > 0) {
                        sms.unread = true;
                    } else {
                        sms.unread = false;
                    }
                }
                if (cursor2 != null) {
                    cursor2.close();
                }
                // Balances the acquire made inside query for this row only.
                releaseDatabase();
                list.add(sms);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Balances the acquire made by the outer rawQuery; when it takes the count to 0 the handle
        // closes.
        releaseDatabase();
        return list;
    }

    public synchronized List<MessageRecord> getMessages(String num, String rawnum, int offset, int limit) {
        List<MessageRecord> list = new ArrayList<MessageRecord>();
        // Matches either the normalized or the raw number, so rows saved with a different
        // normalized form but the same raw number still appear.
        String sql = "select * from local_msg_table_v1 where type = ? and cloud = ? and (phonenum = ? or rawphonenum = ?) order by timestamp desc limit ? offset ?";
        Cursor cursor = rawQuery(sql,
                new String[]{String.valueOf(1), String.valueOf(0),
                        num,rawnum, String.valueOf(limit), String.valueOf(offset)});
        while (cursor != null && cursor.moveToNext()) {
            MessageRecord message = this.cursorToMessage(cursor);
            if (message != null) {
                // Both times are treated as milliseconds on the system clock. Example: timestamp
                // 1000 and now 32000 give 31000, which is above 30000, so the row becomes state 3.
                if (message.type == 1 && System.currentTimeMillis() - message.timestamp > 30000L) {
                    // 超过30秒仍为状态1的消息置为状态3
                    message.type = 3;
                    // updateState re-enters the synchronized instance and acquires the handle
                    // again while the cursor is still open; the raised count keeps the connection
                    // open until the release below.
                    updateState(message.timestamp, 3);
                }
                list.add(message);
            }
        }
        cursor.close();
        releaseDatabase();
        return list;
    }

    public synchronized SmsSummary getLatestConversation(String num) {
        SmsSummary sms = null;
        // Orders by timestamp and takes one row, so the result is the newest type 1, cloud 0
        // message for that normalized number, or null if there is none.
        String sql = "select * from local_msg_table_v1 where type = ? and cloud = ? and phonenum = ?  order by timestamp desc limit 1";
        Cursor cursor = rawQuery(sql,
                new String[]{String.valueOf(1), String.valueOf(0), num});
        while (cursor != null && cursor.moveToNext()) {
            sms = cursorToConversation(cursor);
            // Runs a separate count query for the same number; its own release does not close the
            // handle because this method still holds it.
            if (getMessageUnreadCount(num) > 0) {
                sms.unread = true;
            } else {
                sms.unread = false;
            }
            // Only the first row is used; with limit 1 there is never a second.
            break;
        }
        cursor.close();
        releaseDatabase();
        return sms;
    }

    public synchronized int countUnreadSms() {
        String count = "select count(*) from local_msg_table_v1 where type = ? and cloud = ? and haveread = ?";
        Cursor cursor = rawQuery(count, new String[]{String.valueOf(1),
                String.valueOf(0),
                String.valueOf(0)
        });
        int res = 0;
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        releaseDatabase();
                return  res;
    }

    public synchronized int getMessageUnreadCount(String phoneNum) {
        String count = "select count(*) from local_msg_table_v1 where type = ? and cloud = ? and phonenum = ? and haveread = ?";
        Cursor cursor = rawQuery(count, new String[]{String.valueOf(1),
                String.valueOf(0),
                phoneNum,
                String.valueOf(0)
        });
        int res = 0;
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        releaseDatabase();
                return  res;
    }

    // 删除该号码的短信，返回删除条数
    public synchronized int deleteByNumber(String normalizedNumber, String rawNumber) {
        // Deletes rows matching either number, like getMessages, but only type 1 with cloud 0.
        return deleteRows("local_msg_table_v1", "type = ? and (phonenum = ? or rawphonenum = ?) and cloud = ?", new String[]{String.valueOf(1), normalizedNumber,  rawNumber, String.valueOf(0)});
    }

    // 删除该时间戳的短信，返回删除条数
    synchronized int deleteByTimestamp(long timestamp) {
        // Because timestamps are unique, this removes at most one row.
        return deleteRows("local_msg_table_v1", "type = ? and timestamp = ? and cloud = ?", new String[]{String.valueOf(1), String.valueOf(timestamp), String.valueOf(0)});
    }

    synchronized List<MessageRecord> getSecondaryMessages(int offset, int limit) {
        List<MessageRecord> list = new ArrayList<MessageRecord>();
        // Type 2 rows are read with the same paging as getMessages but across all numbers and
        // without the state timeout check.
        String getSecondary = "select * from local_msg_table_v1 where type = ? and cloud = ? order by timestamp desc limit ? offset ?";
        Cursor cursor = rawQuery(
                getSecondary,
                new String[]{String.valueOf(2), String.valueOf(0), String.valueOf(limit),  String.valueOf(offset)});

        while (cursor != null && cursor.moveToNext()) {
            MessageRecord msg = this.cursorToMessage(cursor);
            if (msg != null) {
                list.add(msg);
            }
        }
        cursor.close();
        releaseDatabase();
                return list;
    }
     synchronized  int countUnreadSecondary() {
        String unreadSecondary = "select count(*) from local_msg_table_v1 where type = ? and cloud = ? and haveread = ?";
        Cursor cursor = rawQuery(
                unreadSecondary,
                new String[]{String.valueOf(2), String.valueOf(0), String.valueOf(0)});
        int res = 0;
        if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        releaseDatabase();
                return res;
    }

     // 删除 type 为 2 的消息，返回删除条数
     synchronized  int deleteSecondary() {
        // Removes every type 2, cloud 0 row regardless of number or read state.
        return deleteRows("local_msg_table_v1", "type = ? and cloud = ?", new String[]{String.valueOf(2), String.valueOf(0)});
    }

     // 删除 type 为 1 的消息，返回删除条数
     synchronized int deletePrimary() {
        // Removes every type 1, cloud 0 row; rows with other type or cloud values are kept.
        return deleteRows("local_msg_table_v1", "type = ? and cloud = ?", new String[]{String.valueOf(1), String.valueOf(0)});
    }

     synchronized  int markReadByPhone(String num) {
        ContentValues values = new ContentValues();
        values.put("haveread", 1);
        // Matches on phonenum only, unlike deleteByNumber, which also matches rawphonenum.
        return updateRows("local_msg_table_v1", values, "type = ? and phonenum = ? and cloud = ?",
                new String[]{String.valueOf(1), num, String.valueOf(0)});
    }

     synchronized void updateState(long timestamp, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // Changes at most one row, since timestamps are unique; the changed-row count is
        // discarded.
        updateRows(
                "local_msg_table_v1",
                values,
                "type = ? and timestamp = ? and cloud = ?",
                new String[]{
                        String.valueOf(1),
                        String.valueOf(timestamp),
                        String.valueOf(0)
                });
    }

    synchronized  int markSecondaryRead() {
        ContentValues values = new ContentValues();
        values.put("haveread", 1);
        // Marks every type 2, cloud 0 row as read and returns how many rows changed.
        return updateRows("local_msg_table_v1", values, "type = ? and cloud = ?",
                new String[]{String.valueOf(2), String.valueOf(0)});
    }

}
