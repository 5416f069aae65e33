/*
 * Lets the user pick one or more phone numbers from the device contacts, with live search. Each
 * query runs asynchronously over the phone data rows through an AsyncQueryHandler. Its result
 * becomes a list of ContactRecord rows that replaces the adapter and is linked to the alphabetic
 * side bar. Typing in the search field reruns the query with a name, number and sort-key filter.
 * The right navigation action, shown while anything is selected, returns the selected ids, names
 * and numbers as three parallel lists; with nothing selected it just closes.
 */
package com.obnevo.simplus.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import com.obnevo.simplus.adapter.ContactListAdapter;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.ContactRecord;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.ContactLookup;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.widget.QuickAlphabeticBar;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import java.util.ArrayList;
import java.util.List;

public class ContactListActivity extends BaseActivity {
	/**
	 * Public codes. The confirm code is passed to ActivityUtils.finishWithResult when numbers are
	 * picked.
	 */
	public static int REQUEST_CODE_PICK = 105;
	public static int REQUEST_CODE_PICK_CONFIRM = 106;

	/**
	 * Builds one ContactRecord per phone row. An empty or null result shows an empty list.
	 */
	private class ContactQueryHandler extends AsyncQueryHandler {

		public ContactQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A contact with several numbers yields several records, one per cursor row, all with
			// the same rowId.
			List<ContactRecord> list = new ArrayList<ContactRecord>();
			if (null != cursor && cursor.getCount() > 0) {

				cursor.moveToFirst();

				// Rows arrive already sorted by the query's order clause, so list order is display
				// order.
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);

