package com.obnevo.simplus.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's contacts for the tests: Robolectric backs no ContactsContract provider, so this one
 * answers the phone-row queries the app makes (Phone.CONTENT_URI with its selection and sort
 * order, and Phone.CONTENT_FILTER_URI) from an in-memory SQLite table of phone rows. Use:
 * {@code TestContacts contacts = TestContacts.install(); int id = contacts.add("Alice", "13800000001");}
 * before the screen that reads contacts is built.
 */
public class TestContacts extends ContentProvider {

    private SQLiteDatabase db;
    private int lastContactId;
    private final List<Cursor> cursors = new CopyOnWriteArrayList<Cursor>();

    /** Registers a fresh, empty contacts provider for this test. */
    public static TestContacts install() {
        return Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with the given numbers (type mobile); returns its contact id. */
    public int add(String name, String... numbers) {
        lastContactId++;
        for (String number : numbers) {
            ContentValues row = new ContentValues();
            row.put(Phone.CONTACT_ID, lastContactId);
            row.put(Phone.DISPLAY_NAME, name);
            row.put(Phone.SORT_KEY_PRIMARY, name);
            row.put(Phone.PHOTO_ID, 0);
            row.put(Phone.NUMBER, number);
            row.put(Phone.TYPE, Phone.TYPE_MOBILE);
            db.insert("phones", null, row);
        }
        return lastContactId;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table phones (_id integer primary key, contact_id integer, display_name text,"
                + " sort_key text, photo_id integer, data1 text, data2 integer, data3 text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The filter URI gives every row: like the real one it matches loosely, and its callers
        // compare the numbers themselves.
        Cursor cursor = db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        cursors.add(cursor);
        return cursor;
    }

    /** Whether every cursor this provider handed out has been closed again. */
    public boolean allCursorsClosed() {
        for (Cursor cursor : cursors) {
            if (!cursor.isClosed()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
