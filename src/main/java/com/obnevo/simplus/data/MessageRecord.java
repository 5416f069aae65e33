package com.obnevo.simplus.data;

import java.io.Serializable;
import java.util.Date;

import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.util.ContactLookup;
import com.obnevo.simplus.util.DateUtils;
import com.obnevo.simplus.util.PhoneUtils;

/**
 * Serializable message or call record; the no-argument constructor uses empty strings and contactId
 * -1 for "no contact".
 */
public class MessageRecord implements Serializable {

	public String displayName;
	public long timestamp;
	public long sentTime;
	public String formattedTime;
	public byte sim;
	public String normalizedNumber;
	public String number;
	public int direction;
	public int callDuration;
	public int priority;
	public int read;
	public int type;
	public int groupId;
	public String body;
	public int subId;
	public int attempts;
	public int contactId;
	public String contactName;
	public String operator;
	public int retryCount;
	public double latitude;
	public double longitude;

	public MessageRecord() {
		callDuration = 0;
		contactId = -1;
		contactName = "";
		displayName =  "";
		timestamp = 0L;
		sentTime = 0;
		formattedTime = "";
		sim = 1;
		normalizedNumber = "";
		number = "";
		direction = 0;
		priority = 0;
		read = 0;
		type = 0;
		callDuration = 0;
		body = "";
		attempts = 0;
		operator = "";
		latitude = 0L;
		longitude = 0L;
		groupId = 0;
		subId = 0;
	}

	/**
	 * Builds a record from a call snapshot, stamped with the current time and direction 2.
	 */
	public MessageRecord(CallState.CallInfo call) {
		callDuration = 0;
		long now = System.currentTimeMillis();
		direction = 2;
		operator = CallState.getInstance().getMacAddress();
		timestamp = now;
		sentTime = 0;
		formattedTime = DateUtils.formatDate(new Date(now), "yyyy-MM-dd HH:mm:ss");
		number = call.text;
		normalizedNumber = PhoneUtils.formatPhoneNumber(number);
		sim = call.param;
		if (call.connectTime != 0L) {
			// Seconds from the call's connection until now, rounded down. For example, now 10,500 and
			// connectTime 3,000 give (7,500 + 1) / 1000 = 7.
			callDuration = (int)((timestamp - call.connectTime + 1L) / 1000L);		
		}
		type = call.type;
		// A call that never connected moves type 6 to 7 and type 4 to 5.
		if (call.connectTime == 0L)
		{
			if (call.type == 6) {
				type = 7;
			} else if (call.type == 4) {
				type = 5;
			}
		}
		// Type 7 is stored unread; every other type is stored read.
		read = !(type == 7) ? 1 : 0;

		PhoneEntry contact = ContactLookup.findContact(PhoneUtils.getContext(), number);
		if (contact != null) {
			// contactId takes the contact's rowId. With no matching contact it stays -1 and the raw
			// number is used as the name.
			contactId = contact.rowId;
			this.contactName = contact.name;
			this.displayName = ContactLookup.getContactLabel(PhoneUtils.getContext(), contact.type, contact.label);
		} else {
			contactId = -1;
			this.contactName = number;
		}
	}
}