					int contactId = cursor.getInt(cursor
							.getColumnIndex(ContactsContract.Data.CONTACT_ID));
					String sortKey = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY));
					String name = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
					Long photoId = cursor
							.getLong(cursor
									.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

					String number = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					int type = cursor
							.getInt(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

					String customLabel = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

					ContactRecord contactPerson = new ContactRecord();
					contactPerson.rowId = contactId;
					contactPerson.name = name;
					contactPerson.sortKey = sortKey;
					contactPerson.photoId = photoId;
					contactPerson.number = number;
					contactPerson.label = ContactLookup.getContactLabel(
							ContactListActivity.this, type, customLabel);

					list.add(contactPerson);
				}
			}
			// Runs on the thread that created the handler. That is the UI thread here, since
			// queries start from onCreate and the text watcher, so the adapter can be replaced
			// directly.
			showContacts(list);
			// The rows are copied into the list above, so the cursor is closed once the base
			// handler has seen it.
			super.onQueryComplete(token, cookie, cursor);
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private LinearLayout rootLayout;
	private NavigationBarView navigationBarView;
	private EditText searchEditText;
	private ListView contactListView;
	private QuickAlphabeticBar alphabeticBar;

	private ContactListAdapter contactAdapter;

	private AsyncQueryHandler queryHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);

		BaseApplication.getInstance().addActivity(this);

		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
	}

	private void init() {
		findViews();
		loadContacts();
	}

	private void findViews() {
		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		navigationBarView = (NavigationBarView) findViewById(R.id.navigationbar_view);
		searchEditText = (EditText) findViewById(R.id.contact_searchbar_edittext);
		contactListView = (ListView) findViewById(R.id.contact_listview);
		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.alphabetic_bar);

		alphabeticBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
				
		// Checked on every layout pass. The search cursor shows only while the soft keyboard is
		// up.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	            if (isKeyboardVisible(rootLayout)) {
	            	searchEditText.setCursorVisible(true);
	            } else {
	            	searchEditText.setCursorVisible(false);
	            }
	        }
	    });

		// Nothing is selected at the start, so the confirm action stays hidden.
		navigationBarView.setRightAreaHidden(true);
		navigationBarView.setCallBack(new NavigationBarCallback() {
			@Override
			public void onLeftClick() {
				ActivityUtils.finishActivity(ContactListActivity.this);
			}
			
			@Override
			public void onRightClick() {
				// Builds three lists of the same length and order. Null names and numbers become
				// empty strings so positions stay aligned, and the casts hold because each list is
				// created as an ArrayList.
				List<ContactRecord> items = contactAdapter.getSelectedContacts();
				if (null != items && items.size() > 0) {
					List<Integer> contactIds = new ArrayList<Integer>();
					List<String> displayNames = new ArrayList<String>();
					List<String> phoneNumbers = new ArrayList<String>();
					
					for (ContactRecord record : items) {
						contactIds.add(record.rowId);
						displayNames.add(record.name != null ? record.name : "");
						phoneNumbers.add(record.number != null ? record.number : "");
					}
					
					Intent intent = new Intent();
					intent.putIntegerArrayListExtra("contactIdArray", (ArrayList<Integer>) contactIds);
					intent.putStringArrayListExtra("displayNameArray", (ArrayList<String>) displayNames);
					intent.putStringArrayListExtra("phoneNumberArray", (ArrayList<String>) phoneNumbers);
					
					ActivityUtils.finishWithResult(ContactListActivity.this, intent, REQUEST_CODE_PICK_CONFIRM);
				} else {
					ActivityUtils.finishActivity(ContactListActivity.this);
				}
			}
		});
		
		searchEditText.setCursorVisible(false);

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				// Each change starts a fresh query. Empty text takes the no-filter path and lists
				// all phone rows.
				queryContacts(cs.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggling and then re-checking the count keeps the confirm action in step with
				// the selection.
				contactAdapter.toggleSelection(position);

				if (contactAdapter.getSelectedCount() > 0) {
					navigationBarView.setRightAreaHidden(false);
				} else {
					navigationBarView.setRightAreaHidden(true);
				}
			}
		});
	}

	private void loadContacts() {
		queryContacts(null);
	}

	private void queryContacts(String filter) {
		Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.LABEL,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID };

		String selection = null;
		List<String> selectionArgs = new ArrayList<String>();
		// Name and number match anywhere in the value. For example, "an" gives the argument %an%
		// twice.
		if (filter != null && filter.length() > 0) {
			selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY
					+ " like ?"
					+ " or "
					+ ContactsContract.CommonDataKinds.Phone.NUMBER
					+ " like ?";
			selectionArgs.add("%" + filter + "%");
			selectionArgs.add("%" + filter + "%");

			if (PhoneUtils.isAlphanumeric(filter)) {
				// Matches the typed letters one by one against the words of the sort key
				String sortKeyFilter = "";
				// For "zs" the loop builds "%z %s " and the trailing % completes it as "%z %s %".
				// A sort key then matches when z is followed by a space and, later, s is followed
				// by a space.
				for (int i = 0; i < filter.length(); i++) {
					sortKeyFilter += "%" + filter.charAt(i) + " ";
				}
				sortKeyFilter += "%";

				// Adds two sort-key clauses, so an alphanumeric filter sends four arguments and
				// any other non-empty filter sends two.
				selection = selection
						+ " or "
						+ ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
						+ " like ?";
				selectionArgs.add(sortKeyFilter);
				selection = selection
						+ " or "
						+ ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
						+ " like ?";
				selectionArgs.add("%" + filter + "%");
			}
		}

		// COLLATE LOCALIZED sorts by the device locale.
		String orderBy = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
				+ " COLLATE LOCALIZED asc";

		// A new handler is made per call, and each completion rebuilds the adapter from its own
		// result.
		queryHandler = new ContactQueryHandler(getContentResolver());
		// With no filter, both the selection and its arguments are null, so every phone row is
		// listed.
		queryHandler.startQuery(0, null, phoneUri, projection, selection,
				selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]), orderBy);
	}

	private void showContacts(List<ContactRecord> list) {
		// Each result gets a new adapter bound to the alphabetic bar, and the bar is then pointed
		// at the list.
		contactAdapter = new ContactListAdapter(this, list, alphabeticBar);
		contactListView.setAdapter(contactAdapter);

		alphabeticBar.setListView(contactListView);

		// Keeps the confirm action in step when the adapter reports selection changes itself.
		contactAdapter.setSelectionListener(new ContactListAdapter.OnSelectionChangeListener() {
			@Override
			public void onSelectionChanged(int selectedCount) {
				if (contactAdapter.getSelectedCount() > 0) {
					navigationBarView.setRightAreaHidden(false);
				} else {
					navigationBarView.setRightAreaHidden(true);
				}
			}
		});
	}
	
	// The soft keyboard counts as shown when it hides more than 100dp of the root view.
	private boolean isKeyboardVisible(View rootView) {
        Rect r = new Rect();

        rootView.getWindowVisibleDisplayFrame(r);

        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // The rows hidden below the visible frame. For example, at density 2.0 the threshold is
        // 200px, so a 600px gap counts as a keyboard.
        int heightDiff = rootView.getBottom() - r.bottom;
        int threshold = (int) ((dm.density) * 100);

        if (heightDiff > threshold) {
            return true;
        } else {
            return false;
        }
    }
}
