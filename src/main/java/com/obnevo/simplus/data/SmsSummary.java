/*
 * Flattens a MessageRecord into the strings a list row shows: both numbers, contact name,
 * formatted time and body as snippet.
 */
package com.obnevo.simplus.data;

import java.io.Serializable;

/**
 * Serializable list row built from a message; it starts as read.
 */
public class SmsSummary implements Serializable {

	public String normalizedNumber;
	public String number;
	public String contactName;
	public String time;
	public String snippet;
	public boolean unread;

	public SmsSummary() {
		normalizedNumber = "";
		number = "";
		contactName = "";
		time = "";
		snippet = "";
		unread = false;
	}

	/**
	 * Takes time from formattedTime and snippet from body; the record's read field is not
	 * consulted.
	 */
	public SmsSummary(MessageRecord incomingMessage) {
		normalizedNumber = incomingMessage.normalizedNumber;
		number = incomingMessage.number;
		contactName = incomingMessage.contactName;
		time = incomingMessage.formattedTime;
		snippet = incomingMessage.body;
		unread = false;
	}
}
