/*
 * Resolves phone numbers against the Android contacts provider. findContact, getContactId and
 * getContactName query the phone filter URI and take the first row whose number, normalized by
 * PhoneUtils.formatPhoneNumber, equals the normalized input. loadContact collects every phone row
 * of one contact id into an EntryGroup. findContactByNumber chains getContactId into loadContact.
 * getContactLabel turns a phone type and custom label into display text.
 */
package com.obnevo.simplus.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.obnevo.simplus.R;
import com.obnevo.simplus.data.EntryGroup;
import com.obnevo.simplus.data.PhoneEntry;
import com.obnevo.simplus.util.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactLookup {

    public static List<EntryGroup> contactList = new ArrayList<EntryGroup>();
    public static Map<Integer, EntryGroup> contactMap = new HashMap<Integer, EntryGroup>();

    /**
     * Never returns null: with no match, a null context or any exception, it returns a placeholder
     * with id -1, the number as the name, type 0 and an empty label.
     */
    public static PhoneEntry findContact(Context context, final String number) {
        PhoneEntry entry = null;

        try {
            if (context != null) {
                Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
				// data1, data2 and data3 are the phone number, type and label columns of the
				// contacts data table.
				Cursor cursor = context.getContentResolver().query(uri, new String[]{"contact_id", "display_name", "data1", "data2", "data3"},
                        null,
                        null,
                        null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
                        String name = cursor.getString(cursor.getColumnIndex("display_name"));
                        String phone = cursor.getString(cursor.getColumnIndex("data1"));
                        int type = cursor.getInt(cursor.getColumnIndex("data2"));
                        String label = cursor.getString(cursor.getColumnIndex("data3"));

                        // the filter URI matches loosely, so compare the normalized numbers
                        if(PhoneUtils.formatPhoneNumber(phone).equals(PhoneUtils.formatPhoneNumber(number))) {
                            // The entry keeps the caller's number, not the provider's formatting
                            // in phone.
                            entry = new PhoneEntry(contactId, name, number, type, label);

                            LogUtils.logWarning("Contact", "contactID:" + contactId
                                    + ", displayName:" + name
                                    + ", type:" + type
                                    + ", label:" + label
                            );
                            break;
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(entry==null) {
            entry = new PhoneEntry(-1, number, number, 0, "");
        }

        return entry;
    }

    /**
     * Gathers every phone row of one contact into a single group, and the first row also supplies
     * the group's header fields. Returns null when the contact has no phone rows.
     */
    public static EntryGroup loadContact(Context context, int id) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.Data.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, }, "contact_id=?", new String[]{String.valueOf(id)}, null);

        EntryGroup group = null;
        while (cursor.moveToNext()) {
            if (group == null) {
                group = new EntryGroup();
                group.setSortOrder(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
                group.setSelectedIndex(id);
                group.setTitle(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                group.setTimestamp(Long.valueOf(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.PHOTO_ID))));
            }
            String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

            // Each row, including the first, adds one entry, so a contact with three numbers
            // yields three entries.
            group.addEntry(phone, type, label);
        }
        cursor.close();
        return group;
    }

    /**
     * Returns null when the number matches no contact, because loadContact is reached only for ids
     * above 0.
     */
    public static EntryGroup findContactByNumber(Context context, final String number) {
        EntryGroup contact = null;

        if (context != null) {
            int id = getContactId(context, number);
            if (id > 0) {
                contact = loadContact(context, id);
            }
        }
        return contact;
    }

    /**
     * Returns -1 for a null context, for no normalized match or on any exception. When several
     * contacts share the number, the first matching row wins.
     */
    public static int getContactId(Context context, final String number) {
        int id = -1;

        try {
            if (context != null) {
                Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
                Cursor cursor = context.getContentResolver().query(uri, new String[]{"contact_id", "data1"}, null, null, null);

                while (cursor.moveToNext()) {
                    int contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
                    String phone = cursor.getString(cursor.getColumnIndex("data1"));

                    if(PhoneUtils.formatPhoneNumber(phone).equals(PhoneUtils.formatPhoneNumber(number))) {
                        id = contactId;
                        break;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Starts from the number itself, so an unmatched number is shown as its own name.
     */
    public static String getContactName(Context context, final String number) {
        String name = number;

        try {
            if (context != null) {
                Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number));
                Cursor cursor = context.getContentResolver().query(uri, new String[]{"display_name", "data1"}, null, null, null);

                while (cursor.moveToNext()) {
                    String tmpName = cursor.getString(cursor.getColumnIndex("display_name"));
                    String tmpNumber = cursor.getString(cursor.getColumnIndex("data1"));

                    if(PhoneUtils.formatPhoneNumber(tmpNumber).equals(PhoneUtils.formatPhoneNumber(number))) {
                        name = tmpName;
                        break;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Type 0 is the custom type and shows its own label, or the unknown string when that label is
     * empty. Positive types use Android's built-in label, e.g. 2 gives the mobile label. Negative
     * types give an empty string.
     */
    public static String getContactLabel(Context context, int type, String label) {
        String result = "";

        if (type == 0) {
            if (label == null || label.length() <= 0) {
                result = context.getString(R.string.str_unknown);
            } else {
                result = label;
            }
        } else if (type > 0) {
            result = context.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
        }
        return result;
    }

}
