/*
 * Collects phone entries under a title, with a sort order, selected index and timestamp set from
 * outside; entries go in through addEntry and come out through getEntries.
 */
package com.obnevo.simplus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EntryGroup implements Serializable {
	private static final long serialVersionUID = -6919461967497580385L;

	private List<PhoneEntry> entries = new ArrayList<PhoneEntry>();
	private String sender; 
	private Long timestamp;
	private String body;
	private int itemCount = 0;
	private int sortOrder = 0;
	/**
	 * selectedIndex starts at -1.
	 */
	private int selectedIndex = Integer.parseInt("-1");
	private String title = "";
	private String address;
	private String signature;

	public void setSortOrder(int index) {
		sortOrder = index;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title2) {
		title = title2;
	}

	/**
	 * Returns the group's own list, so changes made by the caller show up in the group.
	 */
	public List<PhoneEntry> getEntries() {
		return entries;
	}

	/**
	 * The three-argument PhoneEntry keeps the number unformatted as its normalizedNumber and
	 * leaves rowId at -1.
	 */
	public void addEntry(String number, int type, String label) {
		PhoneEntry p = new PhoneEntry(number, type, label);
		entries.add(p);
	}

	public EntryGroup() {
		entries = new ArrayList<PhoneEntry>();
		this.sender = "";
		this.timestamp = 0L;
		this.body = "";
		this.itemCount = 0;
		this.address = "";
		this.signature = "";
	}

	public void setTimestamp(Long currentTimeMillis) { 
		timestamp = currentTimeMillis;
	}
}
