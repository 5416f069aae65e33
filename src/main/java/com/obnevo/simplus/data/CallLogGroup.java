package com.obnevo.simplus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Consecutive call-log records of one number, SIM, call-type class and day, shown as one row.
 * records holds the merged records, newest first.
 */
public class CallLogGroup implements Serializable {

	public String number;
	public String normalizedNumber;
	public String contactName;
	public String displayName;
	public String formattedTime;
	public byte sim;
	public int type;
	public List<MessageRecord> records = new ArrayList<MessageRecord>();
}
