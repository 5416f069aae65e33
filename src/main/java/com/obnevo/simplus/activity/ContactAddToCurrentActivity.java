/*
 * Lists the device's contacts that have phone numbers so that the number passed in the number
 * extra can be added to one of them. Each change in the search field starts a new
 * AsyncQueryHandler query on the phone data table. ContactQueryHandler collapses the rows to one
 * entry per contact id, and showContacts installs a fresh AddToContactAdapter linked to the
 * alphabet bar. Tapping a row asks for confirmation, and on confirm the screen finishes with the
 * chosen contact id in the result intent. A layout listener shows the search cursor only while the
 * soft keyboard appears open.
 */
package com.obnevo.simplus.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.adapter.AddToContactAdapter;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.ContactSummary;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.widget.QuickAlphabeticBar;
import com.obnevo.simplus.widget.dialog.ConfirmCallback;
import com.obnevo.simplus.widget.dialog.ConfirmDialog;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;

import java.util.ArrayList;
import java.util.List;

public class ContactAddToCurrentActivity extends BaseActivity {
    /**
     * REQUEST_CODE_CONFIRM is passed to finishWithResult when a contact is confirmed.
     */
    public static int REQUEST_CODE_SELECT = 103;
    public static int REQUEST_CODE_CONFIRM = 104;

    private ListView contactList;
    private QuickAlphabeticBar alphabetBar;
    private EditText searchInput;
    private AsyncQueryHandler queryHandler;
    private AddToContactAdapter contactAdapter;
    private LinearLayout rootLayout;
    private NavigationBarView navigationBar;
    /**
     * Number from the caller's intent, shown in the confirmation message; it is null when the
     * extra is absent.
     */
    private String number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        BaseApplication.getInstance().addActivity(this);

