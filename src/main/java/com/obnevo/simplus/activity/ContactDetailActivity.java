/*
 * Shows one person's details, reached from a call log group, an SMS conversation or a contact id,
 * as chosen by the "startType" extra. onCreate reads the extras, then setupViews binds the views,
 * resolves the contact through ContactLookup, attaches the adapters and lets refreshView fill in
 * the name, the numbers and the call history. When no contact matches, the name stored with the
 * call log or conversation is shown, and calling or messaging falls back to its raw number. The
 * call and SMS buttons choose among the contact's normalized numbers and ask through an action
 * sheet when there are several. Both lists are stretched to their full content height.
 */
package com.obnevo.simplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.adapter.CallLogAdapter;
import com.obnevo.simplus.adapter.ContactNumberAdapter;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.CallLogGroup;
import com.obnevo.simplus.data.EntryGroup;
import com.obnevo.simplus.data.PhoneEntry;
import com.obnevo.simplus.data.SmsSummary;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.CallUtils;
import com.obnevo.simplus.util.ContactLookup;
import com.obnevo.simplus.util.DateUtils;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.widget.actionsheet.ActionSheetBuilder;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailActivity extends BaseActivity implements
		View.OnClickListener, NavigationBarCallback {
	private TextView displayNameView;
	private LinearLayout callLogLayout;
	private TextView callLogDateView;
	private ListView callLogListView;
	private LinearLayout numbersArrayLayout;
	private ListView numbersListView;

	private RelativeLayout callButtonLayout;
	private RelativeLayout smsButtonLayout;
	private LinearLayout blockListLayout;

	private ContactNumberAdapter numbersAdapter;
	private CallLogAdapter callLogAdapter;

	/**
	 * Where the screen was opened from: 0 is a call log group, 1 an SMS conversation, 2 a contact
	 * id. It decides which of the fields below are filled and which lookup and sections are used.
	 */
	private int startType = 0;

	/**
	 * Stays -1 unless the caller passes an id. loadContact only uses it for start type 2, and only
	 * when it is zero or more.
	 */
	private int contactId = -1;
	/**
	 * Null when the lookup finds nothing or was not run. Every view and action branches on this to
	 * choose between the contact's numbers and the raw call log or SMS data.
	 */
	private EntryGroup contact = null;
	private CallLogGroup callLog = null;
	private SmsSummary smsGroup = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);

		BaseApplication.getInstance().addActivity(this);

		Intent intent = getIntent();
		if (intent != null) {
			// The default of 0 means a missing extra is treated as a call log start.
			startType = intent.getIntExtra("startType", 0);
			if (startType == 0) {
				callLog = (CallLogGroup) intent.getSerializableExtra("calllog");
			} else if (startType == 1) {
				// Type 1 also reads the contact id, but loadContact resolves this start by the
				// conversation's number instead.
				contactId = intent.getIntExtra("contactID", -1);
				smsGroup = (SmsSummary) intent.getSerializableExtra("smsGroup");
			} else if (startType == 2) {
				contactId = intent.getIntExtra("contactID", -1);
			} else {
				// Any other start type cannot be shown, so the screen closes before any view is
				// set up.
				LogUtils.logCaller("Start activity error!!!");
				ActivityUtils.finishActivity(this);
				return;
			}
		}
		setupViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made with BaseApplication in onCreate.
		BaseApplication.getInstance().removeActivity(this);
	}

	/**
	 * The navigation bar's left action only closes the screen.
	 */
	@Override
	public void onLeftClick() {
		ActivityUtils.finishActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_layout:
			callContact();
			break;
		case R.id.sms_layout:
			sendSms();
			break;
		default:
			break;
		}
	}

	/**
	 * Order matters. The views must be bound before the contact is drawn, and the call log adapter
	 * has to exist before refreshView, which hands it the records for start type 0.
	 */
	private void setupViews() {
		bindViews();

		loadContact();

		numbersAdapter = new ContactNumberAdapter(this);
		numbersListView.setAdapter(numbersAdapter);

		adjustNumbersListHeight();

		// The call log list only gets an adapter for call log starts. For the other types
		// refreshView hides its section.
		if (startType == 0) {
			callLogAdapter = new CallLogAdapter(this);
			callLogListView.setAdapter(callLogAdapter);

			adjustCallLogListHeight();
		}
		refreshView();
	}

	private void bindViews() {
		NavigationBarView navigationBarView = (NavigationBarView) findViewById(R.id.navigationbar_view);
		navigationBarView.setCallBack(this);

		displayNameView = (TextView) findViewById(R.id.display_name_textview);

		callLogLayout = (LinearLayout) findViewById(R.id.calllog_layout);
		callLogDateView = (TextView) findViewById(R.id.calllog_date_textview);
		callLogListView = (ListView) findViewById(R.id.calllog_listview);

		numbersArrayLayout = (LinearLayout) findViewById(R.id.numbers_array_layout);
		numbersListView = (ListView) findViewById(R.id.numbers_array_listview);

		callButtonLayout = (RelativeLayout) findViewById(R.id.call_layout);
		smsButtonLayout = (RelativeLayout) findViewById(R.id.sms_layout);

		blockListLayout = (LinearLayout) findViewById(R.id.block_list_layout);

		// Row positions follow the order of contact.getEntries(), which is what refreshView gives
		// the numbers adapter. Tapping a row dials that entry's normalized number; a position
		// outside the entries is ignored.
		numbersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long rowId) {
				if (contact != null) {
					List<PhoneEntry> phoneEntries = contact.getEntries();
					if (phoneEntries != null && position < phoneEntries.size()) {
						PhoneEntry phoneEntry = phoneEntries.get(position);
						CallUtils.makeCall(ContactDetailActivity.this,
								phoneEntry.normalizedNumber, (byte) 0);
					}
				}
			}
		});

		callButtonLayout.setOnClickListener(this);
		smsButtonLayout.setOnClickListener(this);

		blockListLayout.setOnClickListener(this);
	}

	/**
	 * Start types 0 and 1 look the contact up by phone number, using the call log's normalized
	 * number or the conversation's number. Type 2 loads by id, and a negative id leaves contact
	 * null.
	 */
	private void loadContact() {
		switch (startType) {
		case 0:
			contact = ContactLookup.findContactByNumber(this, callLog.normalizedNumber);
			break;
		case 1:
			contact = ContactLookup.findContactByNumber(this, smsGroup.number);
			break;
		case 2:
			if (contactId >= 0) {
				contact = ContactLookup.loadContact(this, contactId);
			}
			break;
		}
	}

	/**
	 * Works in two independent parts. First it sets the name and number list from the contact or
	 * from the fallback data, then the call log section, which is shown only for start type 0.
	 */
	private void refreshView() {
		if (contact != null) {
			displayNameView.setText(contact.getTitle());

			List<PhoneEntry> entries = contact.getEntries();
			if (entries.size() > 0) {
				numbersArrayLayout.setVisibility(View.VISIBLE);

				// For call log and SMS starts the adapter also receives the number that led to
				// this screen. Contact-id starts have no such number and pass the entries alone.
				if (startType == 0) {
					numbersAdapter.setEntriesAndQuery(entries,
							callLog.normalizedNumber);
				} else if (startType == 1) {
					numbersAdapter
							.setEntriesAndQuery(entries, smsGroup.number);
				} else {
					numbersAdapter.setEntries(entries);
				}
				// Measured again here because setupViews sized the list before it had any entries.
				adjustNumbersListHeight();
			} else {
				numbersArrayLayout.setVisibility(View.GONE);
			}
		} else {
			// Without a contact, the name stored with the call log or conversation is shown, and
			// an id start shows an empty name.
			if (startType == 0) {
				displayNameView.setText(callLog.contactName);
			} else if (startType == 1) {
				displayNameView.setText(smsGroup.contactName);
			} else {
				displayNameView.setText("");
			}

			numbersArrayLayout.setVisibility(View.GONE);
		}

		if (startType == 0) {
			// The group's time string is read with the pattern yyyy-MM-dd HH:mm:ss, and only its
			// date part is displayed.
			callLogDateView.setText(DateUtils.reformatDate(callLog.formattedTime,
					"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"));
			callLogLayout.setVisibility(View.VISIBLE);

			callLogAdapter.setEntries(callLog.records);
			adjustCallLogListHeight();
		} else {
			callLogLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * With several numbers the user picks one from an action sheet. With exactly one it is dialled
	 * at once. With none nothing happens. Without a contact the raw call log or SMS number is used,
	 * not the normalized one.
	 */
	private void callContact() {
		if (contact != null) {
			List<PhoneEntry> entries = contact.getEntries();

			// Built in entry order, so an action sheet index maps straight to the matching entry's
			// normalized number.
			final List<String> numbers = new ArrayList<String>();
			for (int i = 0; i < entries.size(); i++) {
				numbers.add(entries.get(i).normalizedNumber);
			}

			if (entries.size() > 1) {
				ActionSheetBuilder actionSheet = new ActionSheetBuilder(this);
				actionSheet.setCancelTitle(getString(R.string.str_cancel_title));
				actionSheet.setItems(numbers);
				actionSheet
						.setCallback(new ActionSheetBuilder.ActionSheetCallback() {
							@Override
							public void onItemClick(int index) {
								// Ignores an index beyond the offered items.
								if (index < numbers.size()) {
									String number = numbers.get(index);
									CallUtils.makeCall(ContactDetailActivity.this,
											number, (byte) 0);
								}
							}
						});
				actionSheet.setCancelable(true);
				actionSheet.show();
			} else if (entries.size() == 1) {
				CallUtils.makeCall(ContactDetailActivity.this, numbers.get(0),
						(byte) 0);
			}
		} else {
			String number = numberWithoutContact();
			if (number != null) {
				CallUtils.makeCall(ContactDetailActivity.this, number,
						(byte) 0);
			}
		}
	}

	/** Without a contact: the raw call log number, or else the conversation's, or null. */
	private String numberWithoutContact() {
		// A call log start sets callLog, so it wins over smsGroup. Start type 2 sets neither and
		// yields null, which makes callContact and sendSms do nothing when no contact was found.
		return callLog != null ? callLog.number : smsGroup != null ? smsGroup.number : null;
	}

	/**
	 * Chooses the number the same way as callContact: an action sheet for several, direct for one,
	 * the raw fallback without a contact. Instead of dialling, it opens SMSCreatorActivity with
	 * the number in the "phoneNumber" extra under request code 203.
	 */
	private void sendSms() {
		if (contact != null) {
			List<PhoneEntry> entries = contact.getEntries();

			final List<String> numbers = new ArrayList<String>();
			for (int i = 0; i < entries.size(); i++) {
				numbers.add(entries.get(i).normalizedNumber);
			}

			if (entries.size() > 1) {
				ActionSheetBuilder actionSheet = new ActionSheetBuilder(this);
				actionSheet.setCancelTitle(getString(R.string.str_cancel_title));
				actionSheet.setItems(numbers);
				actionSheet
						.setCallback(new ActionSheetBuilder.ActionSheetCallback() {
							@Override
							public void onItemClick(int index) {
								if (index < numbers.size()) {
									String number = numbers.get(index);
									Intent outIntent = new Intent();
									outIntent.putExtra("phoneNumber", number);

									ActivityUtils.startActivityForResult(
											ContactDetailActivity.this,
											SMSCreatorActivity.class, outIntent,
											203);
								}
							}
						});
				actionSheet.setCancelable(true);
				actionSheet.show();
			} else if (entries.size() == 1) {
				Intent outIntent = new Intent();
				outIntent.putExtra("phoneNumber", numbers.get(0));

				ActivityUtils.startActivityForResult(ContactDetailActivity.this,
						SMSCreatorActivity.class, outIntent,
						203);
			}
		} else {
			String number = numberWithoutContact();
			if (number != null) {
				Intent outIntent = new Intent();
				outIntent.putExtra("phoneNumber", number);

				ActivityUtils.startActivityForResult(ContactDetailActivity.this,
						SMSCreatorActivity.class, outIntent,
						203);
			}
		}
	}

	// Stretches the list to the total height of its rows so it does not scroll on its own.
	private void adjustCallLogListHeight() {
		// Returns without changes while no adapter is attached.
		CallLogAdapter adapter = (CallLogAdapter) callLogListView.getAdapter();
		if (adapter == null) {
			return;
		}

		int listViewHeight = 0;

		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is inflated fresh and measured with unspecified width and height (spec 0),
			// so it reports its natural height.
			View childView = adapter.getView(i, null, callLogListView);
			childView.measure(0, 0);

			listViewHeight += childView.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = callLogListView.getLayoutParams();
		// Adds one divider between each pair of rows. For example, three 60px rows with 1px
		// dividers give 180 + 2 = 182px.
		params.height = listViewHeight
				+ (callLogListView.getDividerHeight() * (adapter.getCount() - 1));

		callLogListView.setLayoutParams(params);
	}

	// Stretches the list to the total height of its rows so it does not scroll on its own.
	private void adjustNumbersListHeight() {
		// Uses the same sum as the call log list, applied to the contact's numbers. It runs again
		// from refreshView once the entries are set.
		ContactNumberAdapter adapter = (ContactNumberAdapter) numbersListView
				.getAdapter();
		if (adapter == null) {
			return;
		}

		int listViewHeight = 0;

		for (int i = 0; i < adapter.getCount(); i++) {
			View childView = adapter.getView(i, null, numbersListView);
			childView.measure(0, 0);

			listViewHeight += childView.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = numbersListView.getLayoutParams();
		params.height = listViewHeight
				+ (numbersListView.getDividerHeight() * (adapter.getCount() - 1));

		numbersListView.setLayoutParams(params);
	}

	@Override
	public void onRightClick() {
	}

}
