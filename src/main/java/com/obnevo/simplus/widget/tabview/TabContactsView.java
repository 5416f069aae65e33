package com.obnevo.simplus.widget.tabview;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.activity.ContactDetailActivity;
import com.obnevo.simplus.adapter.ContactAdapter;
import com.obnevo.simplus.data.ContactSummary;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.widget.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The Contacts tab: the phone's contacts in sort-key order with A-Z headers and the A-Z bar; a
 * tapped contact opens its detail. Without the contacts permission the query finds nothing, so
 * loadContacts is called again once it is granted.
 */
public class TabContactsView extends FrameLayout {

    private ListView contactListView;
    private QuickAlphabeticBar alphabeticBar;

    public TabContactsView(Context context) {
        super(context);
        addView(LayoutInflater.from(context).inflate(R.layout.view_tab_contacts, null));
        contactListView = (ListView) findViewById(R.id.contacts_listview);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.alphabetic_bar);

        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactSummary contact = (ContactSummary) view.getTag();
                if (contact != null) {
                    Intent intent = new Intent();
                    intent.putExtra("startType", 2);
                    intent.putExtra("contactID", contact.rowId);
                    ActivityUtils.startActivityForResult(getContext(), ContactDetailActivity.class, intent, 107);
                }
            }
        });

        loadContacts();
    }

    /**
     * Queries the phone rows, one per number, and keeps the first row of each contact.
     */
    public void loadContacts() {
        String[] projection = {CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.PHOTO_ID};
        String sortOrder = CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc";
        new ContactQueryHandler().startQuery(0, null, CommonDataKinds.Phone.CONTENT_URI, projection, null, null, sortOrder);
    }

    private void showContacts(List<ContactSummary> contacts) {
        contactListView.setAdapter(new ContactAdapter(getContext(), contacts, alphabeticBar));
        alphabeticBar.setListView(contactListView);
    }

    private class ContactQueryHandler extends AsyncQueryHandler {

        public ContactQueryHandler() {
            super(getContext().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor == null) {
                return;
            }
            List<ContactSummary> contacts = new ArrayList<ContactSummary>();
            List<Integer> addedContactIds = new ArrayList<Integer>();
            while (cursor.moveToNext()) {
                int contactId = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
                if (!addedContactIds.contains(contactId)) {
                    ContactSummary contact = new ContactSummary();
                    contact.rowId = contactId;
                    contact.name = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
                    // ContactAdapter takes the index letter from the sort key.
                    contact.sortKey = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.SORT_KEY_PRIMARY));
                    contact.photoId = cursor.getLong(cursor.getColumnIndex(CommonDataKinds.Phone.PHOTO_ID));
                    contacts.add(contact);
                    addedContactIds.add(contactId);
                }
            }
            cursor.close();
            showContacts(contacts);
        }
    }
}