        Intent intent = getIntent();
        if (intent != null) {
            number = intent.getStringExtra("number");
        }
        // Binds the views and starts the first contact query.
        init();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);
    }

    private void init() {
        bindViews();
        loadContacts();
    }

    private void bindViews() {
        rootLayout = (LinearLayout)findViewById(R.id.root_layout);
        navigationBar = (NavigationBarView)findViewById(R.id.navigationbar_view);
        searchInput = (EditText)findViewById(R.id.contact_searchbar_edittext);
        contactList = (ListView)findViewById(R.id.contact_listview);
        alphabetBar = (QuickAlphabeticBar)findViewById(R.id.alphabetic_bar);
        NavigationBarView navigationBarView =  (NavigationBarView)findViewById(R.id.navigationbar_view);
        navigationBarView.setCallBack(new NavigationBarCallback() {

            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                ActivityUtils.finishActivity(ContactAddToCurrentActivity.this);
            }
        });
        alphabetBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // Fires on every layout pass, including when the keyboard opens or closes, so the cursor
        // follows keyboard visibility.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (isKeyboardVisible(rootLayout)) {
                    searchInput.setCursorVisible(true);
                } else {
                    searchInput.setCursorVisible(false);
                }
            }
        });

        navigationBar.setCallBack(new NavigationBarCallback() {

            @Override
            public void onRightClick() {
            }

            @Override
            public void onLeftClick() {
                ActivityUtils.finishActivity(ContactAddToCurrentActivity.this);
            }
        });
        // Starts hidden; the layout listener turns it on once the keyboard is detected.
        searchInput.setCursorVisible(false);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Requeries on every change; clearing the field passes an empty string, which
                // queryContacts treats like null, so all contacts are listed again.
                queryContacts(s.toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }});

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose tag is null are ignored; otherwise the tag is used as the row's
                // ContactSummary.
                ContactSummary contact = (ContactSummary)view.getTag();
                if (contact != null) {
                    showAddConfirm(contact);
                }
            }
        });
    }

    private void loadContacts() {
        queryContacts(null);
    }


    /**
     * 异步查询联系人
     */
    private void queryContacts(String keywords) {
        // Builds an SQL LIKE filter over phone data rows: the display name must contain the
        // keywords. When PhoneUtils.isAlphanumeric accepts the keywords, the sort key may also
        // match the characters in order with each followed by a space, or the keywords as one run.
        Uri uri = CommonDataKinds.Phone.CONTENT_URI;
        final String[] projection = { CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.SORT_KEY_PRIMARY, CommonDataKinds.Phone.DISPLAY_NAME, Phone.PHOTO_ID };
        String selection = null;
        if (keywords != null && keywords.length() > 0) {
            // quotes are doubled so the keywords stay inside the SQL string literal
            String escapedKeywords = keywords.replace("'", "''");
            selection  = CommonDataKinds.Phone.DISPLAY_NAME + " like " + "'%" + escapedKeywords + "%'";
            boolean isAlphanumeric = PhoneUtils.isAlphanumeric(keywords);
            if (isAlphanumeric) {
                // Example: keywords "ab" build '%a %b %', which matches a sort key holding an a
                // and later a b, each followed by a space.
                String selectionCondition = "'";
                for (int i = 0; i < keywords.length(); i++) {
                    selectionCondition += "%" + keywords.charAt(i) +" ";
                }
                selectionCondition += "%'";
                selection+= " or " + CommonDataKinds.Phone.SORT_KEY_PRIMARY + " like" + selectionCondition;
                selection+= " or " + CommonDataKinds.Phone.SORT_KEY_PRIMARY + " like "+ "'%" + escapedKeywords + "%'";
            }
        }

        // COLLATE LOCALIZED orders rows by the device locale's rules for the sort key.
        final String sortOrder = CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc";
        // A fresh handler is created per call, and each completes on its own and calls
        // showContacts with its own list.
        queryHandler = new ContactQueryHandler(getContentResolver());
        queryHandler.startQuery(0, null, uri, projection, selection, null, sortOrder);
    }


    /**
     * 显示是否加入到现有联系人对话框
     *
     */
    private void showAddConfirm(ContactSummary contact) {
        if (contact == null) {
            return;
        }

        // Copied to a final local so the anonymous callback can read it after this method returns.
        final int rowId = contact.rowId;
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.str_notification_title), getString(R.string.str_add_to_current_question, number, contact.name),
                                                        getString(R.string.str_cancel_title), getString(R.string.str_ok_title), new ConfirmCallback() {

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent();
                        intent.putExtra("contactId", rowId);
                        // Returns the contact id under "contactId"; cancelling leaves the screen
                        // open.
                        ActivityUtils.finishWithResult(ContactAddToCurrentActivity.this, intent, REQUEST_CODE_CONFIRM);
                    }
                }
                                                       );
        confirmDialog.show();
    }

    private void showContacts(List<ContactSummary> contacts) {
        // Replaces the adapter on every completed query instead of updating the old one, and links
        // the alphabet bar to the list again.
        contactAdapter = new AddToContactAdapter(this, contacts, alphabetBar);
        contactList.setAdapter(contactAdapter);
        alphabetBar.setListView(contactList);
    }

    private boolean isKeyboardVisible(View layout) {
        Rect r = new Rect();
        layout.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = layout.getResources().getDisplayMetrics();
        // Height of the layout that lies below the visible frame; above 100 dp the keyboard is
        // taken as open. Example: at density 2.0 the threshold is 200 px, so 600 px hidden counts
        // as visible and 0 px as hidden.
        int heightDiff = layout.getBottom() - r.bottom;
        return heightDiff > 100 * dm.density;
    }

    /**
     * 查询联系人异步Handler
     */
    private class ContactQueryHandler extends AsyncQueryHandler {

        public ContactQueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Phone data has one row per number, so a contact with two numbers appears twice;
         * addedContacts keeps only the first, which under the sort order is the first by sort key.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null result leaves the old list in place; an empty one empties it.
            if (cursor != null) {
                List<ContactSummary> contacts = new ArrayList<ContactSummary>();
                List<Integer> addedContacts = new ArrayList<Integer>();
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    int contactId = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
                    String sortKey = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.SORT_KEY_PRIMARY));
                    String displayName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
                    Long photo = cursor.getLong(cursor.getColumnIndex(CommonDataKinds.Phone.PHOTO_ID));
                    if (!addedContacts.contains(contactId)) {
                        ContactSummary simpleContact = new ContactSummary();
                        simpleContact.rowId = contactId;
                        simpleContact.name = displayName;
                        // The adapter takes each row's index letter from the sort key.
                        simpleContact.sortKey = sortKey;
                        simpleContact.photoId = photo;
                        contacts.add(simpleContact);
                        addedContacts.add(contactId);
                    }
                }

                showContacts(contacts);
            }
            super.onQueryComplete(token, cookie, cursor);
            // The rows are copied into the list above, so the cursor is no longer needed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
